/*
 * Checks how a java command line is built and how JVM options and properties are read from files,
 * validated and merged.
 */
package com.datastax.bdp.analytics.rm.util

import java.nio.file.{Files, Paths}

import org.junit.Assert._
import org.junit.Test

import scala.util.Success

class JavaCommandTest {

  @Test
  def commandLineAndJavaOptions(): Unit = {
    // The list is the java path, then options, main class and arguments; the environment map is
    // not part of it.
    assertEquals(List("/usr/bin/java", "-Xss1m", "Main", "a"),
      JavaCommand(Map.empty, Paths.get("/usr/bin/java"), List("-Xss1m"), "Main", List("a")).asList)
    // Accepted options come back unchanged, leading space included; each looped option is
    // rejected.
    assertEquals(" -Xss1m", JavaCommand.validatedJavaOpt(" -Xss1m"))
    assertEquals("-Xshare:off", JavaCommand.validatedJavaOpt("-Xshare:off"))
    for (opt <- Seq("-Xmx1g", " -cp x", "-X", "-Xshowsettings", "-help")) {
      try { JavaCommand.validatedJavaOpt(opt); fail(opt) } catch { case _: IllegalArgumentException => }
    }
  }

  @Test
  def loadsAndMergesOptions(): Unit = {
    val file = Files.write(Files.createTempFile("opts", ""), "  -Da=1 \n\n-Xss1m\n".getBytes)
    // Each line is trimmed and blank lines are dropped; a missing file gives an empty list, not a
    // failure.
    assertEquals(Success(List("-Da=1", "-Xss1m")), JavaCommand.loadJavaOptions(file))
    assertEquals(Success(Nil), JavaCommand.loadJavaOptions(file.resolveSibling("missing")))

    // Options without -D come first, then the -D ones; for a key set twice the first list's value
    // wins, -Da=1 over -Da=2, and a value may hold '='.
    assertEquals(List("-ea", "-server", "-Da=1", "-Db", "-Dc=x=y"),
      JavaCommand.mergeJavaOptions(List(List("-Da=1", "-ea", "-Db"), List("-Da=2", "-Dc=x=y", "-server"))))

    val props = Files.write(Files.createTempFile("props", ""), "a=1\nb\nc=x=y\na=2\n".getBytes)
    // A later line overrides an earlier one for the same key, a line without '=' maps to None, and
    // only the first '=' splits key from value.
    assertEquals(Map("a" -> Some("2"), "b" -> None, "c" -> Some("x=y")), JavaCommand.loadProperties(props))
  }
}

/*
 * Tests the command-line helpers: splitting path lists, Bash-like argument parsing, OS detection
 * from system properties, finding a single matching file, quoting, and resolving paths.
 */
package com.datastax.bdp.util

import java.io.File
import java.nio.file.{Files, Paths}

import com.datastax.bdp.util.CommandLineUtil._
import org.junit.Assert._
import org.junit.Test

class CommandLineUtilTest {

  @Test
  def splitPathsMarksDirectories(): Unit = {
    val dir = Files.createTempDirectory("paths")
    val file = Files.createFile(dir.resolve("a.jar"))
    // Entries are trimmed and blanks dropped; an existing directory gains a trailing slash, while
    // a missing path is kept as given.
    assertEquals(List(s"$dir/", file.toString, "missing"),
      splitPaths(Seq(s" $dir ", file, "", "missing", " ").mkString(File.pathSeparator)).toList)
  }

  @Test
  def parseCommandStringFollowsBash(): Unit = {
    assertEquals(List("ab cd", "efgh", "i \" j"), parseCommandString("\"ab cd\" efgh 'i \" j'"))
    // Double quotes group "a b" inside a token, and a backslash escapes the space in x\ y. Single
    // quotes keep \n literal, and inside double quotes \" and \\ become " and \.
    assertEquals(List("-Dkey=a b", "x y", """q\n""", "\"\\"), parseCommandString("""-Dkey="a b"  x\ y 'q\n' "\"\\" """))
    for ((cmd, error) <- Seq("a\\" -> "Missing escaped character", "'a" -> "Missing closing single quote",
                             "x\"a" -> "Missing closing double quote")) {
      try { parseCommandString(cmd); fail(cmd) } catch {
        case e: IllegalArgumentException => assertTrue(e.getMessage, e.getMessage.contains(error))
      }
    }
  }

  @Test
  def osFromTheContext(): Unit = {
    def os(name: Option[String]) = OS.get(new SystemContext { def props = name.map("os.name" -> _).toMap })
    // A missing os.name falls back to Unix.
    assertEquals(List(OS.Windows, OS.MacOS, OS.Unix, OS.Unix), List(Some("Windows 10"), Some("Mac OS X"), Some("Linux"), None).map(os))
    assertEquals(OS.Unix, OS.get)
  }

  @Test
  def candidatesQuotingAndAbsolutePaths(): Unit = {
    val dir = Files.createTempDirectory("candidates")
    Files.createFile(dir.resolve("a.jar"))
    Files.createFile(dir.resolve("b.txt"))
    assertEquals(Some(dir.resolve("a.jar").toString), findOnlyCandidate(dir, _.toString.endsWith(".jar")))
    // Two matches give None, as do zero matches on the next line: a result comes only from exactly
    // one candidate.
    assertEquals(None, findOnlyCandidate(dir, _ => true))
    assertEquals(None, findOnlyCandidate(dir, _ => false))
    assertEquals("\"a\\\"b\\\\c\"", quoteAndEscape("a\"b\\c"))
    assertEquals(Paths.get("/p/x"), makeAbsolute(Paths.get("/p"))(Paths.get("x")))
    // An absolute path is returned as is instead of being resolved against the base.
    assertEquals(Paths.get("/y"), makeAbsolute(Paths.get("/p"))(Paths.get("/y")))
  }
}

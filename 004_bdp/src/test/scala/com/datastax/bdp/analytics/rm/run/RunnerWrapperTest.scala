/*
 * Launches RunnerWrapper in a separate JVM with WaitingMain as the class to run and checks the
 * exit code it ends with. Each test first waits for WaitingMain's first line, so the main has
 * started before the test closes its input or signals it. The wait for exit is bounded, so a hung
 * process fails the test.
 */
package com.datastax.bdp.analytics.rm.run

import java.io.{BufferedReader, InputStreamReader}
import java.nio.file.Paths
import java.util.concurrent.TimeUnit

import org.junit.Assert._
import org.junit.Test

/** A main for RunnerWrapper to run: prints its arguments, then waits; "stuck" makes its shutdown hang. */
object WaitingMain {
  def main(args: Array[String]): Unit = {
    // The hook sleeps forever, so the JVM's shutdown cannot finish by itself.
    if (args.contains("stuck")) Runtime.getRuntime.addShutdownHook(new Thread(() => Thread.sleep(Long.MaxValue)))
    println("started " + args.mkString(" "))
    Thread.sleep(Long.MaxValue)
  }
}

class RunnerWrapperTest {

  /**
   * The child uses this JVM's java binary and class path; the object's class name loses its
   * trailing $ to name the class with the static main, and standard error is merged into the
   * output read here.
   */
  private def start(args: String*): Process = {
    val java = Paths.get(sys.props("java.home"), "bin", "java").toString
    val process = new ProcessBuilder(java :: "-cp" :: sys.props("java.class.path") ::
      "com.datastax.bdp.analytics.rm.run.RunnerWrapper" :: WaitingMain.getClass.getName.stripSuffix("$") :: args.toList: _*)
      .redirectErrorStream(true).start()
    val line = new BufferedReader(new InputStreamReader(process.getInputStream)).readLine()
    assertEquals("started " + args.mkString(" "), line)
    process
  }

  private def exitCode(process: Process, seconds: Int): Int = {
    assertTrue("still running", process.waitFor(seconds, TimeUnit.SECONDS))
    process.exitValue()
  }

  @Test
  def runsTheMainClassAndExitsWith129WhenStandardInputEnds(): Unit = {
    val process = start("a", "b c")
    // Closing the child's standard input is expected to end it with 129.
    process.getOutputStream.close()
    assertEquals(129, exitCode(process, 20))
  }

  @Test
  def exitsWith129OnHangup(): Unit = {
    val process = start("x")
    // Sends SIGHUP through the kill command, which needs a Unix host.
    new ProcessBuilder("kill", "-HUP", process.pid.toString).start().waitFor()
    assertEquals(129, exitCode(process, 20))
  }

  @Test
  def haltsAStuckShutdownWith143(): Unit = {
    val process = start("stuck")
    process.getOutputStream.close()
    // With the hook stuck, the process must still end, with 143, within 60 seconds.
    assertEquals(143, exitCode(process, 60))
  }
}

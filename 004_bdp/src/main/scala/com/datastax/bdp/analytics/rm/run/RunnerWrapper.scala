/*
 * Runs the static main of the class named by the first argument, passing it the remaining
 * arguments, after setting up shutdown handling. SIGHUP or end of standard input exits with 128
 * plus the signal number. A daemon shutdown hook then schedules a forced halt with status 143
 * after 30 seconds.
 */
package com.datastax.bdp.analytics.rm.run

import java.lang.reflect.Modifier
import java.util.concurrent.TimeUnit

import com.datastax.bdp.util.DseThreadUtils
import sun.misc.{Signal, SignalHandler}

object RunnerWrapper {

  private def scheduleDeath = {
    val scheduler = DseThreadUtils.newDaemonSingleThreadScheduledExecutor("force-killer-thread")
    scheduler.schedule(new Runnable() {
      override def run(): Unit = Runtime.getRuntime.halt(143)
    }, 30, TimeUnit.SECONDS)
  }

  private val handler: SignalHandler = new SignalHandler() {
    override def handle(signal: Signal): Unit = System.exit(signal.getNumber + 128)
  }

  private val stopThread: Thread = new Thread() {
    setDaemon(true)
    override def run(): Unit = RunnerWrapper.scheduleDeath
  }

  def main(args: Array[String]): Unit = {
    Signal.handle(new Signal("HUP"), RunnerWrapper.handler)
    Runtime.getRuntime.addShutdownHook(RunnerWrapper.stopThread)
    new Thread("system-in-monitor") {
      setDaemon(true)

      override def run(): Unit = {
        // read returns -1 only once stdin is closed, so the wrapped program ends when its input
        // closes.
        while (System.in.read >= 0) {}
        RunnerWrapper.handler.handle(new Signal("HUP"))
      }
    }.start()

    val mainClass = Class.forName(args(0))
    val mainMethod = mainClass.getMethod("main", classOf[Array[String]])

    if (!Modifier.isStatic(mainMethod.getModifiers)) throw new IllegalStateException("The main method in the given main class must be static")
    mainMethod.invoke(null, args.tail)
  }
}

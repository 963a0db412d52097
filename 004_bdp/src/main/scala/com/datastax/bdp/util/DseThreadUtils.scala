package com.datastax.bdp.util

import java.util.concurrent.{Executors, ScheduledExecutorService, ThreadFactory}

object DseThreadUtils {

  /**
   * A single-thread scheduler whose thread has the given name and is a daemon, so it never keeps
   * the JVM alive.
   */
  def newDaemonSingleThreadScheduledExecutor(name: String): ScheduledExecutorService =
    Executors.newSingleThreadScheduledExecutor(new ThreadFactory {
      override def newThread(r: Runnable): Thread = {
        val thread = new Thread(r, name)
        thread.setDaemon(true)
        thread
      }
    })
}

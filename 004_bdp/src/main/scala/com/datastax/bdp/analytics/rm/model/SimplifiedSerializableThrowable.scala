package com.datastax.bdp.analytics.rm.model

import java.io.{PrintWriter, StringWriter}

/**
 * A throwable reduced to text, so it can be stored and read back whatever its class was.
 *
 * @param details the stack trace of the original throwable
 * @param exceptionType the class name of the original throwable
 */
case class SimplifiedSerializableThrowable(message: String, details: String, exceptionType: String)
  extends Throwable(message)

object SimplifiedSerializableThrowable {
  def apply(t: Throwable): SimplifiedSerializableThrowable = {
    val trace = new StringWriter()
    t.printStackTrace(new PrintWriter(trace, true))
    SimplifiedSerializableThrowable(t.getMessage, trace.toString, t.getClass.getName)
  }
}

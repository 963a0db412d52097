package com.datastax.bdp

import java.io.{ByteArrayOutputStream, OutputStream, PrintStream}

/**
 * Allows redirecting anything written to a PrintStream to be redirected to a logger, line by line
 *
 * @param logger Function that will be used as logger
 */
class LoggerPrintStream(logger: String => Unit) extends PrintStream(new LoggerOutputStream(logger), false) {

  /**
   * Strings go straight to the logger, bypassing the byte buffer, so a message is never split or
   * re-encoded.
   */
  override def println(x: String): Unit = logger(x)

  override def println() = logger("")
  override def println(x: Boolean) = logger(String.valueOf(x))
  override def println(x: Char) = logger(String.valueOf(x))
  override def println(x: Int) = logger(String.valueOf(x))
  override def println(x: Long) = logger(String.valueOf(x))
  override def println(x: Float) = logger(String.valueOf(x))
  override def println(x: Double) = logger(String.valueOf(x))
  override def println(x: Array[Char]) = logger(String.valueOf(x))
  override def println(x: scala.Any): Unit = logger(String.valueOf(x))

}

class LoggerOutputStream(logger: String => Unit) extends OutputStream {

  val buf = new ByteArrayOutputStream(100)
  override def write(b: Int): Unit = {
    // A newline byte ends the line and is not itself logged; a preceding '\r' stays in the text.
    if (b == '\n'.toByte) {
      logger(buf.toString)
      buf.reset()
    } else {
      buf.write(b)
    }
  }

  /**
   * Logs whatever is buffered, even an empty string, so partial lines are not held back.
   */
  override def flush(): Unit = {
    logger(buf.toString)
    buf.reset()
  }
}

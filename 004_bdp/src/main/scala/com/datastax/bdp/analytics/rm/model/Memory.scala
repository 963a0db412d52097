package com.datastax.bdp.analytics.rm.model

/** An amount of memory.
  * @param bytes the amount of memory in bytes. */
case class Memory(bytes: Long) extends Ordered[Memory] {

  require(bytes >= 0, "The number of bytes must not be negative")

  /**
   * Shifts truncate, so 1536 bytes gives kb = 1.
   */
  def kb: Long = bytes >> 10
  def mb: Long = bytes >> 20
  def gb: Long = bytes >> 30

  def +(other: Memory) = Memory(bytes + other.bytes)
  /**
   * A larger right operand gives a negative result, which the require check rejects with
   * IllegalArgumentException.
   */
  def -(other: Memory) = Memory(bytes - other.bytes)
  def /(other: Memory) = bytes / other.bytes
  def /(v: Long) = Memory(bytes / v)
  def *(v: Long) = Memory(bytes * v)

  override def compare(that: Memory): Int =
    bytes.compareTo(that.bytes)

  /** Renders the amount of memory as string, e.g. 100g, 20m, 100k, 1024b. */
  def render = {
    // Low 30 bits clear means an exact multiple of 1 GiB, e.g. 3221225472 renders as "3g". The
    // coarsest exact unit wins, so zero renders as "0g".
    if ((bytes & 0x3fffffffL) == 0) {
      s"${bytes >> 30}g"
    } else if ((bytes & 0x000fffffL) == 0) {
      s"${bytes >> 20}m"
    } else if ((bytes & 0x000003ffL) == 0) {
      s"${bytes >> 10}k"
    } else {
      s"${bytes.toString}b"
    }
  }

  /**
    * Renders the amount of memory using JVM-compatible memory postfixes.
    *
    * Plain bytes are rendered without a postfix.
    */
  def renderForJVM: String = {
    if ((bytes & 0x3fffffffL) == 0) {
      s"${bytes >> 30}g"
    } else if ((bytes & 0x000fffffL) == 0) {
      s"${bytes >> 20}m"
    } else if ((bytes & 0x000003ffL) == 0) {
      s"${bytes >> 10}k"
    } else {
      s"${bytes.toString}"
    }
  }

}

object Memory {

  /**
   * Accepts whole numbers only. Input is lowercased first, so "2G" parses but "1.5g" and "2gb"
   * throw.
   */
  private val MemoryPattern = "(\\d+)([bkmg]?)".r
  val Zero = Memory(0)

  def ofKb(n: Long): Memory = Memory(n << 10)
  def ofMb(n: Long): Memory = Memory(n << 20)
  def ofGb(n: Long): Memory = Memory(n << 30)

  implicit class ToMemory(val n: Long) extends AnyVal {
    def b = Memory(n)
    def kb = Memory(n << 10)
    def mb = Memory(n << 20)
    def gb = Memory(n << 30)
  }

  def fromString(str: String): Memory = {
    str.toLowerCase match {
      case MemoryPattern(n, "k") => n.toLong.kb
      case MemoryPattern(n, "m") => n.toLong.mb
      case MemoryPattern(n, "g") => n.toLong.gb
      case MemoryPattern(n, "b") => n.toLong.b
      case MemoryPattern(n, "") => n.toLong.b
      case _ => throw new IllegalArgumentException(s"Invalid memory amount: $str")
    }
  }

}

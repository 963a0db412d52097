/*
 * Non-negative core count with arithmetic and ordering; any result below zero, such as Cores(2) *
 * -1, makes require throw IllegalArgumentException.
 */
package com.datastax.bdp.analytics.rm.model

case class Cores(number: Int) extends Ordered[Cores]{
  require(number >= 0, "Number of cores must not be negative")
  def +(other: Cores) = Cores(number + other.number)
  /**
   * Truncating ratio: Cores(7) / Cores(2) gives 3, and dividing by Cores.Zero throws
   * ArithmeticException.
   */
  def /(other: Cores) = number / other.number
  def /(v: Int) = Cores(number / v)
  def *(v: Int) = Cores(number * v)

  override def compare(that: Cores): Int = number compareTo that.number
}

object Cores {
  val Zero = Cores(0)
}

/*
 * Pairs a value with its creation time in epoch milliseconds unless given.
 */
package com.datastax.bdp.analytics.rm.model

case class TimestampedValue[T](value: T, timestamp: Long = System.currentTimeMillis()) {
  def apply(): T = value
}

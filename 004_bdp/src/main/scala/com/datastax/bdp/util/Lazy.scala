package com.datastax.bdp.util

import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.Supplier

import scala.util.Try

/**
  * A lazy wrapper that is both Java and Scala friendly.
  *
  * Use in Scala instead of a lazy val if you need a reference
  * that loosely adheres to the Scala lazy semantics.
  *
  * Use in Java instead of a if (null) construct, or use a lazy
  * val from Scala directly if you can use that.
  */
class Lazy[T](value: => T) extends Supplier[T] with (() => T) {

  private val _initialized = new AtomicBoolean(false)

  def initialized: Boolean = _initialized.get()

  /**
   * Try caches a failure as well, so later calls rethrow the same exception without evaluating
   * value again.
   */
  private lazy val internal: Try[T] = {
    val result = Try(value)
    // This is set only after evaluation finishes, so it stays false while value is running.
    _initialized.set(true)
    result
  }

  /**
    * Java 8 Supplier
    */
  override def get(): T = internal.get

  /**
    * Scala 0-args function
    */
  override def apply(): T = internal.get

  /**
    * Returns the value as an option, this has to be
    * an Option, value may be null.
    */
  def toOption: Option[T] = {
    // This never triggers evaluation. Option turns a null value into None.
    if (initialized) Option(internal.get) else None
  }

}

object Lazy {
  def apply[T](value: => T): Lazy[T] = new Lazy(value)
}

package com.datastax.bdp.analytics.rm.util

import java.lang.reflect.{InvocationTargetException, UndeclaredThrowableException}

import com.datastax.bdp.util.DriverUtil

import scala.annotation.tailrec
import scala.concurrent.duration.{Duration, _}
import scala.reflect.runtime.universe
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

object LangUtil {

  final implicit class NonEmptyListExtra[T](val list: List[T]) extends AnyVal {
    def groupByToNonEmptyLists[B](f: T ⇒ B): Map[B, ::[T]] =
      list.groupBy(f).map {
        case (key, head :: tail) => key -> ::(head, tail)
        case _ => throw new AssertionError("GroupBy returned a key with empty list")
      }
  }

  final implicit class NonEmptyListWrapper[T](val list: ::[T]) extends AnyVal {
    def mapToNonEmptyList[B](f: T ⇒ B): ::[B] =
      ::(f(list.head), list.tail.map(f))
  }

  def getObjectName(instance: AnyRef) = {
    val mirror = universe.runtimeMirror(instance.getClass.getClassLoader)
    mirror.reflect(instance).symbol.asClass.fullName
  }

  /** Invokes code block that returns `T` and wraps the result with [[scala.util.Try Try]]. */
  def safeTry[T](code: ⇒ T): Try[T] = try Success(code) catch { case e: Throwable ⇒ Failure(e) }

  /**
    * Executes a code block <code>block</code> and then a <code>finallyBlock</code> finalizer
    * making sure that all exceptions thrown by the <code>block</code> are propagated. If
    * an exception is thrown by both, the code block and the finalizer, then the finalizer
    * exception is suppressed and the main block exception is propagated.
    */
  def tryWithSafeFinally[T](block: ⇒ T)(finallyBlock: ⇒ Unit): T = {
    val result = safeTry(block)
    safeTry(finallyBlock) match {
      case Success(_) ⇒ result.get // rethrow result exception
      // If only the finalizer fails, its exception is thrown and the block's result is lost.
      case Failure(t) ⇒
        val failedResult = result.failed
        failedResult.foreach(_.addSuppressed(t))
        throw failedResult getOrElse t
    }
  }

  /** Executes `block` with `resource` and guarantees that `resource` is closed afterwards.
    * The `resource` closure is guaranteed to be called in all circumstances. */
  def finallyCloseQuietly[R <: AutoCloseable, T](resource: R)(block: R ⇒ T): T = {
    try {
      block(resource)
    } finally {
      // A failure in close is swallowed so it cannot replace the block's result or exception.
      safeTry(resource.close())
    }
  }

  @tailrec
  def findCause(t: Throwable): Throwable = {
    t match {
      // Unwraps reflection and proxy wrappers; a wrapper whose cause is null is returned itself.
      case udt: UndeclaredThrowableException if udt.getCause != null ⇒ findCause(udt.getCause)
      case ite: InvocationTargetException if ite.getCause != null ⇒ findCause(ite.getCause)
      case other: Throwable ⇒ other
    }
  }

  /**
   * Try only catches non-fatal errors, so fatal ones still propagate.
   */
  def logOnFail[T, A <: T, B <: T](f: ⇒ A, log: Throwable ⇒ B): T = Try(f) match {
    case Success(result) ⇒ result
    case Failure(t) ⇒ log(t)
  }
  
  final implicit class StringWrapper(val str: String) extends AnyVal {
    def splitNonEmpty(sep: Char = ','): Seq[String] =
      // "a, ,b," gives Seq("a", "b").
      str.split(sep).filter(_ != null).map(_.trim).filter(_.nonEmpty)
  }

  final implicit class OptStringWrapper(val str: Option[String]) extends AnyVal {
    def nonEmptyOpt = str.find(_.trim.nonEmpty)
    def intOpt = nonEmptyOpt map (_.toInt)
    def booleanOpt = nonEmptyOpt map (_.toBoolean)
  }
  
  final implicit class AnyRefWrapper(val ref: AnyRef) extends AnyVal {
    /**
     * "a.Outer$Inner$$anonfun$1" gives "Outer.Inner"; a null reference gives "???".
     */
    def getSimpleClassName: String = Option(ref).map(_.getClass.getName.split('.').last.split('$')
      .filter(_.nonEmpty)
      .filter(_ != "anonfun")
      .filterNot(_.matches("^\\d+$"))
      .mkString(".")).getOrElse("???")
  }

  def replacePrefix[T](from: String, to: String): PartialFunction[(String, T), (String, T)] = {
    case (key, value) if key.startsWith(from) ⇒ (s"$to${key.stripPrefix(from)}", value)
  }

  def addPrefix[T](prefix: String)(p: (String, T)): (String, T) =
    (s"$prefix${p._1}", p._2)

  def stripPrefix[T](prefix: String)(p: (String, T)): (String, T) =
    (p._1.stripPrefix(prefix), p._2)

  /** Runs `body`, retrying on retryable non-fatal failures with a growing delay capped at `limit`. */
  def retry[T](times: Int = 3, delay: Duration = 1 second,
               increaseFactor: Double = 2.0, limit: Duration = 10 seconds,
               canRetry: Throwable ⇒ Boolean =  DriverUtil.isExceptionRecoverable)
              (body: ⇒ T): T = {
    try {
      body
    } catch {
      // Here `times` counts retries after the first attempt, so the defaults run `body` up to 4
      // times, sleeping 1s, 2s, then 4s. Once `times` reaches 0, or `canRetry` rejects it, the
      // exception propagates; fatal errors are never retried.
      case NonFatal(e) if canRetry(e) && times > 0 ⇒
        Thread.sleep(delay.toMillis)
        val newDelay = delay * increaseFactor
        retry(
          times = times - 1,
          delay = if (newDelay > limit) limit else newDelay,
          increaseFactor = increaseFactor,
          limit = limit,
          canRetry = canRetry)(body)
    }
  }

}

/*
 * Covers LangUtil's retry, its safe try and finally helpers, cause unwrapping and small string,
 * prefix and list helpers. The retry tests use a body that fails a given number of times and count
 * its attempts.
 */
package com.datastax.bdp.analytics.rm.util

import java.lang.reflect.{InvocationTargetException, UndeclaredThrowableException}

import com.datastax.bdp.analytics.rm.util.LangUtil._
import com.datastax.driver.core.exceptions.{AuthenticationException, NoHostAvailableException}
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._

class LangUtilTest {

  /**
   * Nested class for checking getSimpleClassName on inner classes.
   */
  class Inner

  /**
   * Returns the attempt count and a body that throws error on its first failures calls and returns
   * "done" after.
   */
  private def failing(failures: Int, error: => Throwable) = {
    var attempts = 0
    (() => attempts, () => { attempts += 1; if (attempts <= failures) throw error else "done" })
  }

  @Test
  def retryRetriesTheDriversTransientFailures(): Unit = {
    val (attempts, body) = failing(2, new NoHostAvailableException("down"))
    // Two NoHostAvailableExceptions are retried and the third attempt succeeds, three calls in
    // all.
    assertEquals("done", retry(delay = 1.milli)(body()))
    assertEquals(3, attempts())

    // An AuthenticationException is not retried, so it is thrown after one attempt.
    val (refusedAttempts, refused) = failing(1, new AuthenticationException("bad password"))
    try { retry(delay = 1.milli)(refused()); fail() } catch { case _: AuthenticationException => }
    assertEquals(1, refusedAttempts())

    val (downAttempts, down) = failing(9, new NoHostAvailableException("down"))
    // times = 2 allows two retries after the first attempt, three calls in all, then the last
    // failure is thrown.
    try { retry(times = 2, delay = 1.milli)(down()); fail() } catch { case _: NoHostAvailableException => }
    assertEquals(3, downAttempts())
  }

  @Test
  def safeTryAndFinallyBlocks(): Unit = {
    // safeTry captures even StackOverflowError, which Try's NonFatal filter lets through.
    assertTrue(safeTry(throw new StackOverflowError()).isFailure)
    val blockError = new IllegalStateException("block")
    val finallyError = new IllegalArgumentException("finally")
    assertEquals(1, tryWithSafeFinally(1)(()))
    // When both parts fail, the block's exception is thrown with the finally block's one added as
    // suppressed.
    try { tryWithSafeFinally(throw blockError)(throw finallyError); fail() } catch {
      case e: IllegalStateException => assertSame(finallyError, e.getSuppressed.head)
    }
    // If only the finally block fails, its exception is thrown.
    try { tryWithSafeFinally(1)(throw finallyError); fail() } catch { case e: IllegalArgumentException => assertSame(finallyError, e) }

    var closed = 0
    val resource = new AutoCloseable { def close(): Unit = { closed += 1; throw finallyError } }
    // Errors from close are dropped: the result, or the block's own exception, comes through, and
    // close ran both times.
    assertEquals("r", finallyCloseQuietly(resource)(_ => "r"))
    try { finallyCloseQuietly(resource)(_ => throw blockError); fail() } catch { case e: IllegalStateException => assertSame(blockError, e) }
    assertEquals(2, closed)

    // findCause unwraps InvocationTargetException and UndeclaredThrowableException down to the
    // first other cause, and returns the wrapper itself when its cause is null.
    assertSame(blockError, findCause(new InvocationTargetException(new UndeclaredThrowableException(blockError))))
    val bare = new InvocationTargetException(null)
    assertSame(bare, findCause(bare))
    // logOnFail returns the handler's value on failure and the block's value otherwise.
    assertEquals("failed: block", logOnFail[String, String, String](throw blockError, t => "failed: " + t.getMessage))
    assertEquals("ok", logOnFail[String, String, String]("ok", _ => "failed"))
  }

  @Test
  def stringPrefixAndListHelpers(): Unit = {
    // Blank and empty pieces are dropped after splitting on commas.
    assertEquals(Seq("a", "b"), "a, ,b,".splitNonEmpty())
    assertEquals(None, Option(" ").nonEmptyOpt)
    assertEquals(Some(5), Option("5").intOpt)
    assertEquals(Some(true), Option("true").booleanOpt)
    assertEquals(None, (None: Option[String]).booleanOpt)
    assertEquals("LangUtilTest", this.getSimpleClassName)
    // null gives "???", and a nested class is named with its outer class and a dot.
    assertEquals("???", (null: AnyRef).getSimpleClassName)
    assertEquals("LangUtilTest.Inner", new Inner().getSimpleClassName)

    val entries = List("spark.a" -> 1, "other" -> 2)
    // replacePrefix is partial, so collect keeps only matching keys; stripPrefix leaves other keys
    // as they are.
    assertEquals(List("dse.a" -> 1), entries.collect(replacePrefix[Int]("spark.", "dse.")))
    assertEquals(List("x.spark.a" -> 1, "x.other" -> 2), entries.map(addPrefix[Int]("x.")))
    assertEquals(List("a" -> 1, "other" -> 2), entries.map(stripPrefix[Int]("spark.")))

    // Grouping keeps each group's elements in input order.
    val groups = List(1, 2, 3, 4, 5).groupByToNonEmptyLists(_ % 2)
    assertEquals(Map(0 -> List(2, 4), 1 -> List(1, 3, 5)), groups)
    assertEquals(List(2, 6, 10), groups(1).mapToNonEmptyList(_ * 2))
  }
}

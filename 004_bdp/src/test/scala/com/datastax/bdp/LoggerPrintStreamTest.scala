/*
 * Tests two text sinks that pass each finished line to a callback, here one appending to a
 * ListBuffer, and Lazy, a value computed on first use whose result or failure is kept.
 */
package com.datastax.bdp

import com.datastax.bdp.util.Lazy
import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable.ListBuffer

class LoggerPrintStreamTest {

  @Test
  def linesGoToTheLogger(): Unit = {
    val lines = ListBuffer[String]()
    val stream = new LoggerPrintStream(lines += _)
    // Every println, whatever its argument type, hands one line to the callback: a char array
    // arrives as its characters and an empty println as "".
    stream.println("one")
    stream.println(2)
    stream.println(Array('t', 'h'))
    stream.println()
    assertEquals(List("one", "2", "th", ""), lines.toList)

    lines.clear()
    val out = new LoggerOutputStream(lines += _)
    // Only '\n' ends a line, so "a\r" keeps its carriage return and "c" stays buffered until a
    // flush.
    out.write("a\r\nb\nc".getBytes)
    assertEquals(List("a\r", "b"), lines.toList)
    out.flush()
    // Each flush passes on whatever is buffered, even nothing, so the second flush adds "".
    out.flush()
    assertEquals(List("a\r", "b", "c", ""), lines.toList)
  }

  @Test
  def lazyEvaluatesOnceAndCachesFailures(): Unit = {
    var calls = 0
    val value = Lazy { calls += 1; "v" }
    // toOption reads without computing, giving None and leaving calls at 0.
    assertEquals(None, value.toOption)
    assertEquals(0, calls)
    assertEquals("v", value())
    assertEquals("v", value.get())
    assertEquals(Some("v"), value.toOption)
    assertEquals(1, calls)

    val failing = Lazy[String] { calls += 1; throw new IllegalStateException("no") }
    // The failure is cached: both calls rethrow the same exception object, the body runs once
    // (calls goes from 1 to 2), and initialized is true afterwards.
    val first = try { failing(); null } catch { case e: IllegalStateException => e }
    val second = try { failing.get(); null } catch { case e: IllegalStateException => e }
    assertSame(first, second)
    assertEquals(2, calls)
    assertTrue(failing.initialized)

    // A computed null is returned as null, but toOption maps it to None.
    val nullValue = Lazy[String](null)
    assertNull(nullValue())
    assertEquals(None, nullValue.toOption)
  }
}

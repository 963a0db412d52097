/*
 * Checks the field lists and maps that SerializationUtil makes from stop reasons and spread-out
 * policies.
 */
package com.datastax.bdp.analytics.rm.util

import com.datastax.bdp.analytics.rm.model.SpreadOutPolicy.{NodeSpreadOutPolicy, RackSpreadOutPolicy}
import com.datastax.bdp.analytics.rm.model.StopReason.{Exited, FailedToStart}
import com.datastax.bdp.analytics.rm.model._
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class SerializationUtilTest {

  @Test
  def stopReasons(): Unit = {
    // A stop reason without an error gives only the reason field.
    assertEquals(List("reason" -> Some("exited")), SerializationUtil.serializeStopReason(Exited))
    // A failure adds message, details and exception type, each as an Option, so null details
    // become None.
    assertEquals(List(
      "reason" -> Some("failed_to_start"),
      "error_message" -> Some("m"),
      "error_details" -> None,
      "error_exception_type" -> Some("T")),
      SerializationUtil.serializeStopReason(FailedToStart(SimplifiedSerializableThrowable("m", null, "T"))))

    // An ordinary exception is reduced to its message, class name and stack trace, and the trace
    // names this test class, where the exception was created.
    val fields = SerializationUtil.serializeStopReason(FailedToStart(new IllegalStateException("boom"))).toMap
    assertEquals(Some("boom"), fields("error_message"))
    assertEquals(Some("java.lang.IllegalStateException"), fields("error_exception_type"))
    assertTrue(fields("error_details").get.contains("SerializationUtilTest"))
  }

  @Test
  def spreadOutPolicies(): Unit = {
    // The result is a Java map: the rack policy carries its classifier, the node policy only its
    // type.
    assertEquals(Map("type" -> "rack", "classifier" -> "c"), SerializationUtil.serialize(RackSpreadOutPolicy(Some("c"))).asScala)
    assertEquals(Map("type" -> "node"), SerializationUtil.serialize(NodeSpreadOutPolicy()).asScala)
  }
}

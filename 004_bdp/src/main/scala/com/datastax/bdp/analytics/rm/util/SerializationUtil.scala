/*
 * Flattens resource-manager model values into string key/value data. Nested keys are built by
 * joining enum names with "_", a stop reason becomes a list of pairs with optional values, and
 * allocation units and spread-out policies become Java string maps whose keys are the schema
 * constants' names.
 */
package com.datastax.bdp.analytics.rm.util

import com.datastax.bdp.analytics.rm.model.StopReason.FailedToStart
import com.datastax.bdp.analytics.rm.model.{AllocationUnit, SimplifiedSerializableThrowable, SpreadOutPolicy, StopReason}
import com.datastax.bdp.constants.DseSchemaConstants.Analytics.{AllocationUnitConstants, ExecutorConstants, SpreadOutPolicyConstants}
import com.datastax.bdp.util.TypeOpsSupport
import com.typesafe.scalalogging.StrictLogging

import scala.collection.JavaConverters._

/**
 * Implicits and helpers to make the code tidier and save some typing
 */
object SerializationUtil extends StrictLogging with TypeOpsSupport {

  final val LEVEL_SEPARATOR: String = "_"

  /**
   * Ensures the correct naming of the keys across the layers of serialization
   */
  implicit final class EnumCombiner(val v: Enum[_]) extends AnyVal {

    /**
     * Joins two enum names, so constants named error and message give the key "error_message".
     */
    def __(other: Enum[_]): String = v.name + LEVEL_SEPARATOR + other.name

    def __(other: String): String = v.name + LEVEL_SEPARATOR + other
  }

  /**
   * Only the key of the pair gets the prefix; the value passes through unchanged.
   */
  def prependKey[T](prefix: Enum[_])(p: (String, T)): (String, T) = prefix.__(p._1) -> p._2

  /**
   * The implicit evidence rejects Option-typed values at compile time. A null value becomes None,
   * and any other value becomes its toString.
   */
  def pair[V](p: (Enum[_], V))(implicit notOption: IsNotSubclassOf[V, Option[_]]): (String, Option[String]) = p._1.name -> Option(p._2).map(_.toString)

  def serializeStopReason(stopReason: StopReason): List[(String, Option[String])] = {
    def serializeSST(sst: SimplifiedSerializableThrowable): List[(String, Option[String])] = {
      List(
        pair(ExecutorConstants.message -> sst.message),
        pair(ExecutorConstants.details -> sst.details),
        pair(ExecutorConstants.exception_type -> sst.exceptionType))
        .map(prependKey(ExecutorConstants.error))
    }

    // The reason name always comes first. Only FailedToStart adds the three error-prefixed keys,
    // and a plain throwable is wrapped in SimplifiedSerializableThrowable before that.
    pair(ExecutorConstants.reason -> stopReason.name) :: (stopReason match {
      case FailedToStart(sst: SimplifiedSerializableThrowable) => serializeSST(sst)
      case FailedToStart(t) => serializeSST(SimplifiedSerializableThrowable(t))
      case _ => Nil
    })
  }

  def serialize(v: AllocationUnit): java.util.Map[String, String] =
    Map(
      AllocationUnitConstants.cores.name -> v.cores.number.toString,
      AllocationUnitConstants.memory.name -> v.memory.render)
      .asJava

  /**
   * The type key is always written, while the classifier key appears only when the policy has a
   * classifier.
   */
  def serialize(v: SpreadOutPolicy): java.util.Map[String, String] =
    List(
      Some(SpreadOutPolicyConstants.`type`.name -> v.name),
      v.classifier.map(SpreadOutPolicyConstants.classifier.name -> _))
      .flatten
      .toMap.asJava

}

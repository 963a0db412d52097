package com.datastax.bdp.spark.python

import java.util.{TimeZone, Calendar}

import scala.language.existentials

import net.razorvine.pickle.Unpickler
import org.apache.spark.rdd.RDD
import scala.collection.JavaConversions._
import net.razorvine.pickle.objects.ClassDict

import com.datastax.spark.connector._

class RDDPythonFunctions(jRDD: RDD[_]) extends Serializable {

  /** Flattens the elements of the RDD if the first one is a list or an array */
  private def flatten(deserializedRDD: RDD[AnyRef]): RDD[AnyRef] = {
    // Only the first element is inspected, so every element must share its shape; a list first
    // means every element is cast to ArrayList. An empty RDD falls through unchanged.
    deserializedRDD.take(1) match {
      case Array(list: java.util.ArrayList[_]) =>
        deserializedRDD.flatMap(x => asScalaBuffer(x.asInstanceOf[java.util.ArrayList[AnyRef]]))
      case Array(array: Array[AnyRef]) =>
        deserializedRDD.flatMap(_.asInstanceOf[Array[AnyRef]])
      case _ => deserializedRDD
    }
  }

  /** Changes timezone in all Calendar objects in the given pair to UTC,
    * so that Calendars are serialized by the Java driver properly */
  private def fixTimestamps(pair: (Any, Any)): (Any, Any) = (fixTimestamps(pair._1), fixTimestamps(pair._2))

  /** Changes timezone in all Calendar objects inside the given object (possibly collection)
    * to UTC, so that Calendars are serialized by the Java driver properly */
  private def fixTimestamps(obj: Any): Any = {
    obj match {
      case c: Calendar =>
        // This mutates the Calendar in place; the instant is kept and only its zone changes.
        c.setTimeZone(TimeZone.getTimeZone("UTC"))
        c
      case list: java.util.List[_] => list.map(fixTimestamps)
      case set: java.util.Set[_] => set.map(fixTimestamps)
      case map: java.util.Map[_, _] => map.map(fixTimestamps)
      case other => other
    }
  }

  /** Converts a dictionary of column names and values to a Cassandra Row */
  private def toCassandraRow(obj: Any) = {
    val kvPairs: Map[String, Any] = obj match {
      case cdict: ClassDict =>
        cdict.entrySet().map(entry => (entry.getKey, entry.getValue)).toMap

      case dict: java.util.Map[_, _] =>
        dict.asInstanceOf[java.util.Map[String, Any]].toMap

      case other =>
        throw new UnsupportedOperationException(s"Don't know how to convert object $other of type ${other.getClass} to a CassandraRow")
    }
    CassandraRow.fromMap(kvPairs.mapValues(fixTimestamps))
  }

  /** Deserializes Java objects pickled by the Python side */
  private def unpickle[T](iterator: Iterator[Array[Byte]]): Iterator[AnyRef] = {
    // One Unpickler per partition, built on the executor, so it is never serialized and is reused
    // for every element of that partition.
    val unpickler = new Unpickler
    iterator.map(unpickler.loads)
  }

  /** Converts an RDD containing pickled Python objects to a Java RDD of CassandraRows.
    * Lists and arrays are flattened, their elements are converted to CassandraRows. */
  private def toCassandraRows(rdd: RDD[Array[Byte]]): RDD[CassandraRow] = {
    val unpickledRDD = rdd.mapPartitions(unpickle)
    val flatRDD = flatten(unpickledRDD)
    flatRDD.map(o => toCassandraRow(o))
  }

  /** Saves to Cassandra an RDD containing Python objects after performing necessary conversions */
  def saveToCassandra(keyspace: String, table: String, columns: java.util.List[String]): Unit = {
    // An empty RDD is accepted as bytes. A first element that is neither bytes nor a String throws
    // a MatchError.
    val byteArrayRDD = jRDD.take(1) match {
      case Array() | Array(_: Array[Byte]) => jRDD.asInstanceOf[RDD[Array[Byte]]]
      case Array(_: String) => throw new UnsupportedOperationException("RDD of plain Strings cannot be saved. Map to RDD of Row objects or dictionaries first.")
    }

    val rddToSave = toCassandraRows(byteArrayRDD)
    // Null columns means every column of the table is written.
    if (columns == null)
      rddToSave.saveToCassandra(keyspace, table)
    else
      rddToSave.saveToCassandra(keyspace, table, SomeColumns(columns.map(x => x: ColumnRef):_*))
  }
}

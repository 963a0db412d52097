// Stand-in of the Spark connector's CassandraRow (see README): one row's column names and values;
// blobs are byte arrays, so that rows serialize.
package com.datastax.spark.connector

import java.nio.ByteBuffer

import com.datastax.driver.core.Row
import org.apache.cassandra.utils.ByteBufferUtil

import scala.collection.JavaConverters._

class CassandraRow(val columnNames: IndexedSeq[String], val columnValues: IndexedSeq[AnyRef]) extends Serializable {

  def get[T](name: String): T = {
    // Casts the stored value without conversion, unlike the connector, which converts it through a
    // TypeConverter for T.
    val index = columnNames.indexOf(name.toLowerCase)
    require(index >= 0, s"Column not found: $name")
    columnValues(index).asInstanceOf[T]
  }

  override def toString: String = columnNames.zip(columnValues).map { case (n, v) => s"$n: $v" }.mkString("CassandraRow{", ", ", "}")
}

object CassandraRow {
  def fromMap(map: Map[String, Any]): CassandraRow = {
    val (names, values) = map.toIndexedSeq.unzip
    new CassandraRow(names.map(_.toLowerCase), values.map(_.asInstanceOf[AnyRef]))
  }

  def fromRow(row: Row): CassandraRow = {
    val names = row.getColumnNames.asScala.toIndexedSeq
    new CassandraRow(names, names.map(row.getObject).map {
      case bytes: ByteBuffer => ByteBufferUtil.getArray(bytes)
      case other => other
    })
  }
}

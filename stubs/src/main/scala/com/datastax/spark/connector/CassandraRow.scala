// Stand-in of the Spark connector's CassandraRow (see README): one row's column names and values.
package com.datastax.spark.connector

import com.datastax.driver.core.Row

import scala.collection.JavaConverters._

class CassandraRow(val columnNames: IndexedSeq[String], val columnValues: IndexedSeq[AnyRef]) extends Serializable {
  override def toString: String = columnNames.zip(columnValues).map { case (n, v) => s"$n: $v" }.mkString("CassandraRow{", ", ", "}")
}

object CassandraRow {
  def fromRow(row: Row): CassandraRow = {
    val names = row.getColumnNames.asScala.toIndexedSeq
    new CassandraRow(names, names.map(row.getObject))
  }
}

// Stand-in of the Spark connector's Scala API (see README): cassandraTable on a SparkContext and
// saveToCassandra on an RDD, through the Java driver stand-in.
package com.datastax.spark

import com.datastax.spark.connector.cql.CassandraConnector
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD

import scala.reflect.ClassTag

package object connector {

  case class ColumnRef(columnName: String)

  case class SomeColumns(columns: ColumnRef*)

  implicit def toColumnRef(columnName: String): ColumnRef = ColumnRef(columnName)

  implicit class SparkContextFunctions(sc: SparkContext) {
    def cassandraTable[T](keyspace: String, table: String)(implicit tag: ClassTag[T], reader: CassandraRow <:< T): CassandraTableScanRDD[T] =
      new CassandraTableScanRDD[T](sc, CassandraConnector(sc.getConf), keyspace, table, reader)
  }

  implicit class RDDFunctions[T](rdd: RDD[T]) {
    /** Inserts each element, a tuple of the columns' values in their order. */
    def saveToCassandra(keyspace: String, table: String, columns: SomeColumns): Unit = {
      val connector = CassandraConnector(rdd.sparkContext.getConf)
      val names = columns.columns.map(_.columnName)
      val insert = s"INSERT INTO $keyspace.$table (${names.mkString(", ")}) VALUES (${names.map(_ => "?").mkString(", ")})"
      rdd.foreachPartition { elements =>
        connector.withSessionDo { session =>
          elements.foreach { case tuple: Product => session.execute(insert, tuple.productIterator.map(CassandraConnector.driverValue).toSeq: _*) }
        }
      }
    }
  }
}

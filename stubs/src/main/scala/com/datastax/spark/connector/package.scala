// Stand-in of the Spark connector's Scala API (see README): cassandraTable on a SparkContext and
// saveToCassandra on an RDD of tuples or CassandraRows, through the Java driver stand-in.
package com.datastax.spark

import com.datastax.spark.connector.cql.CassandraConnector
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD

import scala.reflect.ClassTag

package object connector {

  case class ColumnRef(columnName: String)

  sealed trait ColumnSelector

  /** The columns that each element has. */
  case object AllColumns extends ColumnSelector

  case class SomeColumns(columns: ColumnRef*) extends ColumnSelector

  implicit def toColumnRef(columnName: String): ColumnRef = ColumnRef(columnName)

  implicit class SparkContextFunctions(sc: SparkContext) {
    def cassandraTable[T](keyspace: String, table: String)(implicit tag: ClassTag[T], reader: CassandraRow <:< T): CassandraTableScanRDD[T] =
      new CassandraTableScanRDD[T](sc, CassandraConnector(sc.getConf), keyspace, table, reader)
  }

  implicit class RDDFunctions[T](rdd: RDD[T]) {
    /**
     * Inserts each element: a CassandraRow, its values of the columns, or a tuple of the columns'
     * values in their order.
     */
    def saveToCassandra(keyspace: String, table: String, columns: ColumnSelector = AllColumns): Unit = {
      val connector = CassandraConnector(rdd.sparkContext.getConf)
      val selected = columns match {
        case SomeColumns(refs @ _*) => refs.map(_.columnName)
        case AllColumns => Nil
      }
      rdd.foreachPartition { elements =>
        connector.withSessionDo { session =>
          elements.foreach { element =>
            val (names, values) = element match {
              case row: CassandraRow => if (selected.isEmpty) (row.columnNames, row.columnValues) else (selected, selected.map(row.get[AnyRef]))
              case tuple: Product => (selected, tuple.productIterator.toSeq)
            }
            session.execute(s"INSERT INTO $keyspace.$table (${names.mkString(", ")}) VALUES (${names.map(_ => "?").mkString(", ")})",
              values.map(CassandraConnector.driverValue): _*)
          }
        }
      }
    }
  }
}

// Stand-in of the Spark connector's table scan RDD (see README): a task reads the table through the
// Java driver stand-in when it computes its one partition, with the selected columns and the where
// clauses, and makes each row an R.
package com.datastax.spark.connector

import com.datastax.spark.connector.cql.CassandraConnector
import org.apache.spark.{Partition, SparkContext, TaskContext}
import org.apache.spark.rdd.RDD

import scala.collection.JavaConverters._
import scala.reflect.ClassTag

class CassandraTableScanRDD[R: ClassTag](sc: SparkContext, connector: CassandraConnector, keyspace: String, table: String,
                                         rowReader: CassandraRow => R, columns: Seq[String] = Nil,
                                         where: Seq[(String, Seq[Any])] = Nil) extends RDD[R](sc, Nil) {

  def select(columnNames: String*): CassandraTableScanRDD[R] =
    new CassandraTableScanRDD(sparkContext, connector, keyspace, table, rowReader, columnNames, where)

  def where(cql: String, values: Any*): CassandraTableScanRDD[R] =
    new CassandraTableScanRDD(sparkContext, connector, keyspace, table, rowReader, columns, where :+ (cql -> values))

  override protected def getPartitions: Array[Partition] = Array(CassandraTableScanRDD.TablePartition)

  override def compute(split: Partition, context: TaskContext): Iterator[R] = connector.withSessionDo { session =>
    val query = s"SELECT ${if (columns.isEmpty) "*" else columns.mkString(", ")} FROM $keyspace.$table" +
      (if (where.isEmpty) "" else where.map(_._1).mkString(" WHERE (", ") AND (", ")"))
    session.execute(query, where.flatMap(_._2).map(CassandraConnector.driverValue): _*)
      .all().asScala.map(row => rowReader(CassandraRow.fromRow(row))).toList
  }.iterator
}

object CassandraTableScanRDD {
  private object TablePartition extends Partition {
    override def index: Int = 0
  }
}

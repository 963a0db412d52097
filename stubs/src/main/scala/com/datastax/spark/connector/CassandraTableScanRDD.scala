// Stand-in of the Spark connector's table scan RDD (see README): a task reads the table through the
// Java driver stand-in when it computes its one partition, and makes each row an R.
package com.datastax.spark.connector

import com.datastax.spark.connector.cql.CassandraConnector
import org.apache.spark.{Partition, SparkContext, TaskContext}
import org.apache.spark.rdd.RDD

import scala.collection.JavaConverters._
import scala.reflect.ClassTag

class CassandraTableScanRDD[R: ClassTag](sc: SparkContext, connector: CassandraConnector, keyspace: String, table: String,
                                         rowReader: CassandraRow => R) extends RDD[R](sc, Nil) {

  override protected def getPartitions: Array[Partition] = Array(CassandraTableScanRDD.TablePartition)

  override def compute(split: Partition, context: TaskContext): Iterator[R] = connector.withSessionDo { session =>
    session.execute(s"SELECT * FROM $keyspace.$table").all().asScala.map(row => rowReader(CassandraRow.fromRow(row))).toList
  }.iterator
}

object CassandraTableScanRDD {
  private object TablePartition extends Partition {
    override def index: Int = 0
  }
}

// Stand-in of the Spark connector's Java functions on a SparkContext (see README).
package com.datastax.spark.connector.japi

import com.datastax.spark.connector.cql.CassandraConnector
import com.datastax.spark.connector.japi.rdd.CassandraJavaRDD
import com.datastax.spark.connector.{CassandraRow, CassandraTableScanRDD}
import org.apache.spark.SparkContext

import scala.reflect.ClassTag

class SparkContextJavaFunctions(sc: SparkContext) {

  def cassandraTable[T](keyspace: String, table: String, rowReader: CassandraRow => T): CassandraJavaRDD[T] = {
    // The class tag is fixed to AnyRef whatever T is, unlike the connector, which takes it from
    // the row reader factory's target class.
    implicit val tag: ClassTag[T] = ClassTag.AnyRef.asInstanceOf[ClassTag[T]]
    new CassandraJavaRDD(new CassandraTableScanRDD[T](sc, CassandraConnector(sc.getConf), keyspace, table, rowReader))
  }
}

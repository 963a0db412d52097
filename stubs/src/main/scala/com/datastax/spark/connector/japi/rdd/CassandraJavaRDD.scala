// Stand-in of the Spark connector's Java RDD of a table's rows (see README).
package com.datastax.spark.connector.japi.rdd

import com.datastax.spark.connector.CassandraTableScanRDD
import org.apache.spark.api.java.JavaRDD

import scala.reflect.ClassTag

class CassandraJavaRDD[R](rdd: CassandraTableScanRDD[R])(implicit tag: ClassTag[R]) extends JavaRDD[R](rdd)

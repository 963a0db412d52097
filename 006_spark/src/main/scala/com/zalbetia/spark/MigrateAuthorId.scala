package com.zalbetia.spark

import org.apache.spark.sql.cassandra._
import org.apache.spark.sql.SparkSession
import org.apache.spark.SparkContext._
import com.datastax.spark.connector._

object MigrateAuthorId {
  def main(args: Array[String]): Unit = {
    // Master set here overrides spark-submit's; getOrCreate reuses any session already active in
    // this JVM. The master and the node hosts come from these system properties when they are set.
    SparkSession.builder
          .master(sys.props.getOrElse("spark.master", "spark://10.196.126.101:7077"))
          .config("spark.cassandra.connection.host",
            sys.props.getOrElse("spark.cassandra.connection.host", "10.192.249.1,10.192.249.2,10.192.249.3,10.192.249.4,10.192.249.5"))
          .config("spark.submit.deployMode", "cluster")
          .getOrCreate()
  }
}

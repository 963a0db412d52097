// Stand-in of the Spark connector's CassandraConnector (see README): sessions of the Java driver
// stand-in to the node at spark.cassandra.connection.host and .port, as spark.cassandra.auth.username
// with spark.cassandra.auth.password.
package com.datastax.spark.connector.cql

import com.datastax.driver.core.{Cluster, Session}
import java.util.{Calendar, Date}

import org.apache.spark.SparkConf
import org.joda.time.ReadableInstant

import scala.collection.JavaConverters._

case class CassandraConnector(host: String, port: Int, username: String, password: String) {

  def withSessionDo[T](code: Session => T): T = {
    val cluster = Cluster.builder().addContactPoint(host).withPort(port).withCredentials(username, password).build()
    try code(cluster.connect()) finally cluster.close()
  }
}

object CassandraConnector {

  /** A value as the Java driver takes it: Joda instants and calendars as timestamps, Scala collections as Java ones. */
  def driverValue(value: Any): AnyRef = value match {
    case instant: ReadableInstant => new Date(instant.getMillis)
    case calendar: Calendar => calendar.getTime
    case map: scala.collection.Map[_, _] => map.map { case (k, v) => driverValue(k) -> driverValue(v) }.asJava
    case items: Iterable[_] => items.map(driverValue).toSeq.asJava
    case other => other.asInstanceOf[AnyRef]
  }

  def apply(conf: SparkConf): CassandraConnector = CassandraConnector(
    conf.get("spark.cassandra.connection.host", "127.0.0.1"),
    conf.getInt("spark.cassandra.connection.port", 9042),
    conf.get("spark.cassandra.auth.username", ""),
    conf.get("spark.cassandra.auth.password", ""))
}

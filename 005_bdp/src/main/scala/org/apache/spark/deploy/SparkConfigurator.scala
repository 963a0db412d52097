package org.apache.spark.deploy

import scala.collection.JavaConverters._

/**
 * Spark properties from the client configuration, for a Spark that is not the node's own.
 */
object SparkConfigurator {

  private val SparkNames = Map(
    "cassandra.host" -> "spark.cassandra.connection.host",
    "cassandra.connection.native.port" -> "spark.cassandra.connection.port",
    "cassandra.ssl.enabled" -> "spark.cassandra.connection.ssl.enabled",
    "cassandra.ssl.protocol" -> "spark.cassandra.connection.ssl.protocol",
    "cassandra.ssl.cipherSuites" -> "spark.cassandra.connection.ssl.enabledAlgorithms")

  def getCredentialsSparkConfAsJavaMap(username: String, password: String): java.util.Map[String, String] =
    Map("spark.cassandra.auth.username" -> username, "spark.cassandra.auth.password" -> password).asJava

  /**
   * The connection settings under the connector's names, the key and trust stores under
   * spark.cassandra.connection.ssl, and every other setting for Spark's Hadoop configuration.
   */
  def getPropsFromHadoopConfigAsJavaMap(hadoopProps: java.util.Map[String, String]): java.util.Map[String, String] =
    hadoopProps.asScala.map { case (key, value) =>
      SparkNames.getOrElse(key,
        if (key.startsWith("cassandra.ssl.")) "spark.cassandra.connection.ssl." + key.stripPrefix("cassandra.ssl.")
        else "spark.hadoop." + key) -> value
    }.asJava
}

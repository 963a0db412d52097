/*
 * Starts a single local node and a local SparkContext, then writes pickled Python dictionaries to
 * a table through RDDPythonFunctions.saveToCassandra. It reads the table back with the Java driver
 * to check which columns each save wrote and how values were converted.
 */
package com.datastax.bdp.spark.python

import java.net.ServerSocket
import java.nio.file.Files
import java.util.{Arrays, Calendar, Date, TimeZone}

import com.datastax.driver.core.Cluster
import net.razorvine.pickle.Pickler
import node.ClusterNode
import org.apache.spark.{SparkConf, SparkContext}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class RDDPythonFunctionsTest {

  /**
   * Binding port 0 lets the OS choose a free port, which is released for the node to take.
   */
  private def freePort() = { val socket = new ServerSocket(0); try socket.getLocalPort finally socket.close() }

  private def person(id: Int, name: String, born: Calendar) =
    new java.util.HashMap[String, Any](Map("id" -> id, "name" -> name, "born" -> born, "scores" -> Arrays.asList(1, 2)).asJava)

  @Test
  def savesPickledRowsAsThePythonSideSendsThem(): Unit = {
    val port = freePort()
    for ((setting, value) <- Seq("cqlPort" -> port, "jmxPort" -> freePort(), "thriftPort" -> freePort(),
                                 "data" -> Files.createTempDirectory("node"), "cqlFiles" -> Files.writeString(Files.createTempFile("people", ".cql"),
      "CREATE KEYSPACE ks WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1};" +
      "CREATE TABLE ks.people (id int PRIMARY KEY, name text, born timestamp, scores list<int>);")))
      // The node reads its ports, data directory and schema file from these system properties, so
      // they must be set before ClusterNode.start.
      System.setProperty("node." + setting, value.toString)
    val node = ClusterNode.start()
    val sc = new SparkContext(new SparkConf().setMaster("local").setAppName("python").set("spark.cassandra.connection.port", port.toString)
      .set("spark.cassandra.auth.username", "cassandra").set("spark.cassandra.auth.password", "cassandra"))
    try {
      val born = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
      // One trillion milliseconds after the epoch, in UTC, which the read-back compares as
      // Date.getTime.
      born.setTimeInMillis(1000000000000L)
      val pickler = new Pickler()
      // A null column list writes every key of the dictionary.
      new RDDPythonFunctions(sc.parallelize(Seq(pickler.dumps(person(1, "ann", born))))).saveToCassandra("ks", "people", null)
      // A list of dictionaries is flattened; only the listed columns are written.
      new RDDPythonFunctions(sc.parallelize(Seq(pickler.dumps(Arrays.asList(person(2, "bob", born), person(3, "cy", born))))))
        .saveToCassandra("ks", "people", Arrays.asList("id", "name"))
      // A plain String is not a pickled byte array and is expected to be rejected.
      try { new RDDPythonFunctions(sc.parallelize(Seq("text"))).saveToCassandra("ks", "people", null); fail() } catch {
        case _: UnsupportedOperationException =>
      }

      val cluster = Cluster.builder().addContactPoint("127.0.0.1").withPort(port).withCredentials("cassandra", "cassandra").build()
      try {
        val rows = cluster.connect().execute("SELECT * FROM ks.people").all().asScala.map(row =>
          (row.getObject("id"), row.getString("name"), Option(row.getObject("born")).map(_.asInstanceOf[Date].getTime), row.getObject("scores")))
        // Rows 2 and 3 were saved with only id and name listed, so born and scores are read back
        // as null.
        assertEquals(List((1, "ann", Some(1000000000000L), Arrays.asList(1, 2)), (2, "bob", None, null), (3, "cy", None, null)), rows.toList)
      } finally cluster.close()
    } finally {
      // Spark is stopped before the node it connects to is closed.
      sc.stop()
      node.close()
    }
  }
}

/*
 * Runs the OS and device report job end to end against an embedded database node that the class
 * setup starts once, on free ports, from the schema.cql and seed.cql test resources. One test runs
 * the job's main and compares both report scenarios row by row, scenario 6 with OS names and
 * scenario 7 with device names. Another runs the job through the hosted validate and runJob entry
 * points. The last calls publishReport directly for report numbers 13 and 11. Each test that needs
 * Spark makes a local context and stops it in a finally block.
 */
import java.net.ServerSocket
import java.nio.file.{Files, Paths}

import Microsoft.TV.Cloud.Analytics.Spark.ClientLog
import com.datastax.driver.core.{Cluster, Session}
import com.typesafe.config.ConfigFactory
import node.ClusterNode
import org.apache.spark.{SparkConf, SparkContext}
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}
import spark.jobserver.{SparkJobInvalid, SparkJobValid}

import scala.collection.JavaConverters._

object UserOsAndDeviceReportJobTest {
  /**
   * session is public so the test class can import it; node and cluster are kept only to close
   * them after all tests.
   */
  private var node: ClusterNode = _
  private var cluster: Cluster = _
  var session: Session = _

  @BeforeClass def startNode(): Unit = {
    // Binding a socket to port 0 lets the OS pick a free port, and the socket is closed again so
    // the node can bind that port.
    def freePort() = { val socket = new ServerSocket(0); try socket.getLocalPort finally socket.close() }
    val port = freePort()
    def resource(name: String) = Paths.get(getClass.getClassLoader.getResource(name).toURI).toString
    // The same CQL port goes to the node and to the Spark connector property, so the Spark jobs in
    // these tests reach this node; every property is set before ClusterNode.start().
    System.setProperty("node.cqlPort", port.toString)
    System.setProperty("node.jmxPort", freePort().toString)
    System.setProperty("node.thriftPort", freePort().toString)
    System.setProperty("node.data", Files.createTempDirectory("node").toString)
    System.setProperty("node.cqlFiles", resource("schema.cql") + "," + resource("seed.cql"))
    System.setProperty("spark.cassandra.connection.port", port.toString)
    node = ClusterNode.start()
    // The driver connects with the same credentials that newContext gives the Spark connector.
    cluster = Cluster.builder().addContactPoint("127.0.0.1").withPort(port).withCredentials("cassandra", "cassandra").build()
    session = cluster.connect()
  }

  @AfterClass def stopNode(): Unit = {
    cluster.close()
    node.close()
  }
}

class UserOsAndDeviceReportJobTest {
  import UserOsAndDeviceReportJobTest.session

  /**
   * Reads a whole table as a set of (scenario, level, key, name, value) tuples, so row order does
   * not matter and dateid and the other columns are not compared.
   */
  private def rows(table: String) = session.execute(s"SELECT * FROM geo_daily.$table").all().asScala.map(row =>
    (row.getObject("scenarioid"), row.getObject("reportlevel"), row.getString("keyid"), row.getString("displayname"), row.getObject("value"))).toSet

  private def newContext() = new SparkContext("local", "test", new SparkConf(true)
    .set("spark.cassandra.auth.username", "cassandra").set("spark.cassandra.auth.password", "cassandra"))

  /**
   * Creates a geo_daily table partitioned by (scenarioid, dateid) and clustered by reportlevel and
   * keyid, so a test can write to its own table instead of reports.
   */
  private def sameColumns(table: String) =
    session.execute(s"CREATE TABLE geo_daily.$table (scenarioid int, dateid int, reportlevel int, keyid text, displayname text, " +
      "externalid text, lastmodified timestamp, timeresolutionid int, value float, PRIMARY KEY ((scenarioid, dateid), reportlevel, keyid))")

  /**
   * Builds the nine rows one scenario must hold: level 1 has keys 1 to 4 with counts 4, 3, 2 and
   * 1, the fourth named Unknown; level 2 keys join a level-1 key and a second number with '|' and
   * are named by account. Two scenarios give 18 rows, the count checked in the hosted test.
   */
  private def expected(scenario: Int, osOrDevice: Seq[String]) = Set(
    (scenario, 1, "1", osOrDevice(0), 4f), (scenario, 1, "2", osOrDevice(1), 3f), (scenario, 1, "3", osOrDevice(2), 2f),
    (scenario, 1, "4", "Unknown", 1f),
    (scenario, 2, "1|1", "acc1", 3f), (scenario, 2, "1|2", "acc2", 1f), (scenario, 2, "2|1", "acc3", 2f),
    (scenario, 2, "2|2", "acc1", 1f), (scenario, 2, "3|1", "acc4", 2f))

  @Test
  def mainWritesBothReportsOfTheDaysLogs(): Unit = {
    // main gets no arguments, so keyspace, table and time range come from the job's own
    // configuration.
    UserOsAndDeviceReportJob.main(Array())
    assertEquals(expected(6, Seq("Windows", "iOS", "Android")) ++ expected(7, Seq("Other", "iPhone", "Samsung SM-G960F")),
      rows("reports"))
    // Checks the dateid the job stored on the row keyed '1|1'.
    assertEquals(2026120100, session.execute("SELECT dateid FROM geo_daily.reports WHERE keyid = '1|1'").one().getObject("dateid"))
  }

  @Test
  def hostedJobValidatesAndRuns(): Unit = {
    sameColumns("hosted_reports")
    // A geo base that ends in an underscore gets no second one.
    val config = ConfigFactory.parseString("CassandraGeoKeyspaceBase = geo_, outputTableName = hosted_reports")
      .withFallback(ConfigFactory.load("Settings.conf"))
    val sc = newContext()
    // validate passes with the full config and fails, naming the key, when CassandraKeySpace or
    // outputTableName is removed.
    assertEquals(SparkJobValid, UserOsAndDeviceReportJob.validate(sc, config))
    assertEquals(SparkJobInvalid("Error: No CassandraKeySpace argument is present"),
      UserOsAndDeviceReportJob.validate(sc, config.withoutPath("CassandraKeySpace")))
    assertEquals(SparkJobInvalid("Error: No outputTableName argument is present"),
      UserOsAndDeviceReportJob.validate(sc, config.withoutPath("outputTableName")))
    try {
      UserOsAndDeviceReportJob.runJob(sc, config)
      // The context is the host's, and stays open for its next job.
      assertFalse(sc.isStopped)
    } finally sc.stop()
    // Rows are read after sc.stop(), so this count does not depend on the context being open.
    assertEquals(18, rows("hosted_reports").size)
  }

  @Test
  def publishReportWritesOnlyReports11And12AndNeedsTheRegexes(): Unit = {
    sameColumns("other_reports")
    // The file_blobs table in keyspace local is created empty before publishReport is called.
    session.execute("CREATE TABLE local.file_blobs (filename text PRIMARY KEY, content blob)")
    val sc = newContext()
    try {
      // One log for u1 with null serialized fields is the whole input for both calls.
      val logs = sc.parallelize(Seq(("u1", ClientLog("u1", "acc1", null))))
      val transformer = new ClientLogTransformer(new DateTime(2026, 12, 1, 0, 0), new DateTime(2026, 12, 2, 0, 0))
      // Report number 13 writes nothing to other_reports.
      transformer.publishReport(13, sc, "geo_daily", "other_reports", logs)
      assertEquals(Set(), rows("other_reports"))
      // Report 11 with keyspace local is expected to throw UnsupportedOperationException; fail()
      // runs only if it returns.
      try { transformer.publishReport(11, sc, "local", "other_reports", logs); fail() } catch {
        case _: UnsupportedOperationException =>
      }
    } finally sc.stop()
  }
}

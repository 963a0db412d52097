/*
 * Builds user device and software reports from client logs for a configured time window. main
 * loads Settings.conf, and getArgs fills the three shared Cassandra fields, which must be set
 * before the SparkConf is built from them. main then starts a local SparkContext and runs validate
 * before runJob. runJob reads logs from the local keyspace for the window and writes two reports
 * into a table in the output keyspace.
 */
import org.apache.spark.SparkContext
import org.joda.time.format.DateTimeFormat
import org.joda.time.DateTime
import com.typesafe.config.{Config, ConfigFactory}
import spark.jobserver.{SparkJobInvalid, SparkJobValid, SparkJobValidation,SparkJob}
import Microsoft.TV.Cloud.Analytics.Spark.ClientLogProvider
import scala.util.Try
import org.apache.spark.SparkConf
import Microsoft.TV.Cloud.Analytics.SparkJobs.Common.Tracer

// Update user device and software statistics
object UserOsAndDeviceReportJob extends SparkJob{
  
  /**
   * Empty until getArgs runs; stays empty when the key is missing.
   */
  var cassandraHost:String = ""
  var  cassandraUserName: String = ""
  var  cassandraPassword: String = ""

  def main(args: Array[String]) {
    Tracer.logEnabled = true
    val config = ConfigFactory.load("Settings.conf")

    getArgs(config)

    val conf=new SparkConf(true)
      .setAppName("ClientDeviceOs")
      .set("spark.cassandra.connection.host", cassandraHost)

    // An empty username or password adds no auth setting, so the connection is made without
    // credentials.
    if (!cassandraUserName.isEmpty){
      conf.set("spark.cassandra.auth.username", cassandraUserName)
    }

    if (!cassandraPassword.isEmpty){
      conf.set("spark.cassandra.auth.password", cassandraPassword)
    }

    val sc = new SparkContext("local", "test", conf)
    validate(sc, config) match {
      // The context is stopped before sys.error throws, because the throw skips the stop at the
      // end of main.
      case SparkJobInvalid(reason) => sc.stop(); sys.error(reason)
      case _ => runJob(sc, config)
    }
    sc stop 
  }

  /**
   * A missing key only logs a warning and keeps the field's previous value, which is empty on
   * first use.
   */
  def getArgs(config:Config): Unit = {
    try{
      cassandraHost = config.getString("CassandraConnectionString")
    }
    catch {
      case ex: Exception => {
        Tracer.Log("Warning: No CassandraConnectionString argument is present. Using default")
      }
    }

    try{
      cassandraUserName = config.getString("CassandraUsername")
    }
    catch {
      case ex: Exception => {
        Tracer.Log("Warning: No CassandraUsername argument is present. Using default")
      }
    }

    try{
      cassandraPassword = config.getString("CassandraPassword")
    }
    catch {
      case ex: Exception => {
        Tracer.Log("Warning: No CassandraPassword argument is present. Using default")
      }
    }
  }

  override def runJob(sc:SparkContext, config:Config): Any = {

    var keyspacePrefix = config.getString("CassandraKeySpace").trim 
    val logKeyspacePrefix = config.getString("CassandraLocalKeyspaceBase").trim

    val reportKeyspacePrefix = config.getString("CassandraGeoKeyspaceBase").trim

    // The output keyspace is built from the geo base, not from CassandraKeySpace.
    keyspacePrefix = reportKeyspacePrefix
    val outputKeyspaceSuffix = config.getString("outputKeySpaceSuffix").trim
    // Adds an underscore only when the prefix lacks one, so "geo" or "geo_" with suffix "reports"
    // both give "geo_reports".
    val outputKeyspace =  {
      if(keyspacePrefix.endsWith("_")) keyspacePrefix + outputKeyspaceSuffix 
      else  keyspacePrefix + "_" + outputKeyspaceSuffix 
    }
    val outputTableName = config.getString("outputTableName")

    // Logs are read from the local keyspace base.
    keyspacePrefix = logKeyspacePrefix

    val formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")
    // Both values must match the pattern exactly, or parseDateTime throws. validate does not check
    // startTime or endTime.
    val startTime : DateTime = formatter.parseDateTime(config.getString("startTime"))
    val endTime : DateTime = formatter.parseDateTime(config.getString("endTime"))
            
    // Only these three log columns are requested.
    val logsProvider = new ClientLogProvider(keyspacePrefix, sc, List("serializedfields", "userid", "accountidhash"))
   
    val logsBoth = logsProvider.getClientLogsRDD(startTime, endTime)
    val logTransformer = new ClientLogTransformer(startTime, endTime)
    // Both reports use the same log RDD and the same output table, and differ only in the number
    // passed.
    logTransformer.publishReport(11, sc, outputKeyspace, outputTableName, logsBoth)
    logTransformer.publishReport(12, sc, outputKeyspace, outputTableName, logsBoth)
  }

  /**
   * Keys are checked in the order listed, and the first failure's message is returned.
   */
  override def validate(sc:SparkContext,config:Config): SparkJobValidation = {
    // The first missing key decides.
    Seq(
    Try(config.getString("CassandraKeySpace"))
      .map(x => SparkJobValid)
      .getOrElse(SparkJobInvalid("Error: No CassandraKeySpace argument is present")),

    Try(config.getString("CassandraLocalKeyspaceBase"))
      .map(x => SparkJobValid)
      .getOrElse(SparkJobInvalid("Error: No CassandraLocalKeyspaceBase argument is present")),

    Try(config.getString("CassandraGeoKeyspaceBase"))
      .map(x => SparkJobValid)
      .getOrElse(SparkJobInvalid("Error: No CassandraGeoKeyspaceBase argument is present")),

    Try(config.getString("outputKeySpaceSuffix"))
      .map(x => SparkJobValid)
      .getOrElse(SparkJobInvalid("Error: No outputKeyspace argument is present")),
            
    Try(config.getString("outputTableName"))
      .map(x => SparkJobValid)
      .getOrElse(SparkJobInvalid("Error: No outputTableName argument is present"))
    ).find(_ != SparkJobValid).getOrElse(SparkJobValid)
  }
}

/*
 * Builds two ranked reports from client log records and writes them to Cassandra: report 11 ranks
 * operating systems and report 12 ranks client or device types. publishReport first reads a
 * user-agent regex YAML blob from Cassandra, builds a Parser from it and passes it to the chosen
 * report. Each report counts logs per type with getOsOrClientTypesMap, keeps the ten largest as
 * level-1 rows, then rescans the raw logs for each of those types to write its ten busiest
 * accounts as level-2 rows. The RDD closures call instance methods, so Spark ships this instance
 * to executors, which needs Serializable.
 */
import Microsoft.TV.Cloud.Analytics.Spark.ClientLog
import Microsoft.TV.Cloud.Analytics.SparkJobs.Common.Tracer
import org.apache.spark.{SparkContext}
import org.apache.spark.rdd.RDD
import com.datastax.spark.connector._
import scala.collection.mutable.ListBuffer
import com.github.nscala_time.time.Imports._
import UAparser.Parser
import org.apache.commons.io.IOUtils

class ClientLogTransformer (val jobStartTime: DateTime, val jobEndTime: DateTime) extends Serializable {
  
  def publishReport(reportId: Int, sc: SparkContext, outKeySpace: String, outTable: String, rawClientLogs: RDD[(String, ClientLog)]) = {
    // load regex string from cassandra table
    
    val blobTable = "file_blobs"
    val blobName = "regexes.yaml"
    // Reads the content column of the row whose filename is regexes.yaml; RDD.first throws if no
    // such row exists, so the job fails before any report is written.
    val blobBytes = sc.cassandraTable[CassandraRow](outKeySpace, blobTable).select("content").where("filename=?",blobName).first.get[Array[Byte]]("content")
    val blobString = IOUtils.toString(blobBytes, "UTF-8")
    val userAgentParser = Parser.create(blobString)    
    
    // Any reportId other than 11 or 12 loads the parser and then writes nothing.
    if (reportId == 11) {
      createDeviceOsReport(sc, outKeySpace, outTable, rawClientLogs, userAgentParser)
    }
    
    if (reportId == 12) {
      createDeviceClientReport(sc, outKeySpace, outTable, rawClientLogs, userAgentParser)
    }             
  }
  
  private def createDeviceOsReport(sc: SparkContext, 
      outKeySpace: String, 
      outTable: String,
      rawClientLogs: RDD[(String, ClientLog)],
      userAgentParser: Parser) : Unit = {
    
    // get counts for os types
    
    val ostypes = getOsOrClientTypesMap(rawClientLogs, "os", userAgentParser)
    Tracer.Log("createDeviceOsReport", "total os types map " + ostypes.count() + " from total raw logs " + rawClientLogs.count())   
    val reduced = ostypes.reduceByKey(_ + _)
    // Sorts by count, largest first, collects every type to the driver and keeps at most ten; the
    // order among equal counts is not fixed.
    val groups = reduced.sortBy(_._2, false).collect().take(10)
    Tracer.Log("createDeviceOsReport", "grouped, sorted top 10 os types map " + groups.length)   
    // The input RDD has one pair per distinct SerializedFields string, so this is a count of
    // distinct strings, not of raw logs.
    val total = ostypes.count()
    
    // report level 1 for top 10 os types
    
    val scenarioId = 6
    var reportLevel = 1 
    // Gives an eight-digit year-month-day followed by a literal "00", which stays below the Int
    // limit of 2147483647 and so converts without overflow.
    val dateId = jobStartTime.toString("YYYYMMdd00").toInt
    var keyId = ""
    var displayName = "Device OS"
    var externalId = "Device OS"
    var timeResolutionId = 1
    var value:Float = total
    val contentL2 = ListBuffer[(Int, Int, Int, String, String, String, DateTime, Int, Float)]()
    
    var i: Int = 1
    for (x <- groups) {
       timeResolutionId = 1
       reportLevel = 1 
       // The key is the rank in uppercase hex, so rank 1 gives "1" and rank 10 gives "A".
       keyId =  Integer.toHexString(i).toUpperCase()
       displayName = x._1
       externalId = x._1
       value = x._2
       // Every row gets its own lastmodified time from the moment it is added.
       contentL2 += ((scenarioId, reportLevel, dateId, keyId, displayName, externalId, DateTime.now(), timeResolutionId, value))
       i += 1
    }
 
    var report: RDD[(Int, Int, Int, String, String, String, DateTime, Int, Float)] = sc.parallelize(contentL2)
    Tracer.Log("createDeviceOsReport", "write report level 1 with total content " + contentL2.length)    
    // The column names must stay in the same order as the tuple fields, because the connector maps
    // them by position.
    report.saveToCassandra(outKeySpace, outTable, SomeColumns("scenarioid", "reportlevel", "dateid", "keyid", "displayname", 
                                                                "externalid", "lastmodified", "timeresolutionid", "value"))
    
    // report level 2 for top 10 accounts of top 10 os types
    
    val contentL3 = ListBuffer[(Int, Int, Int, String, String, String, DateTime, Int, Float)]()
    i = 1
    for (x <- groups) {
      val os = x._1
      // get top 10 accounts for the os type
      val accounts = getAccountsMapForOsOrDeviceType(rawClientLogs, "os", os, userAgentParser).reduceByKey(_ + _).sortBy(_._2, false).collect().take(10)
      var j : Int = 1
      for (y <- accounts) {
           timeResolutionId = 2
           reportLevel = 2 
           // Joins both ranks in hex, so the tenth account of the third type gets "3|A".
           keyId =  Integer.toHexString(i).toUpperCase() + "|" + Integer.toHexString(j).toUpperCase()
           displayName = y._1
           externalId = y._1
           value = y._2
           contentL3 += ((scenarioId, reportLevel, dateId, keyId, displayName, externalId, DateTime.now(), timeResolutionId, value))
           j += 1
      }
      i += 1
    }
 
    report = sc.parallelize(contentL3)
    Tracer.Log("createDeviceOsReport", "write report level 2 with total content " + contentL3.length)    
    report.saveToCassandra(outKeySpace, outTable, SomeColumns("scenarioid", "reportlevel", "dateid", "keyid", "displayname", 
                                                                "externalid", "lastmodified", "timeresolutionid", "value"))   
  }
  
  /**
   * Follows the same steps as createDeviceOsReport, but with scenario 7 and types taken from
   * getDeviceType.
   */
  private def createDeviceClientReport(sc: SparkContext, 
      outKeySpace: String, 
      outTable: String,
      rawClientLogs: RDD[(String, ClientLog)],
      userAgentParser: Parser) : Unit =  {
    
    // get counts for client types
    
    val clients = getOsOrClientTypesMap(rawClientLogs,"client", userAgentParser)
    // Each count() here and in the helpers runs a separate Spark job over the full input.
    Tracer.Log("createDeviceClientReport", "total device types map " + clients.count() + " from total raw logs " + rawClientLogs.count())   
    val reduced = clients.reduceByKey(_ + _)
    val groups = reduced.sortBy(_._2, false).collect().take(10)
    Tracer.Log("createDeviceClientReport", "grouped, sorted top 10 device types map " + groups.length)   
    val total = clients.count()
    
    // report level 1 for top 10 device types
    
    val scenarioId = 7
    var reportLevel = 1 
    val dateId = jobStartTime.toString("YYYYMMdd00").toInt
    var keyId = ""
    var displayName = "Device Client"
    var externalId = "Device Client"
    var timeResolutionId = 1
    var value:Float = total
    val contentL2 = ListBuffer[(Int, Int, Int, String, String, String, DateTime, Int, Float)]()
    
    var i: Int = 1
    for (x <- groups) {
       timeResolutionId = 1
       reportLevel = 1 
       keyId =  Integer.toHexString(i).toUpperCase()
       displayName = x._1
       externalId = x._1
       value = x._2
       contentL2 += ((scenarioId, reportLevel, dateId, keyId, displayName, externalId, DateTime.now(), timeResolutionId, value))
       i += 1
    }
 
    var report: RDD[(Int, Int, Int, String, String, String, DateTime, Int, Float)] = sc.parallelize(contentL2)
    Tracer.Log("createDeviceClientReport", "write report level 1 with total content " + contentL2.length)    
    report.saveToCassandra(outKeySpace, outTable, SomeColumns("scenarioid", "reportlevel", "dateid", "keyid", "displayname", 
                                                                "externalid", "lastmodified", "timeresolutionid", "value"))
    
    // report level 2 for top 10 accounts of top 10 device types
    
    val contentL3 = ListBuffer[(Int, Int, Int, String, String, String, DateTime, Int, Float)]()
    i = 1
    for (x <- groups) {
      val client = x._1
      // get top 10 accounts for the device type
      val accounts = getAccountsMapForOsOrDeviceType(rawClientLogs, "client", client, userAgentParser).reduceByKey(_ + _).sortBy(_._2, false).collect().take(10)
      var j : Int = 1
      for (y <- accounts) {
           timeResolutionId = 2
           reportLevel = 2 
           keyId =  Integer.toHexString(i).toUpperCase() + "|" + Integer.toHexString(j).toUpperCase()
           displayName = y._1
           externalId = y._1
           value = y._2
           contentL3 += ((scenarioId, reportLevel, dateId, keyId, displayName, externalId, DateTime.now(), timeResolutionId, value))
           j += 1
      }
      i += 1
    }
 
    report = sc.parallelize(contentL3)
    Tracer.Log("createDeviceClientReport", "write report level 2 with total content " + contentL3.length)    
    report.saveToCassandra(outKeySpace, outTable, SomeColumns("scenarioid", "reportlevel", "dateid", "keyid", "displayname", 
                                                                "externalid", "lastmodified", "timeresolutionid", "value"))
    
  }
  
  // category can be "os" or "client"
  private def getOsOrClientTypesMap(rawClientLogs: RDD[(String, ClientLog)], category: String, userAgentParser: Parser): (RDD[(String, Int)]) = {
     // Category selects the extractor, and any value other than "os" or "client" labels every row
     // "Unknown".
     Tracer.Log("getOsOrClientTypesMap(" + category + ")", "total raw logs " + rawClientLogs.count())  
     // Pairs each log with 1, keyed on its raw serialized fields, so identical strings are summed
     // before any JSON parsing.
     val serializedFieldsMap = rawClientLogs.map(log => (log._2.SerializedFields, 1))
     Tracer.Log("getOsOrClientTypesMap(" + category + ")", "step 1 - total serializedFields map " + serializedFieldsMap.count())   
     // Three logs with identical fields become one pair with count 3 and are parsed only once
     // below.
     val serializedFieldsReduced = serializedFieldsMap.reduceByKey(_ + _)
     Tracer.Log("getOsOrClientTypesMap(" + category + ")", "step 2 - total serializedFields reduced " + serializedFieldsReduced.count())   
     // Several distinct strings can map to the same type, so the result may repeat keys, and
     // callers reduce it again by key.
     val map = serializedFieldsReduced.map { fields => 
                                 val serialized = fields._1
                                 val count = fields._2
                                 var target = "Unknown"
                                 // Null fields keep the label "Unknown" and still carry their
                                 // count.
                                 if (serialized != null) {
                                   val parser = new JsonFieldsParser(serialized, userAgentParser)
                                   if (category == "os") target = parser.getOsType()
                                   if (category == "client") target = parser.getDeviceType()
                                 }
                                 (target, count)
                           }    
    Tracer.Log("getOsOrClientTypesMap(" + category + ")", "step 3 - total result map " + map.count())   
    return map
  }
  
  /**
   * Returns true only when the extracted type equals pattern exactly.
   */
  private def filterLogByOsOrClientType(jsonFields: String, category: String, pattern: String, userAgentParser: Parser) : Boolean = {
    // Logs with null fields, which are counted as "Unknown" at level 1, never match here, so they
    // add nothing to level 2.
    if (jsonFields == null) return false
    val parser = new JsonFieldsParser(jsonFields, userAgentParser)
    // For a category other than "os" or "client" the target stays empty and matches only an empty
    // pattern.
    var target = ""
    if (category == "os") target = parser.getOsType()
    if (category == "client") target = parser.getDeviceType()
    if (target != pattern) 
      return false
    else
      return true
  }
  
  private def getAccountsMapForOsOrDeviceType(rawClientLogs: RDD[(String, ClientLog)], category: String, pattern: String, userAgentParser: Parser) : (RDD[(String, Int)]) = {
     // Runs on the executors for each raw log, using the parser passed in from publishReport.
     val matched = rawClientLogs.filter(log => filterLogByOsOrClientType(log._2.SerializedFields, category, pattern, userAgentParser) )
     // Emits one (AccountId, 1) per matching log, and the caller sums these per account with
     // reduceByKey.
     val map = matched.map { log => val clientLog = log._2
                                    (clientLog.AccountId, 1)
                           }
    return map
  }
  
}

package Microsoft.TV.Cloud.Analytics.Spark

import com.datastax.spark.connector._
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.joda.time.DateTime

/**
 * Reads the client logs of a keyspace's client_logs table, the given columns of them.
 */
class ClientLogProvider(keyspace: String, sc: SparkContext, columns: List[String]) {

  /** The logs logged from start (inclusive) to end (exclusive), keyed by user. */
  def getClientLogsRDD(start: DateTime, end: DateTime): RDD[(String, ClientLog)] =
    sc.cassandraTable[CassandraRow](keyspace, "client_logs")
      .select(columns: _*)
      .where("logtime >= ? AND logtime < ?", start, end)
      .map { row =>
        val log = ClientLog(row.get[String]("userid"), row.get[String]("accountidhash"), row.get[String]("serializedfields"))
        (log.UserId, log)
      }
}

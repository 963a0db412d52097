package Microsoft.TV.Cloud.Analytics.SparkJobs.Common

/**
 * Prints a job's progress to standard output while logEnabled is on.
 */
object Tracer {
  var logEnabled = false

  def Log(message: String): Unit = if (logEnabled) println(message)

  def Log(where: String, message: String): Unit = Log(s"$where: $message")
}

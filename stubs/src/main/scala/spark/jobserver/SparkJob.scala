// A plain stand-in of the job server's API (see README): the job server is the host that loads a
// SparkJob, checks it with validate and runs it with runJob on its own SparkContext.
package spark.jobserver

import com.typesafe.config.Config
import org.apache.spark.SparkContext

sealed trait SparkJobValidation

case object SparkJobValid extends SparkJobValidation

case class SparkJobInvalid(reason: String) extends SparkJobValidation

trait SparkJob {
  def validate(sc: SparkContext, config: Config): SparkJobValidation

  def runJob(sc: SparkContext, jobConfig: Config): Any
}

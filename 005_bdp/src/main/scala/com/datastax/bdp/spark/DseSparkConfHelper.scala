/*
 * Gives several ways to prepare a SparkConf, all of which go through one internal method that
 * hands the conf back unchanged, and separately moves JVM-style property arguments into system
 * properties.
 */
package com.datastax.bdp.spark

import org.apache.spark.SparkConf
import org.apache.spark.internal.Logging

// scalastyle:off
object DseSparkConfHelper extends Logging {
  /**
   * The key is everything before the first '=', and the value is the rest, so "-Da=b=c" gives key
   * "a" and value "b=c".
   */
  val PropsRegExp = """-D([^=]+)=(.*)""".r

  /**
    * @param conf
    * is a SparkConf instance; it is returned unchanged.
    */
  implicit class EnrichedSparkConf(val conf: SparkConf) extends AnyVal {
    def forDse: SparkConf = enrichSparkConfInternal(conf, false)

    def forDseDaemon: SparkConf = enrichSparkConfInternal(conf, true)
  }

  def enrichSparkConf(conf: SparkConf): SparkConf =
    enrichSparkConfInternal(conf, false)

  def enrichSparkConfForDaemon(conf: SparkConf): SparkConf =
    enrichSparkConfInternal(conf, true)

  // Currently a no-op: the configuration is returned as given.
  private[bdp] def enrichSparkConfInternal(conf: SparkConf, daemon: Boolean): SparkConf = {
    conf
  }

  /**
   * Each matching argument sets a system property and is dropped, and the others keep their order:
   * ["-Dx=1", "run"] sets x to "1" and returns ["run"]. A repeated key ends with its last value.
   */
  def setSystemPropertiesFromArgs(args: Iterable[String]): Array[String] = {
    args.filterNot {
      case PropsRegExp(key, value) =>
        System.setProperty(key, value)
        true
      case _ =>
        false
    }.toArray
  }

}

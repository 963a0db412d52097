/*
 * Runs a Spark RPC endpoint as an internal service and builds its Spark configuration from daemon
 * Java options plus caller-supplied options. The subclass supplies the command-line string to
 * configure, which copies system properties from it before creating the SparkConf. runService
 * blocks until the endpoint terminates, and shutdownService stops it.
 */
package com.datastax.bdp.spark.daemon

import java.security.{AccessControlException, Permission}
import java.util.function.BiFunction

import com.datastax.bdp.config.DseSparkConfig
import com.datastax.bdp.spark.DseSparkConfHelper._
import com.datastax.bdp.spark.util.SharedSecretManager
import com.datastax.bdp.system.TimeSource
import com.datastax.bdp.util.Addresses
import com.datastax.bdp.util.process.InternalServiceRunner
import org.apache.spark.deploy.{SparkConfigurator, SparkRpcEndpoint}
import org.apache.spark.{Logging, SparkConf}
import org.apache.tools.ant.types.Commandline

import scala.collection.JavaConversions._
import scala.util.control.NoStackTrace

abstract class DseSparkDaemonRunner(timeSource: TimeSource) extends InternalServiceRunner[SparkRpcEndpoint](timeSource) with Logging {

  private lazy val sharedSecretManager = new SharedSecretManager

  /**
    * This blocks System.exit calls and instead throws an exception
    */
  protected val sentinel = new BiFunction[Permission, Object, java.lang.Boolean]() {
    // Any permission named with the exitVM. prefix, which System.exit checks, raises an exception
    // without a stack trace instead of ending the JVM. Every other permission is allowed by
    // returning true.
    override def apply(perm: Permission, ctx: Object): java.lang.Boolean = {
      if (perm.getName.startsWith("exitVM.")) {
        throw new AccessControlException("Spark daemon failed.") with NoStackTrace
      }
      true
    }
  }

  protected def configure(cmdLineOpts: String): SparkConf = {

    val allCmdLineOpts = s"${DseSparkConfig.getSparkDaemonJavaOpts()} $cmdLineOpts"
    // Reversed so that the last occurrence of a key wins: with "-Da=1 -Da=2", a=2 is set first and
    // a=1 then only logs a warning. Options in cmdLineOpts therefore take precedence over the
    // daemon Java options.
    val args = Commandline.translateCommandline(allCmdLineOpts).reverse

    val sysProps = args collect {
      case PropsRegExp(k, v) => k -> v
    }

    for ((k, v) <- sysProps) {
      val currentProp = sys.props.get(k)
      if (currentProp.isEmpty) {
        sys.props += k -> v
      } else if (currentProp.exists(_ != v)) {
        logWarning(s"Not overriding system property $k")
      }
    }

    // Later set calls replace earlier ones for the same key, so security settings override the
    // encryption options and defaults.
    val conf = new SparkConf(true)
    SparkConfigurator.defaultSparkSettings.foreach { case (k, v) =>
      conf.set(k, v)
    }

    // Use the primary listen address for the UI host
    conf.set("spark.ui.host", Addresses.Client.getPrimaryListenAddress.getHostAddress)
    conf.set("spark.ui.publicHostName", Addresses.Client.getBroadcastAddress.getCanonicalHostName)
    // enable shuffle service
    conf.set("spark.shuffle.service.enabled", "true")

    for ((k, v) <- DseSparkConfig.getSparkEncryptionOptions) {
      conf.set(k, v)
    }
    val securityConf = SparkConfigurator.getSparkSecuritySettings(
      DseSparkConfig.isSparkSecurityEnabled(),
      DseSparkConfig.isSparkSecurityEncryptionEnabled(),
      sharedSecretManager.getOrCreateSharedSecret())
    for ((k, v) <- securityConf) {
      conf.set(k, v)
    }
    conf
  }

  protected def runService(service: SparkRpcEndpoint): Unit = {
    logInfo(s"${threadName()} service is running")
    // Blocks the calling thread until the endpoint terminates.
    service.awaitTermination()
  }

  override protected def shutdownService(service: SparkRpcEndpoint): Unit = {
    logInfo(s"Shutting down ${threadName()} service...")
    service.shutdown()
    logInfo(s"${threadName()} service has been shut down")
  }
}

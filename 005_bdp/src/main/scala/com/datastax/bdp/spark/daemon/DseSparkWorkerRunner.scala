/*
 * Runs a Spark Worker that starts only once a running master address is known. Worker settings
 * live in an atomic reference: they begin as the Spark environment values backed by defaults, and
 * useConfig can merge in new values at any time. waitUntilReady polls under this object's monitor
 * until a master appears or the runner leaves NOT_STARTED. initService then reads the settings
 * once and turns them into the command-line arguments passed to serviceProvider.
 */
package com.datastax.bdp.spark.daemon

import java.net.InetAddress
import java.util.concurrent.atomic.AtomicReference

import com.datastax.bdp.config.DseSparkConfig
import com.datastax.bdp.plugin.SparkPlugin
import com.datastax.bdp.spark.SparkWorkerConfig
import com.datastax.bdp.system.TimeSource
import com.datastax.bdp.util.process.ServiceRunner
import com.datastax.bdp.util.{Addresses, DseJavaSecurityManager}
import org.apache.spark.SparkConf
import org.apache.spark.deploy.SparkRpcEndpoint
import org.apache.spark.internal.Logging

class DseSparkWorkerRunner(
  runningMasterProvider: => Option[InetAddress],
  serviceProvider: (Array[String], SparkConf) => SparkRpcEndpoint,
  timeSource: TimeSource)
  extends DseSparkDaemonRunner(timeSource) with Logging {

  /**
   * Settings found in the environment take priority, and defaults fill in the rest.
   */
  private val config = new AtomicReference[SparkWorkerConfig](
    SparkWorkerConfig.fromDefaultSparkEnvVars.withFallbackTo(SparkWorkerConfig.getDefault))

  override protected def threadName(): String = "SPARK-WORKER"

  /**
   * Fails with an assertion error when no memory value was set by the environment, the defaults or
   * useConfig.
   */
  def memory: Int = {
    val memory = config.get.memory
    assert(memory.isPresent, "SparkWorkerConfig#memory not set")
    memory.get
  }

  def useConfig(config: SparkWorkerConfig): Unit = {
    require(config != null)
    // Merge into the current config atomically, retrying on concurrent updates
    var cur = this.config.get
    // Values set in the new config win and unset ones keep their current value; if another thread
    // swaps the reference in between, the merge is redone on the fresh value.
    while (!this.config.compareAndSet(cur, config.withFallbackTo(cur))) {
      cur = this.config.get
    }
  }

  override protected def waitUntilReady(): Unit =
    this.synchronized {
      super.waitUntilReady()

      while (runningMasterProvider.isEmpty && this.getState == ServiceRunner.State.NOT_STARTED) {
        logInfo("Spark Master not ready...")
        sleep()
      }
    }

  protected def sleep(): Unit = this.synchronized {
    this.wait(DseSparkConfig.getSparkDaemonReadinessAssertionInterval)
  }

  override protected def initService(): SparkRpcEndpoint = {
    logInfo(s"Starting $threadName service")

    // Read once, so memory and cores come from the same merged config even if useConfig runs at
    // the same time.
    val config = this.config.get

    // Calls the by-name provider again; if it now returns no master, the get throws.
    val masterURLArg = Array(SparkPlugin.sparkMasterURL(runningMasterProvider).get)
    val hostArg = Array("--host", DseSparkConfig.getSparkWorkerHost.orElse(Addresses.Internode.getPrimaryListenAddress.getHostAddress))
    val portArg = if (DseSparkConfig.getSparkWorkerPort > 0) List("--port", DseSparkConfig.getSparkWorkerPort.toString) else List.empty
    val webUIPortArg = if (DseSparkConfig.getSparkWorkerWebUIPort > 0) List("--webui-port", DseSparkConfig.getSparkWorkerWebUIPort.toString) else List.empty
    // Memory is passed in megabytes, for example 2048 becomes "2048M"; the get on memory or cores
    // throws if either is unset.
    val memoryArg = Array("--memory", s"${config.memory.get}M")
    val coresArg = Array("--cores", config.cores.get.toString)
    val workerDirArg = Array("--work-dir", DseSparkConfig.getSparkWorkerDir.getAbsolutePath)

    val sparkConf = configure(DseSparkConfig.getSparkWorkerOpts)

    DseJavaSecurityManager.setSentinel(sentinel)
    try {
      serviceProvider(masterURLArg ++ hostArg ++ portArg ++ webUIPortArg ++ memoryArg ++ coresArg ++ workerDirArg, sparkConf)
    } finally {
      DseJavaSecurityManager.removeSentinel()
    }
  }

}

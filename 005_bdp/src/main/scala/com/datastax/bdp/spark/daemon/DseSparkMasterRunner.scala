/*
 * Runs a Spark Master only on the node currently picked as master: the start-up thread first
 * blocks until this node is picked or the runner leaves NOT_STARTED. It then polls the master port
 * on every host in the local datacenter until none answers, so that two masters never serve at
 * once. Once that wait ends, initService builds the command-line arguments and a SparkConf with a
 * custom recovery mode and hands them to the injected serviceProvider. Both waits hold this
 * object's monitor and sleep with a timed wait, so they recheck their conditions at least once per
 * readiness interval.
 */
package com.datastax.bdp.spark.daemon

import java.net.{InetAddress, InetSocketAddress}

import com.datastax.bdp.config.DseSparkConfig
import com.datastax.bdp.system.TimeSource
import com.datastax.bdp.util.process.ServiceRunner
import com.datastax.bdp.util.{Addresses, DseJavaSecurityManager, DseUtil, RetrySetup, ScalaJavaUtil, ServiceAvailabilityTester}
import com.datastax.bdp.util.ScalaJavaUtil.ScalaDurationWrapper
import org.apache.spark.SparkConf
import org.apache.spark.deploy.SparkRpcEndpoint
import org.apache.spark.deploy.master.DseSparkRecoveryModeFactory
import org.apache.spark.internal.Logging

import scala.collection.JavaConverters._
import scala.concurrent.duration.{DurationInt, DurationLong, FiniteDuration}

/**
 * selectedSparkMasterProvider is a by-name parameter, so each isMaster check reads the current
 * selection again instead of a value captured at construction.
 */
class DseSparkMasterRunner(
  selectedSparkMasterProvider: => Option[InetAddress],
  serviceProvider: (Array[String], SparkConf) => SparkRpcEndpoint,
  timeSource: TimeSource)
  extends DseSparkDaemonRunner(timeSource) with Logging {

  /**
   * Read in whole seconds from a system property, defaulting to 5 seconds; a value that is not an
   * integer fails construction.
   */
  private val allowedOverlapTime: FiniteDuration =
    sys.props.get("dse.spark.master.allowed_overlap_seconds").map(s => s.toInt.seconds).getOrElse(5.seconds)

  private val assertionInterval: FiniteDuration = (DseSparkConfig.getSparkDaemonReadinessAssertionInterval: Long).millis

  /**
   * One schedule is taken from this setup per waitUntilReady call; it limits how long the log
   * keeps saying it is waiting before it starts reporting live masters as errors.
   */
  private val retrySetup: RetrySetup = new RetrySetup(timeSource,
    allowedOverlapTime.asJavaDuration,
    assertionInterval.asJavaDuration)

  /**
   * Duplicate hosts collapse in the Set; an empty datacenter list yields no addresses, so the wait
   * for other masters ends at once.
   */
  protected def getPossibleMasterLocations(): Set[InetSocketAddress] = {
    (for (address <- DseUtil.getHostsInTheSameDC().asScala)
      yield new InetSocketAddress(address, DseSparkConfig.getSparkMasterPort)).toSet
  }

  override protected def threadName(): String = "SPARK-MASTER"

  override protected def waitUntilReady(): Unit =
    // Holding the monitor lets the timed wait in sleep release it while this thread is parked.
    this.synchronized {
      super.waitUntilReady()

      // Wait for promotion to master or stop
      while (!isMaster && this.getState == ServiceRunner.State.NOT_STARTED) {
        sleep()
      }

      val port = DseSparkConfig.getSparkMasterPort
      // The schedule starts only after promotion, so time spent waiting to be promoted does not
      // use up the overlap window.
      val schedule = retrySetup.fromNow(this)

      // With a port of 0 or less there is no fixed port to probe, so the check for other masters
      // is skipped.
      if (port > 0) {
        // A def, not a val, so every probe reads the datacenter's hosts again and sees nodes that
        // joined or left.
        def masterAddresses = getPossibleMasterLocations()

        // Wait for other masters to die
        ServiceAvailabilityTester.checkSocketsAndAwaitCondition(
          ScalaJavaUtil.asJavaSupplier[java.util.Collection[InetSocketAddress]](() => masterAddresses.asJavaCollection),
          ScalaJavaUtil.asJavaPredicate[java.util.Collection[InetSocketAddress]](runningServices => runningServices.isEmpty || this.getState != ServiceRunner.State.NOT_STARTED),
          ScalaJavaUtil.asJavaConsumer[java.util.Collection[InetSocketAddress]]{
            // Called while masters are still detected: logs info while the schedule has tries left
            // and an error once they run out, then waits before the next probe.
            runningServices =>
              if (schedule.hasMoreTries) {
                log.info(s"Waiting for the remaining Spark Master services in datacenter ${DseUtil.getDatacenter} to shutdown. " +
                    s"Detected running Spark Master on port $port at: ${runningServices.asScala.mkString(", ")}")
              } else {
                log.error(s"Detected live Spark Master services at ${runningServices.asScala.mkString(", ")} on port $port " +
                    s"in datacenter ${DseUtil.getDatacenter}. " +
                    "They should have been shutdown by this time but they appear running. " +
                    "Please collect thread dumps of DSE process on these nodes and contact DataStax support. " +
                    "To recover from this situation you may need to restart DSE service on the mentioned node(s).")
              }
              schedule.waitForNextTry()
          }
            )

      }
    }

  /**
   * The wait is timed, so the readiness loops wake up and recheck their conditions even if nobody
   * notifies this object.
   */
  protected def sleep(): Unit = this.synchronized {
    this.wait(assertionInterval.toMillis)
  }

  override protected def initService(): SparkRpcEndpoint = {
    logInfo(s"Starting $threadName service...")
    val host = DseSparkConfig.getSparkMasterHost.orElse(Addresses.Internode.getPrimaryListenAddress.getHostAddress)
    val hostArg = Array("--host", host)
    // A port argument is passed only when the configured value is positive.
    val portArg = if (DseSparkConfig.getSparkMasterPort > 0) Array("--port", DseSparkConfig.getSparkMasterPort.toString) else Array.empty
    val webUIPortArg = if (DseSparkConfig.getSparkMasterWebUIPort > 0) Array("--webui-port", DseSparkConfig.getSparkMasterWebUIPort.toString) else Array.empty
    val sparkConf = configure(DseSparkConfig.getSparkMasterOpts)
          .set("spark.deploy.recoveryMode", "CUSTOM")
          .set("spark.deploy.recoveryMode.factory", classOf[DseSparkRecoveryModeFactory].getCanonicalName)

    // The sentinel is set only for the duration of the serviceProvider call; the finally block
    // removes it even if that call throws.
    DseJavaSecurityManager.setSentinel(sentinel)
    try {
      serviceProvider(hostArg ++ portArg ++ webUIPortArg, sparkConf)
    } finally {
      DseJavaSecurityManager.removeSentinel()
    }
  }

  /**
   * Returns false when no master is selected; otherwise it checks whether the selected address is
   * local to this node.
   */
  private def isMaster: Boolean = {
    selectedSparkMasterProvider.exists(Addresses.Internode.isLocalEndpoint)
  }
}

package com.datastax.bdp.spark

import java.util.concurrent.Callable
import java.util.function.Supplier

import com.datastax.bdp.cassandra.auth.{DseAuthenticator, InClusterAuthProvider, InClusterAuthenticator}
import com.datastax.bdp.config.ClientConfigurationFactory
import com.datastax.bdp.server.DseDaemon
import com.datastax.bdp.util.LazyRef
import com.datastax.driver.core.AuthProvider
import com.datastax.spark.connector.cql._
import org.apache.cassandra.auth.IAuthenticator
import org.apache.cassandra.config.DatabaseDescriptor
import org.apache.spark.{Logging, SparkConf}

object DseInClusterAuthConfFactory extends AuthConfFactory with Logging {

  /**
   * InheritableThreadLocal lets threads created after the credentials are set inherit them.
   * LazyRef holds a supplier, so credentials can be produced late instead of when they are set.
   */
  private val credentials = new InheritableThreadLocal[LazyRef[InClusterAuthenticator.Credentials]]

  class DseInClusterAuthConf(credentials: InClusterAuthenticator.Credentials) extends AuthConf {
    logInfo("Creating DseInClusterAuthConf")

    override def authProvider: AuthProvider = {
      // The YAML client configuration is fetched on every authProvider call, not cached.
      val clientConfiguration = ClientConfigurationFactory.getYamlClientConfiguration
      new InClusterAuthProvider(credentials, clientConfiguration)
    }
  }

  override def authConf(conf: SparkConf): AuthConf = {
    if (!DseDaemon.isStartupFinished) {
      throw new IllegalStateException("DseInClusterAuthConfFactory can be used only in DSE process")
    }

    DatabaseDescriptor.getAuthenticator match {
      // This case must stay before the DseAuthenticator case. Otherwise a DseAuthenticator with
      // authentication turned off would still demand credentials.
      case authenticator: IAuthenticator if !authenticator.requireAuthentication() => NoAuthConf
      case authenticator: DseAuthenticator =>
        if (credentials.get() != null) {
          // The LazyRef is resolved here, when the AuthConf is built, using whatever the calling
          // thread holds.
          new DseInClusterAuthConf(credentials.get().get)
        } else {
          throw new IllegalStateException("Missing credentials")
        }
      case authenticator: IAuthenticator =>
        throw new IllegalStateException("In-Cluster digest authentication requires DseAuthenticator")
    }
  }

  /**
    * Sets the Spark credentials required for cassandra authentication.
    *
    * After the credentials are set on the thread, all the Cassandra connections created by this thread
    * will be authenticated and authorized to work with Cassandra data using those credentials.
    *
    * The credentials must be valid or otherwise connection errors will be reported to each
    * Cassandra connection attempt.
    *
    * The credentials set on a thread will be automatically inherited by all the child-threads
    * created by the current thread. This should work fine for all the built-in Spark RDD
    * transformations. However, in case of launching Spark jobs asynchronously, e.g. using
    * ```scala.concurrent.Future {}```, there is no guarantee which credentials will be used by
    * the connector.
    *
    * Also this method should not be used for changing/removing the credentials when there are Spark
    * jobs currently running asynchronously. In such case the resulting behaviour is also undefined,
    * as the previously submitted asynchronous Spark jobs may use one of the old or new credentials.
    *
    * @param credentials a credentials object used to authenticate in cluster
    */
  def setCredentials(credentials: LazyRef[InClusterAuthenticator.Credentials]) {
    require(credentials != null)
    this.credentials.set(credentials)
  }

  /**
    * Sets the Spark credentials required for cassandra authentication.
    *
    * After the credentials are set on the thread, all the Cassandra connections created by this thread
    * will be authenticated and authorized to work with Cassandra data using those credentials.
    *
    * The credentials must be valid or otherwise connection errors will be reported to each
    * Cassandra connection attempt.
    *
    * The credentials set on a thread will be automatically inherited by all the child-threads
    * created by the current thread. This should work fine for all the built-in Spark RDD
    * transformations. However, in case of launching Spark jobs asynchronously, e.g. using
    * ```scala.concurrent.Future {}```, there is no guarantee which credentials will be used by
    * the connector.
    *
    * Also this method should not be used for changing/removing the credentials when there are Spark
    * jobs currently running asynchronously. In such case the resulting behaviour is also undefined,
    * as the previously submitted asynchronous Spark jobs may use one of the old or new credentials.
    *
    * @param credentials a credentials object used to authenticate in cluster
    */
  def setCredentials(credentials: InClusterAuthenticator.Credentials) {
    require(credentials != null)
    // Wraps credentials that are already known in a LazyRef, so both setters store the same type.
    this.credentials.set(LazyRef.of(new Supplier[InClusterAuthenticator.Credentials] {
      override def get(): InClusterAuthenticator.Credentials = credentials
    }))
  }

  /**
    * Removes the credentials associated with the current thread and returns them.
    * After the credentials are removed, authentication-requiring connections created by
    * this thread fail with missing credentials until new ones are set.
    * This has no effect on Spark jobs launched asynchronously for which the credentials
    * were already read.
    */
  def removeCredentials(): LazyRef[InClusterAuthenticator.Credentials] = {
    // Returns null when nothing was set on this thread.
    val creds = credentials.get()
    credentials.remove()
    creds
  }

  /**
    * Sets the credentials for the duration of ``code`` block execution,
    * And restores the previous credentials (if any) after it completes.
    *
    * @see `setCredentials`
    */
  def withCredentialsDo[T](credentials: InClusterAuthenticator.Credentials, code: Callable[T]): T = {
    // Capture the previous value before setCredentials overwrites it.
    val prev = this.credentials.get()
    setCredentials(credentials)
    try {
      code.call()
    }
    finally {
      // Runs even if code throws. With no previous value the slot is removed, because
      // setCredentials rejects null.
      if (prev == null) removeCredentials() else setCredentials(prev)
    }
  }

  def withInClusterAuth(conf: CassandraConnectorConf): CassandraConnectorConf =
    // authConf never reads its SparkConf, so null is passed. This still throws outside a started
    // DSE process or when credentials are missing.
    conf.copy(authConf = authConf(null))

}

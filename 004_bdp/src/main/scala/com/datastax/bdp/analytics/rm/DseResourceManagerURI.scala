package com.datastax.bdp.analytics.rm

import java.net.URI

import com.datastax.bdp.util.GenericMultiAddressURI
import com.typesafe.scalalogging.StrictLogging

/**
  * Helper case class for parsing / managing DseResourceManager URIs in the format dserm://[host]:[port]/workpool.
  *
  * The URI handling code is rather generic, so it only identifies the various URI sections and moves them to where
  * they belong in DSE. The actual meaning is applied outside of this class.
  */
case class DseResourceManagerURI(uri: URI) extends StrictLogging {

  import DseResourceManagerURI._

  private val multiAddressURI = new GenericMultiAddressURI(uri)

  /**
   * URI hosts come first, then the comma-split host param. For example, hosts a,b plus param c
   * give "a,b,c". With no hosts at all, no host key is added.
   */
  private val connectionHost = (
      multiAddressURI.hosts :::
      multiAddressURI.params.get(HostParamName).filter(_.nonEmpty).map(_.split(',').toList).getOrElse(Nil)
    )
    // If hosts got defined as host list and host param - combine them.
    .reduceLeftOption(_ + "," + _)
    .map(x => (HostParamName, x))
    .toMap

  /**
   * A port in the URI wins over the port param. A non-numeric param throws NumberFormatException.
   */
  private val connectionPort =
    (
      multiAddressURI.port orElse
      multiAddressURI.params.get(PortParamName).filter(_.nonEmpty).map(_.toInt)
    )
    .map(x => (PortParamName, x.toString))
    .toMap

  /** Extract Spark Cassandra Connector conf elements **/
  val connectionParams = multiAddressURI.params ++ connectionHost ++ connectionPort

  /**
   * Host and port entries are merged last, so they replace the raw params of the same name.
   */
  def workPool = connectionParams.getOrElse(WorkPoolParamName, DefaultWorkPool)

}

object DseResourceManagerURI extends StrictLogging {

  // dse resource manager client uri scheme
  val DefaultScheme = "dserm://"
  val DefaultURIString = s"$DefaultScheme?"
  val DefaultURI = new URI(DefaultURIString)
  /**
   * Lazy, so the default URI is only parsed on first use.
   */
  lazy val Default = DseResourceManagerURI(DefaultURI)

  val HostParamName = "connection.host"
  val PortParamName = "connection.port"
  val WorkPoolParamName = "workpool"

  val DefaultAppReconnectionTimeout = "5"
  val DefaultWorkPool = "default"
}

package com.datastax.bdp.util

import java.net.{URI, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8

/**
 * A URI whose authority may name several hosts sharing one port, e.g.
 * `scheme://host1,host2:7077/path?key=value&other=value`.
 */
class GenericMultiAddressURI(uri: URI) {

  private val authority = Option(uri.getRawAuthority).getOrElse("")

  private val (hostList, portText) = authority.lastIndexOf(':') match {
    case -1 => (authority, None)
    case i => (authority.substring(0, i), Some(authority.substring(i + 1)))
  }

  val hosts: List[String] = hostList.split(',').map(_.trim).filter(_.nonEmpty).toList

  val port: Option[Int] = portText.filter(_.nonEmpty).map(_.toInt)

  /** Query parameters, decoded; a key without '=' has an empty value. */
  val params: Map[String, String] =
    Option(uri.getRawQuery).getOrElse("").split('&').filter(_.nonEmpty).map { param =>
      param.split("=", 2) match {
        case Array(key, value) => decode(key) -> decode(value)
        case Array(key) => decode(key) -> ""
      }
    }.toMap

  private def decode(s: String) = URLDecoder.decode(s, UTF_8.name())
}

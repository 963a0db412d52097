/*
 * Names a workpool by a plain string; toString gives back just that name.
 */
package com.datastax.bdp.analytics.rm.model

case class WorkpoolId(name: String) {
  override def toString: String = name
}

object WorkpoolId {
  val Default = WorkpoolId("default")
}

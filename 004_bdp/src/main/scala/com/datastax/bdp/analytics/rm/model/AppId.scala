/*
 * Wraps a UUID as an application identifier whose string form is the bare UUID, so parsing and
 * printing round-trip.
 */
package com.datastax.bdp.analytics.rm.model

import java.util.UUID

case class AppId(id: UUID) {
  override def toString: String = id.toString
}

object AppId {
  def apply(s: String): AppId = AppId(UUID.fromString(s))
}

/*
 * Wraps a UUID, which is either generated at random or parsed from text.
 */
package com.datastax.bdp.analytics.rm.model

import java.util.UUID

case class RunnerId(id: UUID)

object RunnerId {

  def apply(): RunnerId = new RunnerId(UUID.randomUUID())

  /**
   * UUID.fromString throws IllegalArgumentException on malformed text.
   */
  def apply(id: String): RunnerId = new RunnerId(UUID.fromString(id))

}

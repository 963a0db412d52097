/*
 * Wraps a non-null UUID as a node identifier.
 */
package com.datastax.bdp.analytics.rm.model

import java.util.UUID

/** Universally unique node identifier. */
case class NodeId (id: UUID) {
  assert(id != null, "Node id should never be null")
}

object NodeId {

  /**
   * UUID.fromString throws on malformed text.
   */
  def apply(id: String): NodeId = {
    NodeId(UUID.fromString(id))
  }

}

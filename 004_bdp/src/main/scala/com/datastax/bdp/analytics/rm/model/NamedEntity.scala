package com.datastax.bdp.analytics.rm.model

/** An object that has a human readable name */
trait NamedEntity {
  def name: String
}

/*
 * Models exactly two stop policies, each with a fixed name string, plus a factory that turns a
 * name back into its policy.
 */
package com.datastax.bdp.analytics.rm.model

sealed trait StopPolicy extends NamedEntity

object StopPolicy {

  case object AutomaticStopPolicy extends StopPolicy {
    override val name: String = "auto"
  }

  case object ManualStopPolicy extends StopPolicy {
    override val name: String = "explicit"
  }

  /**
   * Any name other than "auto" or "explicit" throws a MatchError.
   */
  def apply(name: String): StopPolicy = {
    name match {
      // Matching on each object's name field compares by equality, so "auto" gives
      // AutomaticStopPolicy and the match is case-sensitive.
      case AutomaticStopPolicy.name => AutomaticStopPolicy
      case ManualStopPolicy.name => ManualStopPolicy
    }
  }

}

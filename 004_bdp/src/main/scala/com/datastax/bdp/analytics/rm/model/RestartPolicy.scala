/*
 * Models a closed set of three restart policies, each with a fixed string name, and converts such
 * a name back into its policy object.
 */
package com.datastax.bdp.analytics.rm.model

sealed trait RestartPolicy extends NamedEntity
object RestartPolicy {

  /**
   * Unknown or differently-cased names throw MatchError; matching compares exact strings.
   */
  def apply(name: String): RestartPolicy = name match {
    // A qualified name in a pattern is compared with == rather than bound as a new variable.
    case NeverRestartPolicy.name=>NeverRestartPolicy
    case OnFailureRestartPolicy.name=>OnFailureRestartPolicy
    case AlwaysRestartPolicy.name=>AlwaysRestartPolicy
  }

  /**
   * Renaming these strings changes which inputs apply accepts.
   */
  case object NeverRestartPolicy extends RestartPolicy{override val name = "never"}
  case object OnFailureRestartPolicy extends RestartPolicy{override val name = "on_failure"}
  case object AlwaysRestartPolicy extends RestartPolicy{override val name = "always"}
}

/*
 * Sealed set of planning policy identifiers, whose only member is Fair.
 */
package com.datastax.bdp.analytics.rm.model

sealed trait PlanningPolicyId

object PlanningPolicyId {
  case object Fair extends PlanningPolicyId
}

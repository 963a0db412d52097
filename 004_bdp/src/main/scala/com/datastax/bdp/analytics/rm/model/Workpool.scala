/*
 * Defines a workload pool by id, resource allocation and planning policy, which defaults to Fair
 * unless another is given.
 */
package com.datastax.bdp.analytics.rm.model

/** Workload pool definition / configuration */
case class Workpool(id: WorkpoolId, allocation: AllocationUnit, planningPolicy: PlanningPolicyId = PlanningPolicyId.Fair)

object Workpool {
  /**
   * Takes cores before memory, but AllocationUnit receives memory first; the policy is left at its
   * Fair default.
   */
  def apply(name: String, cores: Cores, memory: Memory): Workpool =
    Workpool(WorkpoolId(name), AllocationUnit(memory, cores))
}

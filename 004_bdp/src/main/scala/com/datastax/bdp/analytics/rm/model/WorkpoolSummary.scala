/*
 * Pairs one workpool and data center with its used and total resources and a set of framework
 * names.
 */
package com.datastax.bdp.analytics.rm.model

case class WorkpoolSummary(workpool: WorkpoolId, dataCenter: DataCenter,
                           usedResources: AllocationUnit, totalResources: AllocationUnit,
                           frameworks: Set[String])

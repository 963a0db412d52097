/*
 * Read-only view of a runner's data center, ids, resources, start time and optional stop time.
 */
package com.datastax.bdp.analytics.rm.model

trait DetachedRunnerState {
  def dataCenter: DataCenter
  def appId: AppId
  def nodeId: NodeId
  def runnerId: RunnerId
  def resources: AllocationUnit
  def startupTimestamp: Long
  def stopTimestamp: Option[Long]
}

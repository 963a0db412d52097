/*
 * Immutable record implementing DetachedRunnerState that also holds the app revision, host
 * address, a free-form state name and an optional stop reason.
 */
package com.datastax.bdp.analytics.rm.model

import java.net.InetAddress

case class DetachedState(dataCenter: DataCenter, appId: AppId, nodeId: NodeId, runnerId: RunnerId,
                         appRevision: AppRevision, hostAddress: InetAddress, resources: AllocationUnit,
                         stateName: String, startupTimestamp: Long, stopTimestamp: Option[Long], stopReason: Option[StopReason])
  extends DetachedRunnerState

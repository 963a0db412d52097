package com.datastax.bdp.analytics.rm.model

/**
  * Application status, holding the state and timing information
  *
  * @param state Application state identifier
  * @param startTimestamp Application start timestamp
  * @param executionTimeMillis Time spent running
  * @param lastUpdatedTimestamp Last timestamp the application state was updated
  * @param endTimestamp Application end timestamp, if known
  */
case class AppStatus(state: ApplicationState, startTimestamp: Long, executionTimeMillis: Long, lastUpdatedTimestamp: Long, endTimestamp: Option[Long] = None) {
  /** Time between start and end (or last update, if not ended) not spent executing, never negative */
  val waitingTimeMillis: Long = Math.max(endTimestamp.getOrElse(lastUpdatedTimestamp) - startTimestamp - executionTimeMillis, 0L)
}

/**
 * Starts Waiting with start and last update both at now and no execution time, so
 * waitingTimeMillis begins at 0 and grows as lastUpdatedTimestamp advances.
 */
object AppStatus {
  /** Builds an application's initial state for an incoming application */
  def incomingApplication(now: Long) = AppStatus(ApplicationState.Waiting, now, 0, now)
}

/*
 * Execution config listing files and archives plus an environment map of variable names to values.
 */
package com.datastax.bdp.analytics.rm.model

trait ExternalProcessConfig extends ExecutionConfig {
  def files: List[String]
  def archives: List[String]
  def env: Map[String, String]
}

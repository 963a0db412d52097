/*
 * Describes an external command as an argument list plus environment variables.
 */
package com.datastax.bdp.analytics.rm.util

trait Command {
  def env: Map[String, String]

  def asList: List[String]
}

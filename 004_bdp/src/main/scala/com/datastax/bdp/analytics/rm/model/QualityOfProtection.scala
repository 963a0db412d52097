/*
 * Sealed set of three quality-of-protection levels: AUTH, INT and CONF.
 */
package com.datastax.bdp.analytics.rm.model

sealed trait QualityOfProtection

object QualityOfProtection {
  case object AUTH extends QualityOfProtection
  case object INT extends QualityOfProtection
  case object CONF extends QualityOfProtection
}

/*
 * Wraps a user name; case-class equality compares names exactly, including case.
 */
package com.datastax.bdp.analytics.rm.model

case class DseUser(val name: String)

/*
 * Holds a single string key, compared by value as a case class.
 */
package com.datastax.bdp.analytics.rm.model

case class SharedSecret(key: String)

/*
 * Wraps a framework name; toString yields only the name, without the case-class wrapper.
 */
package com.datastax.bdp.analytics.rm.model

case class FrameworkId(name: String) {
  override def toString = name
}

package com.datastax.bdp.util

/**
 * What the code reads of the system it runs on, passed implicitly so it can be replaced.
 */
trait SystemContext {
  def props: Map[String, String]
}

object SystemContext {
  /** This JVM's system properties, read at each call. */
  implicit object Default extends SystemContext {
    override def props: Map[String, String] = sys.props.toMap
  }
}

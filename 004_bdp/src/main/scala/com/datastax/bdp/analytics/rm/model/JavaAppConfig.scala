/*
 * Describes a Java process to launch: a required main class, with every other setting defaulting
 * to empty.
 */
package com.datastax.bdp.analytics.rm.model

/** Java process configuration. */
case class JavaAppConfig(
    mainClass: String,
    classpath: List[String] = Nil,
    archives: List[String] = Nil,
    files: List[String] = Nil,
    args: List[String] = Nil,
    env: Map[String, String] = Map.empty,
    javaOpts: List[String] = Nil,
    url: Option[String] = None)
  extends ExternalProcessConfig {

  /**
   * Returns the companion's constant, so every instance reports "java".
   */
  override def name: String = JavaAppConfig.name
}

object JavaAppConfig {
  final val name = "java"
}

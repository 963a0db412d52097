/*
 * Runs MigrateAuthorId's main with the master and the Cassandra host given as system properties,
 * then checks that the session it left active uses them.
 */
package com.zalbetia.spark

import org.apache.spark.sql.SparkSession
import org.junit.Assert._
import org.junit.Test

class MigrateAuthorIdTest {

  @Test
  def startsTheSessionOnTheSettings(): Unit = {
    System.setProperty("spark.master", "local[2]")
    System.setProperty("spark.cassandra.connection.host", "127.0.0.1")
    MigrateAuthorId.main(Array())
    // main is expected to leave its session running; the test stops it in the finally block.
    val session = SparkSession.active
    try {
      assertEquals("local[2]", session.sparkContext.master)
      assertEquals("127.0.0.1", session.conf.get("spark.cassandra.connection.host"))
    } finally session.stop()
  }
}

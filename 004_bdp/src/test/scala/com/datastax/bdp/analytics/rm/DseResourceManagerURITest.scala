/*
 * Checks how a dserm URI becomes connection parameters and a work pool.
 */
package com.datastax.bdp.analytics.rm

import java.net.URI

import org.junit.Assert._
import org.junit.Test

class DseResourceManagerURITest {

  private def params(uri: String) = DseResourceManagerURI(new URI(uri)).connectionParams

  @Test
  def hostsPortWorkpoolAndParams(): Unit = {
    // Authority hosts come first and the query's connection.host is appended, giving
    // host1,host2,host3; the authority port becomes connection.port, and query values are
    // percent-decoded, a%20b to "a b".
    val uri = DseResourceManagerURI(new URI("dserm://host1,host2:7077/?workpool=etl&connection.host=host3&spark.x=a%20b"))
    assertEquals(Map("connection.host" -> "host1,host2,host3", "connection.port" -> "7077", "workpool" -> "etl",
      "spark.x" -> "a b"), uri.connectionParams)
    assertEquals("etl", uri.workPool)
  }

  @Test
  def portAndHostRules(): Unit = {
    // A port in the authority wins over connection.port in the query; without one, the query value
    // is kept.
    assertEquals(Some("1"), params("dserm://h:1/?connection.port=2").get("connection.port"))
    assertEquals(Map("connection.host" -> "h", "connection.port" -> "2"), params("dserm://h/?connection.port=2"))
    assertEquals(Map("connection.host" -> "a,b"), params("dserm://?connection.host=a,b"))
    // Default has no parameters and the work pool "default".
    assertEquals(Map.empty, DseResourceManagerURI.Default.connectionParams)
    assertEquals("default", DseResourceManagerURI.Default.workPool)
    // A non-numeric connection.port fails with NumberFormatException.
    try { params("dserm://?connection.port=x"); fail() } catch { case _: NumberFormatException => }
  }
}

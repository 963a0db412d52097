/*
 * Checks that -D arguments become system properties and are removed from the argument list, and
 * that the SparkConf enrichers return the same conf object.
 */
package com.datastax.bdp.spark

import com.datastax.bdp.spark.DseSparkConfHelper._
import org.apache.spark.SparkConf
import org.junit.Assert._
import org.junit.Test

class DseSparkConfHelperTest {

  @Test
  def systemPropertiesFromArgumentsAndTheConfHandedBack(): Unit = {
    // "-Dtest.a=b=c" splits at the first '=' into test.a and "b=c". "-Dtest.empty=" sets an empty
    // value, and "-Dnovalue" has no '=', so it stays in the arguments.
    assertArrayEquals(Array[AnyRef]("app.jar", "--verbose", "-Dnovalue"),
      setSystemPropertiesFromArgs(Seq("-Dtest.a=b=c", "app.jar", "-Dtest.empty=", "--verbose", "-Dnovalue")).asInstanceOf[Array[AnyRef]])
    assertEquals("b=c", System.getProperty("test.a"))
    assertEquals("", System.getProperty("test.empty"))
    val conf = new SparkConf(false)
    assertSame(conf, conf.forDse)
    assertSame(conf, conf.forDseDaemon)
    assertSame(conf, enrichSparkConf(conf))
  }
}

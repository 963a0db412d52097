// Stand-in of the Spark connector's Java API entry point (see README).
package com.datastax.spark.connector.japi

import com.datastax.spark.connector.CassandraRow
import org.apache.spark.api.java.JavaSparkContext

object CassandraJavaUtil {

  def javaFunctions(sc: JavaSparkContext): SparkContextJavaFunctions = new SparkContextJavaFunctions(sc.sc)

  /**
   * Reads each row into a new JavaBean of the class: a column goes to the setter of the same name,
   * underscores and case aside; columns without a setter are left out.
   */
  def mapRowTo[T](targetClass: Class[T]): CassandraRow => T = row => {
    val bean = targetClass.getConstructor().newInstance()
    for ((name, value) <- row.columnNames.zip(row.columnValues);
         setter <- targetClass.getMethods.find(m => m.getParameterCount == 1 && m.getName.equalsIgnoreCase("set" + name.replace("_", ""))))
      setter.invoke(bean, value)
    bean
  }
}

// Stand-in of the Spark connector's Spark SQL package (see README): the project imports it and calls
// nothing of it yet.
package org.apache.spark.sql

package object cassandra

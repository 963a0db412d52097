// A bare stand-in of the node's Cassandra file system for Hadoop, which the project only names
// in the Spark properties it generates (see README).
package com.datastax.bdp.hadoop.cfs;

public class CassandraFileSystem
{
}

// A bare stand-in of the node's connector connection factory, which the project only names in
// the Spark properties it generates (see README).
package com.datastax.bdp.spark;

public class DseCassandraConnectionFactory
{
}

// A bare stand-in of the node's connector authentication factory for an outside Spark, which
// the project only names in the Spark properties it generates (see README).
package com.datastax.bdp.spark;

public class DseByosAuthConfFactory
{
}

package com.datastax.bdp.cassandra.auth;

import org.apache.hadoop.io.Text;

/**
 * The node's delegation (digest) tokens, as Hadoop tokens.
 */
public class CassandraDelegationTokenIdentifier
{
    public static final Text CASSANDRA_DELEGATION_KIND = new Text("CASSANDRA_DELEGATION_TOKEN");
}

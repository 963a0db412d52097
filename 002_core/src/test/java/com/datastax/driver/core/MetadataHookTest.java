/*
 * Starts a local node on free ports and checks that MetadataHook.newToken turns a key into the
 * token expected from the cluster's partitioner, read through the driver's metadata.
 */
package com.datastax.driver.core;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import node.ClusterNode;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MetadataHookTest
{
    @Test
    public void tokensOfTheClustersPartitioner() throws Exception
    {
        // The node and the driver share this CQL port; JMX and Thrift take their own free ports.
        int port = freePort();
        System.setProperty("node.cqlPort", String.valueOf(port));
        System.setProperty("node.jmxPort", String.valueOf(freePort()));
        System.setProperty("node.thriftPort", String.valueOf(freePort()));
        System.setProperty("node.data", Files.createTempDirectory("node").toString());
        // Resources close in reverse order, so the cluster closes before the node.
        try (ClusterNode node = ClusterNode.start();
             Cluster cluster = Cluster.builder().addContactPoint("127.0.0.1").withPort(port).withCredentials("cassandra", "cassandra").build())
        {
            Metadata metadata = cluster.getMetadata();
            // The Murmur3 token that cassandra-all gives this key.
            assertEquals("1573573083296714675", MetadataHook.newToken(metadata, utf8("key1")).toString());
        }
    }

    /**
     * Binds port 0 for a system-chosen free port and closes it at once for the node to use.
     */
    private static int freePort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    /**
     * Keys reach newToken as the UTF-8 bytes of the string.
     */
    private static ByteBuffer utf8(String key)
    {
        return ByteBuffer.wrap(key.getBytes(StandardCharsets.UTF_8));
    }
}

/*
 * Resolves the node's addresses from cassandra.yaml keys, falling back to the local host when none
 * of the keys has a value.
 */
package com.datastax.bdp.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import com.datastax.bdp.config.YamlClientConfiguration;

/**
 * The node's addresses, from cassandra.yaml.
 */
public class Addresses
{
    private static InetAddress address(String... keys) throws UnknownHostException
    {
        Map<String, Object> yaml = YamlClientConfiguration.load(YamlClientConfiguration.CASSANDRA_YAML);
        for (String key : keys)
            if (yaml.get(key) != null)
                return InetAddress.getByName(yaml.get(key).toString());
        return InetAddress.getLocalHost();
    }

    public static class Internode
    {
        /** broadcast_address, else listen_address. */
        public static InetAddress getBroadcastAddress() throws UnknownHostException
        {
            return address("broadcast_address", "listen_address");
        }
    }

    public static class Client
    {
        /** The address clients connect to, rpc_address. */
        public static InetAddress getPrimaryListenAddress() throws UnknownHostException
        {
            return address("rpc_address");
        }
    }
}

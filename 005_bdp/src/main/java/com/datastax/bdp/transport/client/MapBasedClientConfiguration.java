package com.datastax.bdp.transport.client;

import java.util.Map;

import com.datastax.bdp.config.AbstractPropertyBasedClientConfiguration;

/**
 * A client configuration held in a map, its keys prefixed with the given prefix.
 */
public class MapBasedClientConfiguration extends AbstractPropertyBasedClientConfiguration
{
    private final Map<String, String> properties;
    private final String prefix;

    public MapBasedClientConfiguration(Map<String, String> properties, String prefix)
    {
        this.properties = properties;
        this.prefix = prefix;
    }

    @Override
    protected String get(String key)
    {
        return properties.get(prefix + key);
    }
}

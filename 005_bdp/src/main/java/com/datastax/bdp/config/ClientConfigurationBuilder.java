/*
 * Copies another configuration into a property map through configAsMap, lets the with methods
 * overwrite single entries of that map, and build wraps the map in a map-based configuration. Keys
 * are the property names of AbstractPropertyBasedClientConfiguration, so a built configuration
 * takes the same names as the base.
 */
package com.datastax.bdp.config;

import static com.datastax.bdp.config.AbstractPropertyBasedClientConfiguration.*;

import java.net.InetAddress;
import java.util.Map;

import com.datastax.bdp.transport.client.MapBasedClientConfiguration;

/**
 * A client configuration that starts as a copy of another, with some values replaced.
 */
public class ClientConfigurationBuilder
{
    /**
     * Changed in place by every with call.
     */
    private final Map<String, String> properties;

    public ClientConfigurationBuilder(ClientConfiguration base)
    {
        // The base is read once here; later changes to it do not show in the builder.
        this.properties = configAsMap(base);
    }

    private ClientConfigurationBuilder with(String key, String value)
    {
        properties.put(key, value);
        // Returns the builder itself so calls can be chained.
        return this;
    }

    public ClientConfigurationBuilder withCassandraHost(InetAddress host)
    {
        // Stored as the numeric address, the same form configAsMap writes.
        return with(CASSANDRA_HOST, host.getHostAddress());
    }

    public ClientConfigurationBuilder withNativePort(int port)
    {
        return with(NATIVE_PORT, String.valueOf(port));
    }

    public ClientConfigurationBuilder withSslKeystorePath(String path)
    {
        return with(KEYSTORE_PATH, path);
    }

    public ClientConfigurationBuilder withSslKeystorePassword(String password)
    {
        return with(KEYSTORE_PASSWORD, password);
    }

    public ClientConfigurationBuilder withSslKeystoreType(String type)
    {
        return with(KEYSTORE_TYPE, type);
    }

    public ClientConfigurationBuilder withSslTruststorePath(String path)
    {
        return with(TRUSTSTORE_PATH, path);
    }

    public ClientConfigurationBuilder withSslTruststorePassword(String password)
    {
        return with(TRUSTSTORE_PASSWORD, password);
    }

    public ClientConfigurationBuilder withSslTruststoreType(String type)
    {
        return with(TRUSTSTORE_TYPE, type);
    }

    public ClientConfigurationBuilder withSslProtocol(String protocol)
    {
        return with(SSL_PROTOCOL, protocol);
    }

    public ClientConfigurationBuilder withCipherSuites(String[] cipherSuites)
    {
        // An empty array is stored as an empty string, not as the null that configAsMap writes for
        // no suites.
        return with(CIPHER_SUITES, String.join(",", cipherSuites));
    }

    public ClientConfiguration build()
    {
        return new MapBasedClientConfiguration(properties, "");
    }
}

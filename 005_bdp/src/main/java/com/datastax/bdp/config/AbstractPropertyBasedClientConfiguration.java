/*
 * Implements each ClientConfiguration getter over one abstract string lookup, parsing numbers and
 * booleans and filling in defaults for the host, native port, store types and SSL protocol, so a
 * subclass only supplies get(key). The static configAsMap turns any configuration back into these
 * same property names, and isSafeToExport tells which of those names may leave this machine.
 */
package com.datastax.bdp.config;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

/**
 * A client configuration read from properties named as in the exported configuration (below);
 * a missing property takes its default.
 */
public abstract class AbstractPropertyBasedClientConfiguration implements ClientConfiguration
{
    /**
     * get reads these names and configAsMap writes them, so a name changed here changes both
     * sides.
     */
    public static final String CASSANDRA_HOST = "cassandra.host";
    public static final String NATIVE_PORT = "cassandra.connection.native.port";
    public static final String SSL_ENABLED = "cassandra.ssl.enabled";
    public static final String KEYSTORE_PATH = "cassandra.ssl.keyStore.path";
    public static final String KEYSTORE_PASSWORD = "cassandra.ssl.keyStore.password";
    public static final String KEYSTORE_TYPE = "cassandra.ssl.keyStore.type";
    public static final String TRUSTSTORE_PATH = "cassandra.ssl.trustStore.path";
    public static final String TRUSTSTORE_PASSWORD = "cassandra.ssl.trustStore.password";
    public static final String TRUSTSTORE_TYPE = "cassandra.ssl.trustStore.type";
    public static final String SSL_PROTOCOL = "cassandra.ssl.protocol";
    public static final String CIPHER_SUITES = "cassandra.ssl.cipherSuites";
    public static final String KERBEROS_ENABLED = "cassandra.auth.kerberos.enabled";
    public static final String SASL_PROTOCOL = "dse.sasl.protocol";

    /**
     * Returns the raw value, or null when unset; null is what makes the two-argument get fall back
     * to its default.
     */
    protected abstract String get(String key);

    private String get(String key, String defaultValue)
    {
        String value = get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * The host may be a name or an address; it is resolved on each call, and a failure becomes an
     * IllegalArgumentException.
     */
    public InetAddress getCassandraHost()
    {
        try
        {
            return InetAddress.getByName(get(CASSANDRA_HOST, "127.0.0.1"));
        }
        catch (UnknownHostException e)
        {
            throw new IllegalArgumentException("Unknown Cassandra host: " + get(CASSANDRA_HOST), e);
        }
    }

    public int getNativePort()
    {
        // Unset means 9042; a value that is not a number throws NumberFormatException.
        return Integer.parseInt(get(NATIVE_PORT, "9042"));
    }

    public boolean isSslEnabled()
    {
        // parseBoolean is true only for "true" in any letter case, so unset or any other text
        // means SSL off.
        return Boolean.parseBoolean(get(SSL_ENABLED));
    }

    public String getSslKeystorePath()
    {
        return get(KEYSTORE_PATH);
    }

    public String getSslKeystorePassword()
    {
        return get(KEYSTORE_PASSWORD);
    }

    public String getSslKeystoreType()
    {
        // Without a type, the JVM's default keystore type is used; the truststore falls back the
        // same way.
        return get(KEYSTORE_TYPE, KeyStore.getDefaultType());
    }

    public String getSslTruststorePath()
    {
        return get(TRUSTSTORE_PATH);
    }

    public String getSslTruststorePassword()
    {
        return get(TRUSTSTORE_PASSWORD);
    }

    public String getSslTruststoreType()
    {
        return get(TRUSTSTORE_TYPE, KeyStore.getDefaultType());
    }

    public String getSslProtocol()
    {
        // TLS unless the property is set.
        return get(SSL_PROTOCOL, "TLS");
    }

    public String[] getCipherSuites()
    {
        String suites = get(CIPHER_SUITES);
        // Commas split with no trimming, so "A, B" gives "A" and " B"; unset or empty gives no
        // suites rather than one empty name.
        return suites == null || suites.isEmpty() ? new String[0] : suites.split(",");
    }

    public boolean isKerberosEnabled()
    {
        return Boolean.parseBoolean(get(KERBEROS_ENABLED));
    }

    public DseServicePrincipal getDseServicePrincipal()
    {
        // The principal carries only the service name from this property; unset means no
        // principal.
        String service = get(SASL_PROTOCOL);
        return service == null ? null : new DseServicePrincipal(service);
    }

    /** Any client configuration as these properties; a value that is not set is null. */
    public static Map<String, String> configAsMap(ClientConfiguration config)
    {
        // Entries map to null where the configuration has no value, and the host is written as its
        // numeric address, so a host name is not kept.
        Map<String, String> map = new HashMap<>();
        map.put(CASSANDRA_HOST, config.getCassandraHost().getHostAddress());
        map.put(NATIVE_PORT, String.valueOf(config.getNativePort()));
        map.put(SSL_ENABLED, String.valueOf(config.isSslEnabled()));
        map.put(KEYSTORE_PATH, config.getSslKeystorePath());
        map.put(KEYSTORE_PASSWORD, config.getSslKeystorePassword());
        map.put(KEYSTORE_TYPE, config.getSslKeystoreType());
        map.put(TRUSTSTORE_PATH, config.getSslTruststorePath());
        map.put(TRUSTSTORE_PASSWORD, config.getSslTruststorePassword());
        map.put(TRUSTSTORE_TYPE, config.getSslTruststoreType());
        map.put(SSL_PROTOCOL, config.getSslProtocol());
        // An empty suite list becomes null, and joining with commas is the reverse of the split in
        // getCipherSuites.
        map.put(CIPHER_SUITES, config.getCipherSuites().length == 0 ? null : String.join(",", config.getCipherSuites()));
        map.put(KERBEROS_ENABLED, String.valueOf(config.isKerberosEnabled()));
        // Only the principal's service name is kept.
        map.put(SASL_PROTOCOL, config.getDseServicePrincipal() == null ? null : config.getDseServicePrincipal().service);
        return map;
    }

    /**
     * The key stores are this machine's files and secrets: another environment gets the truststore
     * embedded in the export instead, and sets its own key store.
     */
    public static boolean isSafeToExport(String key)
    {
        // Every key under the keyStore. and trustStore. prefixes is held back, path, password and
        // type alike; any other key may be exported.
        return !key.startsWith("cassandra.ssl.keyStore.") && !key.startsWith("cassandra.ssl.trustStore.");
    }
}

/*
 * Reads the two yaml files under the home folder and flattens the settings a client needs into the
 * property names of AbstractPropertyBasedClientConfiguration, then hands that map to the map-based
 * configuration. A setting missing from the yaml, or a whole missing section, leaves its property
 * out. Both files are read again each time an instance is made.
 */
package com.datastax.bdp.config;

import static com.datastax.bdp.config.AbstractPropertyBasedClientConfiguration.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.datastax.bdp.transport.client.MapBasedClientConfiguration;
import com.datastax.bdp.util.DseUtil;
import org.yaml.snakeyaml.Yaml;

/**
 * The client configuration that the node's own yaml files give: cassandra.yaml (the address, the
 * native port, client_encryption_options) and dse.yaml (authentication_options, kerberos_options),
 * under the home folder.
 */
public class YamlClientConfiguration extends MapBasedClientConfiguration
{
    /**
     * Relative to the home folder; load resolves them through DseUtil.makeAbsolute.
     */
    public static final String CASSANDRA_YAML = "resources/cassandra/conf/cassandra.yaml";
    public static final String DSE_YAML = "resources/dse/conf/dse.yaml";

    public YamlClientConfiguration()
    {
        // The yaml is read during construction, so a missing or unreadable file makes the
        // constructor throw UncheckedIOException.
        super(fromYaml(), "");
    }

    private static Map<String, String> fromYaml()
    {
        Map<String, Object> cassandra = load(CASSANDRA_YAML);
        Map<String, Object> dse = load(DSE_YAML);
        Map<String, Object> encryption = section(cassandra, "client_encryption_options");
        Map<String, Object> authentication = section(dse, "authentication_options");
        Map<String, String> properties = new HashMap<>();
        // The client's host is the node's rpc_address.
        put(properties, CASSANDRA_HOST, cassandra.get("rpc_address"));
        put(properties, NATIVE_PORT, cassandra.get("native_transport_port"));
        put(properties, SSL_ENABLED, encryption.get("enabled"));
        // Store paths from the yaml go through DseUtil.makeAbsolute, as the yaml files' own paths
        // do.
        put(properties, KEYSTORE_PATH, encryption.get("keystore") == null ? null : DseUtil.makeAbsolute(encryption.get("keystore").toString()));
        put(properties, KEYSTORE_PASSWORD, encryption.get("keystore_password"));
        // The single store_type serves both the keystore and the truststore.
        put(properties, KEYSTORE_TYPE, encryption.get("store_type"));
        put(properties, TRUSTSTORE_PATH, encryption.get("truststore") == null ? null : DseUtil.makeAbsolute(encryption.get("truststore").toString()));
        put(properties, TRUSTSTORE_PASSWORD, encryption.get("truststore_password"));
        put(properties, TRUSTSTORE_TYPE, encryption.get("store_type"));
        put(properties, SSL_PROTOCOL, encryption.get("protocol"));
        // cipher_suites counts only as a yaml list, joined with commas into the form
        // getCipherSuites splits.
        if (encryption.get("cipher_suites") instanceof List)
            put(properties, CIPHER_SUITES, String.join(",", (List<String>) encryption.get("cipher_suites")));
        // On only when enabled is a yaml boolean true, so a quoted "true" does not count, and
        // default_scheme is exactly "kerberos"; the property is always written, false when either
        // is missing.
        put(properties, KERBEROS_ENABLED, Boolean.TRUE.equals(authentication.get("enabled"))
                                          && "kerberos".equals(authentication.get("default_scheme")));
        Object principal = section(dse, "kerberos_options").get("service_principal");
        if (principal != null)
            put(properties, SASL_PROTOCOL, principal.toString().split("[/@]")[0]);
        return properties;
    }

    private static void put(Map<String, String> properties, String key, Object value)
    {
        // Null values are skipped so the property stays unset instead of holding the text "null".
        if (value != null)
            properties.put(key, value.toString());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> section(Map<String, Object> yaml, String name)
    {
        Object section = yaml.get(name);
        // A missing section, or one that is not a mapping, reads as empty, so lookups in it give
        // null.
        return section instanceof Map ? (Map<String, Object>) section : Collections.emptyMap();
    }

    public static Map<String, Object> load(String file)
    {
        try (InputStream in = Files.newInputStream(Paths.get(DseUtil.makeAbsolute(file))))
        {
            Map<String, Object> yaml = new Yaml().load(in);
            // An empty file loads as null and is turned into an empty map.
            return yaml == null ? Collections.emptyMap() : yaml;
        }
        catch (IOException e)
        {
            // Read failures surface unchecked, naming the file as given.
            throw new UncheckedIOException("Cannot read the node's configuration " + file, e);
        }
    }
}

/*
 * Gathers node connection properties and an optional truststore, then saves them as a jar holding
 * a node-configuration.properties entry and, when present, a truststore entry; loadFromFile reads
 * the same layout back. Setters merge into one shared map, so a later call overwrites earlier
 * values for the same key. A separate Spark property set is filled from files and credentials, and
 * generateSparkConfig adds the node properties converted by SparkConfigurator plus DSE factory
 * classes before writing it as a plain properties file.
 */
package com.datastax.bdp.tools;

import com.datastax.bdp.config.AbstractPropertyBasedClientConfiguration;
import com.datastax.bdp.config.ClientConfiguration;
import com.datastax.bdp.hadoop.cfs.CassandraFileSystem;
import com.datastax.bdp.spark.DseByosAuthConfFactory;
import com.datastax.bdp.spark.DseCassandraConnectionFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.spark.deploy.SparkConfigurator$;

public class PortableConfigBuilder
{
    public static final String NODE_CONFIGURATION_PROPERTIES = "node-configuration.properties";
    public static final String TRUSTSTORE = "truststore";

    /**
     * Node configuration written to and read from the jar; getProperties hands out this same map,
     * so callers' edits change what is saved.
     */
    private final Map<String, String> properties = new HashMap<>();
    private final Properties sparkProperties = new Properties();
    /**
     * Raw truststore bytes; null means the jar gets no truststore entry.
     */
    private byte[] truststore;

    public PortableConfigBuilder()
    {
        // empty
    }

    public Map<String, String> getProperties()
    {
        return properties;
    }

    /**
     * CREATE_NEW makes the save fail, wrapped in RuntimeException, when the target file already
     * exists, so an earlier export is never overwritten.
     */
    public void saveToFile(String file)
    {
        Path path = Paths.get(file);
        try (OutputStream out = Files.newOutputStream(path, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE))
        {
            writeJarEntries(out);
        }
        catch (IOException e)
        {
            throw new RuntimeException("Could not save configuration", e);
        }
    }

    /**
     * Both entries share one timestamp; closing the JarOutputStream also closes the stream passed
     * in.
     */
    private void writeJarEntries(OutputStream out) throws IOException
    {
        long timestamp = System.currentTimeMillis();
        try (JarOutputStream jar = new JarOutputStream(out))
        {
            JarEntry entry = new JarEntry(NODE_CONFIGURATION_PROPERTIES);
            entry.setTime(timestamp);
            jar.putNextEntry(entry);
            writeProperties(jar);
            jar.closeEntry();
            if (truststore != null)
            {
                entry = new JarEntry(TRUSTSTORE);
                entry.setTime(timestamp);
                jar.putNextEntry(entry);
                jar.write(truststore);
                jar.closeEntry();
            }
        }
    }

    /**
     * Copies the map into a Properties object because only that type offers store, which escapes
     * keys and values in the standard properties format.
     */
    private void writeProperties(OutputStream out) throws IOException
    {
        Properties props = new Properties();
        for (Map.Entry<String, String> entry : properties.entrySet())
        {
            props.setProperty(entry.getKey(), entry.getValue());
        }
        props.store(out, "Exported node configuration properties");
    }

    /**
     * A null file name is a no-op, so callers can pass an optional path straight through.
     */
    public PortableConfigBuilder addSparkPropertiesFromFile(String file)
    {
        if (file != null) {
            try (InputStream in = new FileInputStream(file)) {
                addSparkProperties(in);
            } catch (IOException e) {
                throw new RuntimeException("Could not load properties", e);
            }
        }
        return this;
    }

    /**
     * Merges the jar contents into the current state rather than replacing it, so loaded keys
     * overwrite matching keys already set. The truststore entry is optional and, when absent,
     * leaves the current truststore as it was.
     */
    public PortableConfigBuilder loadFromFile(String file)
    {
        Path path = Paths.get(file);
        try (JarFile jar = new JarFile(path.toFile()))
        {
            JarEntry jarEntry = jar.getJarEntry(NODE_CONFIGURATION_PROPERTIES);
            try (InputStream in = jar.getInputStream(jarEntry))
            {
                Properties props = new Properties();
                props.load(in);
                for (Map.Entry<Object, Object> prop : props.entrySet())
                    properties.put(String.valueOf(prop.getKey()), String.valueOf(prop.getValue()));
            }
            jarEntry = jar.getJarEntry(TRUSTSTORE);
            if (jarEntry != null)
            {
                try (InputStream in = jar.getInputStream(jarEntry))
                {
                    truststore = IOUtils.toByteArray(in);
                }
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException("Could not load configuration", e);
        }
        return this;
    }

    private void addSparkProperties(InputStream in) throws IOException
    {
        Properties props = new Properties();
        props.load(in);
        for (Map.Entry<Object, Object> prop : props.entrySet())
        {
            sparkProperties.put(String.valueOf(prop.getKey()), String.valueOf(prop.getValue()));
        }
    }

    /**
     * Keeps only entries with non-null values whose keys isSafeToExport accepts. The
     * dse.sasl.protocol system property is stored first, so a value for that key in the config
     * map, put afterwards, wins.
     */
    public PortableConfigBuilder addClientConfig(ClientConfiguration config)
    {
        Map<String, String> map = AbstractPropertyBasedClientConfiguration.configAsMap(config);
        Map<String, String> mapWithoutNulls = new HashMap<>(map.size());
        for (Map.Entry<String, String> entry : map.entrySet())
        {
            if (entry.getValue() != null
                    && AbstractPropertyBasedClientConfiguration.isSafeToExport(entry.getKey()))
            {
                mapWithoutNulls.put(entry.getKey(), entry.getValue());
            }
        }
        String protocol = System.getProperty("dse.sasl.protocol");
        if (protocol != null) {
            properties.put("dse.sasl.protocol", protocol);
        }
        properties.putAll(mapWithoutNulls);
        return this;
    }

    /**
     * Each null argument is skipped, leaving any value already stored for that key in place.
     */
    public PortableConfigBuilder addSSLOptions(String keyStorePath,
                               String keyStorePassword,
                               String keyStoreType,
                               String trustStorePath,
                               String trustStorePassword,
                               String trustStoreType)
    {
        if (keyStorePath != null)
            properties.put("cassandra.ssl.keyStore.path", keyStorePath);
        if (keyStorePassword != null)
            properties.put("cassandra.ssl.keyStore.password", keyStorePassword);
        if (keyStoreType != null)
            properties.put("cassandra.ssl.keyStore.type", keyStoreType);
        if (trustStorePath != null)
            properties.put("cassandra.ssl.trustStore.path", trustStorePath);
        if (trustStorePassword != null)
            properties.put("cassandra.ssl.trustStore.password", trustStorePassword);
        if (trustStoreType != null)
            properties.put("cassandra.ssl.trustStore.type", trustStoreType);
        return this;
    }

    public byte[] getTruststore()
    {
        return truststore;
    }

    public void setTruststore(byte[] truststore)
    {
        this.truststore = truststore;
    }

    /**
     * Credentials are added only when both username and password are non-null.
     */
    public PortableConfigBuilder addSparkCredentials(String username, String password)
    {
        if (username != null && password != null)
        {
            sparkProperties.putAll(SparkConfigurator$.MODULE$.getCredentialsSparkConfAsJavaMap(username, password));
        }
        return this;
    }

    public PortableConfigBuilder putAll(Map<String, String> props)
    {
        properties.putAll(props);
        return this;
    }

    /**
     * Points CFS, the Cassandra connection factory and the auth conf factory at DSE classes.
     */
    protected void addDseSparkProperties(Properties props)
    {
        props.put("spark.hadoop.fs.cfs.impl", CassandraFileSystem.class.getName());
        props.put("spark.cassandra.connection.factory", DseCassandraConnectionFactory.class.getName());
        props.put("spark.cassandra.auth.conf.factory", DseByosAuthConfFactory.class.getName());
    }

    /**
     * Order sets precedence: Spark properties added earlier are overwritten by those converted
     * from the node properties, and the three DSE factory settings are applied last and override
     * both. Unlike saveToFile, FileOutputStream replaces an existing file.
     */
    public void generateSparkConfig(String file)
    {
        Map<String, String> props = SparkConfigurator$.MODULE$.getPropsFromHadoopConfigAsJavaMap(properties);
        for (Map.Entry<String, String> entry: props.entrySet())
        {
            sparkProperties.setProperty(entry.getKey(), entry.getValue());
        }
        addDseSparkProperties(sparkProperties);
        try (OutputStream out = new FileOutputStream(file))
        {
            sparkProperties.store(out, "Exported node configuration properties");
        }
        catch (IOException e)
        {
            throw new RuntimeException("Could not save properties", e);
        }
    }

    /**
     * Stores the encoded token among the node properties so it is written into the next saved jar.
     */
    public void addToken(String encodedToken)
    {
        properties.put("cassandra.auth.token", encodedToken);
    }
}

/*
 * Drives DseClientTool's main through ToolTestBase.run against a test node and home folder.
 * Element 0 of each result is the exit status as text, element 1 the printed result and element 2
 * the help or error text. The tests cover help, versions, addresses, SQL schema, tokens,
 * configuration export and import with and without SSL, and Spark property export.
 */
package com.datastax.bdp.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarFile;

import org.junit.Test;

/** The client tool's commands, through DseClientTool's main. */
public class DseClientToolTest extends ToolTestBase
{
    /**
     * Runs the tool with exactly the given arguments.
     */
    private String[] tool(String... args) throws Exception
    {
        return run(DseClientTool.class, "", args);
    }

    /**
     * Prepends the cassandra/cassandra login that the node accepts; the refusal test shows a wrong
     * password fails.
     */
    private String[] secure(String... args) throws Exception
    {
        List<String> command = new ArrayList<>(List.of("-u", "cassandra", "-p", "cassandra"));
        Collections.addAll(command, args);
        return tool(command.toArray(new String[0]));
    }

    @Test
    public void helpForTheToolAndItsGroups() throws Exception
    {
        // With no arguments the general help appears in element 2.
        assertTrue(tool()[2].contains("The most commonly used dse client-tool commands are"));
        assertTrue(tool("spark", "help")[2].contains("master-address"));
        // An unknown subcommand ends with status 1 and lists the group's commands, among them
        // sql-schema.
        String[] unknown = tool("spark", "nope");
        assertEquals("1", unknown[0]);
        assertTrue(unknown[2].contains("sql-schema"));
        // export without a path ends with status 1 and describes the missing file argument.
        String[] missing = tool("configuration", "export");
        assertEquals("1", missing[0]);
        assertTrue(missing[2].contains("File path where the configuration should be stored"));
    }

    @Test
    public void versionsOfThisBuild() throws Exception
    {
        // Each group prints its version followed by a newline.
        assertOut("3.5.10\n", tool("spark", "version"));
        assertOut("3.3.4\n", tool("hadoop", "version"));
    }

    @Test
    public void addressesAndPartitionerFromTheNode() throws Exception
    {
        // --use-server-config reads the node's own configuration, which supplies the Spark master
        // and job tracker addresses.
        assertOut("spark://10.0.0.1:7077\n", secure("--use-server-config", "spark", "master-address"));
        assertOut("127.0.0.1:8012\n", secure("--use-server-config", "hadoop", "job-tracker-address"));
        // --port targets the native port directly, and the partitioner is printed by class name.
        assertOut("org.apache.cassandra.dht.Murmur3Partitioner\n", secure("--port", String.valueOf(port), "cassandra", "partitioner"));
    }

    @Test
    public void refusedCredentialsAndNoNode() throws Exception
    {
        String[] refused = tool("-u", "cassandra", "-p", "wrong", "--use-server-config", "cassandra", "partitioner");
        assertEquals("1", refused[0]);
        // The message is checked as a prefix, so the rest of the error text may vary.
        assertTrue(refused[2], refused[2].startsWith("Operation failed: Authentication failed"));
        // Nothing listens on port 1, so the tool reports the node as not responding.
        String[] noNode = secure("--port", "1", "cassandra", "partitioner");
        assertEquals("1", noNode[0]);
        assertTrue(noNode[2], noNode[2].startsWith("Operation failed: DSE node is not responding"));
    }

    @Test
    public void sqlSchemaOfTheSelectedTables() throws Exception
    {
        // The -decimal value 10,2 appears as the decimal type's parameters.
        String items = "CREATE TABLE items (id int, price decimal(10,2), tags map<string,array<int>>) " +
                       "USING org.apache.spark.sql.cassandra OPTIONS (keyspace \"shop\", table \"items\");";
        String header = "CREATE DATABASE IF NOT EXISTS shop;\nUSE shop;\n";
        // -keyspace and -table restrict the script to one table, and the tool ends its output with
        // a newline.
        assertOut(header + items + "\n", secure("--use-server-config", "spark", "sql-schema", "-keyspace", "shop", "-table", "items", "-decimal", "10,2"));
        // -all covers every non-system keyspace; here shop holds items and notes, and without
        // -decimal price stays plain decimal.
        String all = secure("--use-server-config", "hadoop", "sql-schema", "-all")[1];
        assertEquals(all, header + items.replace("(10,2)", "") + "\nCREATE TABLE notes (id int, note string) " +
                          "USING org.apache.spark.sql.cassandra OPTIONS (keyspace \"shop\", table \"notes\");\n", all);
        // Excluding both tables leaves only the database header.
        assertOut(header, secure("--use-server-config", "spark", "sql-schema", "-keyspace", "shop", "-exclude", "items,notes"));
    }

    @Test
    public void digestTokensOnlyWithKerberos() throws Exception
    {
        // Before the yaml is rewritten, generate-token prints nothing and succeeds.
        assertOut("", secure("--use-server-config", "cassandra", "generate-token"));
        yaml(false, true, "");
        // With the configuration from yaml(false, true, ""), a token is printed.
        String token = secure("--use-server-config", "cassandra", "generate-token")[1].trim();
        // The token is URL-safe text of at least 40 characters.
        assertTrue(token, token.matches("[A-Za-z0-9_-]{40,}"));
        // The first cancel succeeds and prints nothing.
        assertOut("", secure("--use-server-config", "cassandra", "cancel-token", token));
        // Cancelling the same token a second time ends with status 2.
        assertEquals("2", secure("--use-server-config", "cassandra", "cancel-token", token)[0]);
    }

    @Test
    public void exportThenImportGivesTheClientConfiguration() throws Exception
    {
        Path jar = home.resolve("node.jar");
        assertOut("", tool("--use-server-config", "configuration", "export", jar.toString()));
        // A second export to the existing jar ends with status 2.
        assertEquals("2", tool("--use-server-config", "configuration", "export", jar.toString())[0]);
        Properties exported = new Properties();
        try (JarFile file = new JarFile(jar.toFile()))
        {
            exported.load(file.getInputStream(file.getJarEntry(PortableConfigBuilder.NODE_CONFIGURATION_PROPERTIES)));
            // Without SSL no truststore is embedded in the jar.
            assertEquals(null, file.getJarEntry(PortableConfigBuilder.TRUSTSTORE));
        }
        // The exported properties carry the native port the test node listens on.
        assertEquals(String.valueOf(port), exported.getProperty("cassandra.connection.native.port"));

        // Without --use-server-config the commands read what was imported.
        Files.delete(home.resolve("resources/cassandra/conf/cassandra.yaml"));
        // Import writes the client configuration and a cqlshrc at the given path.
        assertOut("", tool("configuration", "import", jar.toString(), "--cqlshrc", home.resolve("c/cqlshrc").toString()));
        // The cassandra and spark commands now succeed from the imported configuration alone.
        assertOut("org.apache.cassandra.dht.Murmur3Partitioner\n", secure("cassandra", "partitioner"));
        assertOut("spark://10.0.0.1:7077\n", secure("spark", "master-address"));
        // Without SSL the cqlshrc holds only the connection section with host and port.
        assertEquals("[connection]\nhostname = 127.0.0.1\nport = " + port + "\n", Files.readString(home.resolve("c/cqlshrc")));
    }

    @Test
    public void sslExportEmbedsTheTruststoreAndImportWritesItOut() throws Exception
    {
        Path keystore = home.resolve("resources/dse/conf/.keystore");
        Files.createDirectories(keystore.getParent());
        // keytool runs as a child process and must exit with 0; it creates a JKS key store holding
        // one RSA key pair under password secret.
        assertEquals(0, new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
            "-alias", "node", "-keyalg", "RSA", "-dname", "CN=node", "-keystore", keystore.toString(), "-storetype", "JKS",
            "-storepass", "secret", "-keypass", "secret").inheritIO().start().waitFor());
        // Turns on SSL in the yaml and points it at the new key store.
        yaml(true, true, "    keystore: resources/dse/conf/.keystore\n    keystore_password: secret\n    store_type: JKS\n");
        Path jar = home.resolve("node.jar");
        assertOut("", tool("--use-server-config", "configuration", "export", jar.toString()));
        try (JarFile file = new JarFile(jar.toFile()))
        {
            // With SSL the export embeds a truststore.
            assertTrue(file.getJarEntry(PortableConfigBuilder.TRUSTSTORE) != null);
            Properties exported = new Properties();
            exported.load(file.getInputStream(file.getJarEntry(PortableConfigBuilder.NODE_CONFIGURATION_PROPERTIES)));
            // No exported key contains "Store.", so key store and truststore settings stay out of
            // the properties.
            assertFalse(exported.stringPropertyNames().stream().anyMatch(k -> k.contains("Store.")));
        }

        Path cqlshrc = home.resolve("c/cqlshrc");
        // Import sets a truststore password and gives the user's key store, from which the user's
        // key and certificate are taken.
        assertOut("", tool("configuration", "import", jar.toString(), "--cqlshrc", cqlshrc.toString(), "--set-truststore-password", "trust",
                           "--set-keystore-path", keystore.toString(), "--set-keystore-password", "secret", "--set-keystore-type", "JKS"));
        // The PEM files are written beside the cqlshrc.
        String written = cqlshrc.getParent().toString();
        String text = Files.readString(cqlshrc);
        // Expects the Kerberos SSL transport factory, service dse, and an ssl section whose node
        // certificate and user key and certificate PEM names each carry a number.
        assertTrue(text, text.matches("(?s)\\[connection\\].*factory = cqlshlib.kerberos_ssl.kerberos_ssl_transport_factory\n" +
            "\\[kerberos\\]\nservice = dse\n\\[ssl\\]\nvalidate = true\ncertfile = " + written + "/dse-node\\.\\d+\\.cer\\.pem\n" +
            "userkey = " + written + "/user\\.\\d+\\.key\\.pem\nusercert = " + written + "/user\\.\\d+\\.cer\\.pem\n"));
        // The embedded truststore is written out under the home folder's conf directory.
        assertTrue(Files.exists(home.resolve("resources/dse/conf/.truststore")));

        // With the truststore given at import the embedded one is not written out.
        Files.delete(home.resolve("resources/dse/conf/.truststore"));
        assertOut("", tool("configuration", "import", jar.toString(), "--cqlshrc", home.resolve("d/cqlshrc").toString(),
                           "--set-truststore-path", keystore.toString(), "--set-truststore-password", "secret"));
        // The file deleted above stays absent.
        assertFalse(Files.exists(home.resolve("resources/dse/conf/.truststore")));
    }

    @Test
    public void byosExportWritesSparkProperties() throws Exception
    {
        // Same yaml setup under which the token test could generate tokens.
        yaml(false, true, "");
        // A defaults file whose Spark property must survive into the export.
        Path defaults = Files.writeString(home.resolve("defaults.properties"), "spark.executor.memory=2g\n");
        Path file = home.resolve("byos.properties");
        // byos-export writes Spark properties with the credentials, a fresh token and the given
        // truststore path.
        assertOut("", secure("--use-server-config", "configuration", "byos-export", file.toString(), "--default-properties", defaults.toString(),
                             "--export-credentials", "--generate-token", "--set-truststore-path", "/t.jks"));
        Properties spark = new Properties();
        spark.load(new FileInputStream(file.toFile()));
        // Values from the defaults file are carried over.
        assertEquals("2g", spark.getProperty("spark.executor.memory"));
        assertEquals("cassandra", spark.getProperty("spark.cassandra.auth.username"));
        // The native port becomes the Spark Cassandra connection port.
        assertEquals(String.valueOf(port), spark.getProperty("spark.cassandra.connection.port"));
        assertEquals("/t.jks", spark.getProperty("spark.cassandra.connection.ssl.trustStore.path"));
        // The generated token is stored as a Hadoop property for Spark.
        assertTrue(spark.getProperty("spark.hadoop.cassandra.auth.token").length() > 40);
        // The auth conf factory is set so that Spark uses the exported credentials.
        assertEquals("com.datastax.bdp.spark.DseByosAuthConfFactory", spark.getProperty("spark.cassandra.auth.conf.factory"));
    }
}

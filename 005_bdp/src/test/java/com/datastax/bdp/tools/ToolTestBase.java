/*
 * Starts one node for each test class on three free ports (CQL, JMX and thrift), with a schema of
 * two tables, and passes these settings as system properties before ClusterNode.start(). Before
 * each test, makeHome writes a fresh home folder with cassandra.yaml and dse.yaml, and a test may
 * call yaml again to switch SSL, Kerberos or encryption options. run starts the tool's main class
 * in a new JVM with this JVM's classpath and -Ddse.home pointing at that folder. It feeds the tool
 * its input and gives back the exit code, standard output and standard error, which assertOut and
 * subclass helpers check.
 */
package com.datastax.bdp.tools;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import node.ClusterNode;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Starts the node stand-in for the tools' tests, which run a tool as its own process, as its main
 * joins it; each test has a home folder of its own with the node's yaml files.
 */
public abstract class ToolTestBase
{
    protected static ClusterNode node;
    protected static int port;
    protected static int jmxPort;
    protected static int thriftPort;
    protected Path home;

    private static int freePort() throws Exception
    {
        // Port 0 makes the system choose a free port; the socket is closed on return so that the
        // node can bind that port.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    @BeforeClass
    public static void startNode() throws Exception
    {
        port = freePort();
        jmxPort = freePort();
        thriftPort = freePort();
        Path schema = Files.writeString(Files.createTempFile("schema", ".cql"),
            "CREATE KEYSPACE shop WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1};\n" +
            "CREATE TABLE shop.items (id int PRIMARY KEY, price decimal, tags map<text, frozen<list<int>>>);\n" +
            "CREATE TABLE shop.notes (id int PRIMARY KEY, note text);");
        // The node gets its ports, data folder, schema file and Spark master through these
        // properties, so they are all set before ClusterNode.start() is called.
        System.setProperty("node.cqlPort", String.valueOf(port));
        System.setProperty("node.jmxPort", String.valueOf(jmxPort));
        System.setProperty("node.thriftPort", String.valueOf(thriftPort));
        System.setProperty("node.data", Files.createTempDirectory("node").toString());
        System.setProperty("node.cqlFiles", schema.toString());
        System.setProperty("node.sparkMaster", "spark://10.0.0.1:7077");
        node = ClusterNode.start();
    }

    @AfterClass
    public static void stopNode() throws Exception
    {
        node.close();
    }

    @Before
    public void makeHome() throws Exception
    {
        home = Files.createTempDirectory("home");
        yaml(false, false, "");
    }

    protected void yaml(boolean ssl, boolean kerberos, String encryption) throws Exception
    {
        Files.createDirectories(home.resolve("resources/cassandra/conf"));
        Files.createDirectories(home.resolve("resources/dse/conf"));
        // The encryption text is appended straight after "enabled:", so it must be lines indented
        // by four spaces to stay inside client_encryption_options.
        Files.writeString(home.resolve("resources/cassandra/conf/cassandra.yaml"), "rpc_address: 127.0.0.1\nnative_transport_port: " + port +
            "\nclient_encryption_options:\n    enabled: " + ssl + "\n" + encryption);
        // The kerberos flag sets authentication_options.enabled; the scheme and service principal
        // are always written.
        Files.writeString(home.resolve("resources/dse/conf/dse.yaml"), "authentication_options:\n    enabled: " + kerberos +
            "\n    default_scheme: kerberos\nkerberos_options:\n    service_principal: dse/_HOST@EXAMPLE.COM\n");
    }

    /** The exit code, then standard output, then standard error. */
    protected String[] run(Class<?> main, String input, String... args) throws Exception
    {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "-Ddse.home=" + home, main.getName()));
        Collections.addAll(command, args);
        // Standard error goes to a file in the home folder, so reading standard output to its end
        // cannot stall on a full error pipe; the file is read only after waitFor.
        Process process = new ProcessBuilder(command).redirectError(home.resolve("err").toFile()).start();
        process.getOutputStream().write(input.getBytes());
        // Closing standard input after the input lets a tool that reads answers, such as "n\n",
        // see end of input after them.
        process.getOutputStream().close();
        // readAllBytes returns only when the process closes its standard output, and waitFor then
        // gives its exit code.
        String out = new String(process.getInputStream().readAllBytes());
        return new String[]{ String.valueOf(process.waitFor()), out, Files.readString(home.resolve("err")) };
    }

    protected static void assertOut(String expected, String[] result)
    {
        // Success means exit code 0, and standard error is shown if it is not.
        org.junit.Assert.assertEquals(result[2], "0", result[0]);
        org.junit.Assert.assertEquals(expected, result[1]);
    }
}

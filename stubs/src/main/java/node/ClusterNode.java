// A plain stand-in of the cluster node, the database node that also runs Spark and Hadoop services;
// the node is a host program and is not rebuilt (see README). Its store is an H2 database served over
// TCP on the CQL port, reached through the Java driver stand-in: keyspaces are H2 schemas, and rows
// persist in the data folder between runs. Settings are system properties named node.<setting>.
package node;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;
import org.h2.tools.Server;

public class ClusterNode implements AutoCloseable
{
    private final Server store;
    private NodeServices services;

    private ClusterNode(Server store)
    {
        this.store = store;
    }

    public static String setting(String name, String defaultValue)
    {
        return System.getProperty("node." + name, defaultValue);
    }

    /**
     * Starts the store, records the node's facts in system.local, registers the RPC objects (Rpc),
     * runs the CQL files named in cqlFiles, and starts JMX and thrift (NodeServices).
     */
    public static ClusterNode start() throws Exception
    {
        String host = setting("host", "127.0.0.1");
        String port = setting("cqlPort", "9042");
        String data = Paths.get(setting("data", "node-data")).toAbsolutePath().toString();
        String user = setting("user", "cassandra");
        String password = setting("password", "cassandra");
        System.setProperty("h2.bindAddress", host);
        // The first start creates the store, with the node's user as its owner.
        DriverManager.getConnection("jdbc:h2:" + data + "/node;DATABASE_TO_LOWER=TRUE", user, password).close();
        ClusterNode node = new ClusterNode(Server.createTcpServer("-tcpPort", port, "-baseDir", data).start());
        try (Cluster cluster = Cluster.builder().addContactPoint(host).withPort(Integer.parseInt(port)).withCredentials(user, password).build())
        {
            Session session = cluster.connect();
            session.execute("CREATE KEYSPACE IF NOT EXISTS system WITH replication = {'class': 'LocalStrategy'}");
            session.execute("CREATE TABLE IF NOT EXISTS system.local (key text PRIMARY KEY, data_center text, partitioner text)");
            session.execute("INSERT INTO system.local (key, data_center, partitioner) VALUES ('local', ?, ?)",
                            setting("datacenter", "dc1"), setting("partitioner", "org.apache.cassandra.dht.Murmur3Partitioner"));
            session.execute("CREATE TABLE IF NOT EXISTS system.delegation_tokens (id blob PRIMARY KEY, owner text, password blob)");
            for (String method : new String[]{ "getSparkMasterAddress", "getHadoopJobTrackerAddress", "generateDelegationToken", "cancelDelegationToken" })
                session.execute("CREATE ALIAS IF NOT EXISTS DseClientTool_" + method + " FOR 'node.Rpc." + method + "'");
            for (String file : setting("cqlFiles", "").split(","))
                if (!file.isBlank())
                    for (String statement : statements(new String(Files.readAllBytes(Paths.get(file.trim())), StandardCharsets.UTF_8)))
                        session.execute(statement);
            node.services = new NodeServices(host, "jdbc:h2:tcp://" + host + ":" + port + "/node;DATABASE_TO_LOWER=TRUE", user, password);
        }
        catch (Exception e)
        {
            node.close();
            throw e;
        }
        return node;
    }

    /** The statements of a CQL file: split at semicolons outside quotes, comment lines left out. */
    static List<String> statements(String cql)
    {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        for (String line : cql.split("\n"))
        {
            if (quote == 0 && (line.trim().startsWith("--") || line.trim().startsWith("//")))
                continue;
            for (char c : (line + "\n").toCharArray())
            {
                if (quote != 0)
                    quote = c == quote ? 0 : quote;
                else if (c == '\'' || c == '"')
                    quote = c;
                else if (c == ';')
                {
                    statements.add(current.toString());
                    current.setLength(0);
                    continue;
                }
                current.append(c);
            }
        }
        statements.add(current.toString());
        statements.removeIf(String::isBlank);
        return statements;
    }

    /** What the node's MXBeans were asked to do, in order. */
    public static List<String> events()
    {
        return NodeServices.events;
    }

    @Override
    public void close() throws Exception
    {
        if (services != null)
            services.close();
        store.stop();
    }

    public static void main(String[] args) throws Exception
    {
        ClusterNode node = start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try
            {
                node.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }));
        System.out.println("Node stand-in: store on " + setting("host", "127.0.0.1") + ":" + setting("cqlPort", "9042"));
        Thread.currentThread().join();
    }
}

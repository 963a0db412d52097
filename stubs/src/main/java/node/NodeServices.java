// Part of the node stand-in (see README): its JMX server with plain stand-ins of the node's MXBeans,
// named com.datastax.bdp:type=<type>,name=<name>, and its thrift delegation-token service, which
// keeps the tokens in the store beside the ones that Rpc gives. What the MXBeans are asked to do is
// recorded in events and printed.
package node;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import com.datastax.bdp.hadoop.mapred.JobTrackerManagerMXBean;
import com.datastax.bdp.plugin.HadoopTrackerPluginMXBean;
import com.datastax.bdp.plugin.SparkPluginMXBean;
import com.datastax.bdp.server.DseDaemonMXBean;
import org.apache.cassandra.thrift.Dse;
import org.apache.cassandra.thrift.dtidentifier;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TSimpleServer;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TServerSocket;

/**
 * Serves JMX and thrift with fixed behaviour: checkCfs and repairCfs return canned "no problems"
 * replies, and the Spark recovery and worker calls only add a line to events and print it, where a
 * running node acts on its file system and Spark services.
 */
class NodeServices
{
    static final List<String> events = new CopyOnWriteArrayList<>();

    private final Registry registry;
    private final JMXConnectorServer jmx;
    private final TServer thrift;
    private final List<ObjectName> names = new CopyOnWriteArrayList<>();

    NodeServices(String host, String storeUrl, String user, String password) throws Exception
    {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        register(server, "core", "JobTrackerManager", (JobTrackerManagerMXBean) () -> Map.of(jobTracker(), ClusterNode.setting("datacenter", "dc1")));
        register(server, "analytics", "HadoopTrackerPlugin", (HadoopTrackerPluginMXBean) () -> jobTracker().isEmpty() ? null : jobTracker());
        register(server, "core", "DseDaemon", new DseDaemonMXBean()
        {
            public String checkCfs(String path)
            {
                record("CFS checked: " + path);
                return "CFS path " + path + ": no problems found.";
            }

            public String repairCfs()
            {
                record("CFS repaired");
                return "CFS repaired: no orphan blocks found.";
            }
        });
        register(server, "analytics", "SparkPlugin", new SparkPluginMXBean()
        {
            public String getMasterAddress()
            {
                return Rpc.getSparkMasterAddress();
            }

            public void clearRecoveryData(String dataCenter)
            {
                record("Spark Master recovery data removed for " + dataCenter);
            }

            // dropExisting is ignored here, so the same event is recorded whether or not the
            // caller asks to drop the table.
            public void createSparkMasterRecoverySchema(boolean dropExisting)
            {
                record("Spark Master recovery table recreated");
            }

            public void restartWorker()
            {
                record("Spark Worker restarted");
            }
        });
        int jmxPort = Integer.parseInt(ClusterNode.setting("jmxPort", "7199"));
        System.setProperty("java.rmi.server.hostname", host);
        registry = LocateRegistry.createRegistry(jmxPort);
        jmx = JMXConnectorServerFactory.newJMXConnectorServer(
            new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + jmxPort + "/jmxrmi"), null, server);
        jmx.start();

        TServerSocket socket = new TServerSocket(new InetSocketAddress(InetAddress.getByName(host), Integer.parseInt(ClusterNode.setting("thriftPort", "9160"))));
        thrift = new TSimpleServer(new TServer.Args(socket).transportFactory(new TFramedTransport.Factory()).processor(new Dse.Processor(new Dse.Iface()
        {
            // renewer is ignored: the stored row keeps only the owner beside the identifier and
            // password.
            public dtidentifier get_delegation_token(String owner, String renewer) throws TException
            {
                try (Connection connection = DriverManager.getConnection(storeUrl, user, password))
                {
                    byte[][] token = Rpc.newToken(connection, owner);
                    return new dtidentifier(token[0], token[1]);
                }
                catch (Exception e)
                {
                    throw new TException(e.getMessage(), e);
                }
            }

            public void cancel_delegation_token(ByteBuffer identifier) throws TException
            {
                try (Connection connection = DriverManager.getConnection(storeUrl, user, password))
                {
                    Rpc.cancelDelegationToken(connection, TBaseHelper.byteBufferToByteArray(identifier));
                }
                catch (Exception e)
                {
                    throw new TException(e.getMessage(), e);
                }
            }
        })));
        Thread serving = new Thread(thrift::serve, "thrift");
        serving.setDaemon(true);
        serving.start();
    }

    private static String jobTracker()
    {
        return Rpc.getHadoopJobTrackerAddress();
    }

    private static void record(String event)
    {
        events.add(event);
        System.out.println(event);
    }

    private void register(MBeanServer server, String type, String name, Object mbean) throws Exception
    {
        ObjectName objectName = new ObjectName("com.datastax.bdp:type=" + type + ",name=" + name);
        server.registerMBean(mbean, objectName);
        names.add(objectName);
    }

    void close() throws Exception
    {
        thrift.stop();
        jmx.stop();
        UnicastRemoteObject.unexportObject(registry, true);
        for (ObjectName name : names)
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
    }
}

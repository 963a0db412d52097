/*
 * Groups the Hadoop-related dse tool plugins, where each nested plugin gives a command name and
 * help text and does its work in executeJMX. makeProxies builds JMX proxies for the job tracker
 * interfaces, which Get and ListNodes later fetch from the pool by interface; Check and Repair
 * fetch a DseDaemonMXBean proxy instead. The movejt, setjt, setrjt and autojt commands ignore
 * their arguments and only print a notice. Delegation tokens are fetched or cancelled over a
 * Thrift connection whose host and port come from a fresh CassandraJobConf, and both paths skip
 * the network call unless Kerberos is enabled.
 */
package com.datastax.bdp.tools;

import com.datastax.bdp.cassandra.auth.CassandraDelegationTokenIdentifier;
import com.datastax.bdp.config.DseConfig;
import com.datastax.bdp.hadoop.mapred.CassandraJobConf;
import com.datastax.bdp.hadoop.mapred.JobTrackerManagerMXBean;
import com.datastax.bdp.jmx.JMX;
import com.datastax.bdp.plugin.HadoopTrackerPluginMXBean;
import com.datastax.bdp.server.DseDaemonMXBean;
import com.datastax.bdp.util.Addresses;
import com.google.common.base.Optional;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;

import javax.management.MalformedObjectNameException;

import org.apache.cassandra.hadoop.ConfigHelper;
import org.apache.cassandra.thrift.Dse;
import org.apache.cassandra.thrift.ITransportFactory;
import org.apache.cassandra.thrift.dtidentifier;
import org.apache.cassandra.tools.NodeProbe;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.security.token.TokenIdentifier;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransport;

public class HadoopDseToolCommands implements ProxySource
{
    /**
     * Creates the two proxies on the supplied pool: the job tracker manager under the core JMX
     * type and the tracker plugin under the analytics type; a bad object name surfaces as
     * MalformedObjectNameException.
     */
    @Override
    public void makeProxies(NodeJmxProxyPool probe)
        throws MalformedObjectNameException
    {
        probe.makeProxy(JMX.Type.CORE, "JobTrackerManager", JobTrackerManagerMXBean.class);
        probe.makeProxy(JMX.Type.ANALYTICS, "HadoopTrackerPlugin", HadoopTrackerPluginMXBean.class);
    }

    /**
     * Cancels a token given its raw identifier bytes; with Kerberos disabled it returns at once
     * without opening any connection, so the caller sees no error and nothing is cancelled.
     */
    public static void cancelToken(byte [] tokenIdentifier) throws Exception
    {
        // only Kerberos authentication uses delegation tokens at the moment
        if (!DseConfig.isKerberosEnabled()) {
            return;
        }
        CassandraJobConf jobConf = new CassandraJobConf();
        ITransportFactory tfactory = ConfigHelper.getClientTransportFactory(jobConf);
        // Kept outside the try so the finally block can close whatever transport was opened,
        // including when the Thrift call throws.
        TTransport transport = null;
        try
        {
            transport = tfactory.openTransport(getAddress(jobConf), getPort(jobConf));
            Dse.Client client = new Dse.Client(new TBinaryProtocol(transport));
            client.cancel_delegation_token(ByteBuffer.wrap(tokenIdentifier));
        }
        finally
        {
            if (transport != null)
                transport.close();
        }
    }

    /**
     * Reads the Thrift RPC port, defaulting to 9160; a non-numeric configured value makes
     * Integer.valueOf throw NumberFormatException.
     */
    private static int getPort(Configuration conf)
    {
        return Integer.valueOf(conf.get("cassandra.connection.rpc.port", "9160"));
    }

    private static String getAddress(Configuration conf) throws UnknownHostException {
        String fromConfig = conf.get("cassandra.host", Addresses.Internode.getBroadcastAddress().getHostName());
        if (fromConfig != null) {
            return fromConfig;
        }
        InetAddress rpcAddr = Addresses.Client.getPrimaryListenAddress();
        if (rpcAddr.isAnyLocalAddress())
        {
            rpcAddr = InetAddress.getLocalHost();
        }

        return rpcAddr.getHostName();
    }

    /**
     * Help text shared by every JobTracker placement command below.
     */
    public static final String setJtCommandHelp = "Does nothing (DSE now handles JobTracker election automatically).  Will be removed soon.";
    /**
     * Printed by movejt, setjt, setrjt and autojt in place of any action.
     */
    public static final String noMoreJtCommands = "All commands related to manually specifiying the jobtracker have been removed in DSE 5.0.  DSE will now handle electing a job tracker automatically.  If you need to locate the JT for a third party program, use the shell command 'dse client-tool', e.g. 'dse client-tool hadoop job-tracker-address'.";

    public static class Move extends DseTool.Plugin
    {
        public String getName()
        {
            return "movejt";
        }

        public String getHelp()
        {
            return setJtCommandHelp;
        }

        /**
         * Prints the notice and returns normally, so the command exits as a success.
         */
        public void executeJMX(NodeProbe probe, NodeJmxProxyPool dnp, String[] args) throws Exception
        {
            System.out.println(noMoreJtCommands);
        }
    }

    /** Manually set the jobtracker */
    public static class SetJT extends DseTool.Plugin
    {
        public String getName()
        {
            return "setjt";
        }
        public String getHelp()
        {
            return setJtCommandHelp;
        }

        public void executeJMX(NodeProbe probe, NodeJmxProxyPool dnp, String[] args) throws Exception
        {
            System.out.println(noMoreJtCommands);
        }
    }

    /** Manually set the jobtracker */
    public static class SetRJT extends DseTool.Plugin
    {
        public String getName()
        {
            return "setrjt";
        }

        public String getHelp()
        {
            return setJtCommandHelp;
        }

        public void executeJMX(NodeProbe probe, NodeJmxProxyPool dnp, String[] args) throws Exception
        {
            System.out.println(noMoreJtCommands);
        }
    }

    /** Remove a manually set jobtracker */
    public static class AutoJT extends DseTool.Plugin
    {
        public String getName()
        {
            return "autojt";
        }

        public String getHelp()
        {
            return setJtCommandHelp;
        }

        public void executeJMX(NodeProbe probe, NodeJmxProxyPool dnp, String[] args)
        throws Exception
        {
            System.out.println(noMoreJtCommands);
        }
    }

    /** Get the current Jobtracker */
    public static class Get extends DseTool.Plugin
    {
        public String getName()
        {
            return "jobtracker";
        }

        public String getHelp()
        {
            return "This functionality is deprecated and will be removed in a future release. Please use 'dse client-tool hadoop job-tracker-address' instead.";
        }


        /**
         * Prints the job tracker address on stdout and the deprecation notice on stderr, keeping
         * stdout to the address alone for scripts. A null address throws, and that also skips the
         * notice.
         */
        public void executeJMX(NodeProbe probe, NodeJmxProxyPool dnp, String[] args) throws Exception
        {
            HadoopTrackerPluginMXBean proxy = dnp.getProxy(HadoopTrackerPluginMXBean.class);
            String jt = proxy.getJobTrackerAddress();
            if (jt == null)
                throw new Exception("JobTracker unknown or down.");
            else
                System.out.println(jt);

            System.err.println("This functionality is deprecated and will be removed in future release. "
                               + "Please use 'dse client-tool hadoop job-tracker-address' instead."
            );
        }
    }

    /**
     * List the available jobtrackers.
     */
    public static class ListNodes extends DseTool.Plugin
    {
        public String getName()
        {
            return "listjt";
        }

        public String getHelp()
        {
            return "List all nodes that are/could be Hadoop Jobtrackers.";
        }

        /**
         * The map is keyed by job tracker with the data center as value, so columns are printed
         * swapped: DC first, padded to 30 characters, then the job tracker padded to 12.
         */
        public void executeJMX(NodeProbe probe, NodeJmxProxyPool dnp, String[] args) throws Exception
        {
            Map<String, String> jts = dnp.getProxy(JobTrackerManagerMXBean.class).listJobTrackerNodes();
            String format = "%-30s %-12s %n";
            System.out.format(format, "DC", "JobTracker");

            for (Map.Entry<String, String> jt : jts.entrySet())
            {
                System.out.format(format, jt.getValue(), jt.getKey());
            }
        }
    }

    /**
     * Check the CFS
     */
    public static class Check extends DseTool.Plugin
    {
        public String getName()
        {
            return "checkcfs";
        }

        public String getHelp()
        {
            return "Check a single CFS file or the whole CFS.";
        }

        @Override
        public void executeJMX(NodeProbe probe, NodeJmxProxyPool dnp, String[] args) throws Exception
        {
            // Exactly one argument, the CFS path, is accepted; both zero and two or more are
            // rejected.
            if(args.length != 1)
                throw new IllegalArgumentException("checkcfs command requires a CFS path.");
            String message = dnp.getProxy(DseDaemonMXBean.class).checkCfs(args[0]);
            System.out.println(message);
        }
    }

    /**
     * Repair the CFS
     */
    public static class Repair extends DseTool.Plugin
    {
        public String getName()
        {
            return "repaircfs";
        }

        public String getHelp()
        {
            return "Repair the CFS from orphan blocks.";
        }

        /**
         * Asks for confirmation before calling repairCfs on the node.
         */
        @Override
        public void executeJMX(NodeProbe probe, NodeJmxProxyPool dnp, String[] args) throws Exception
        {
            System.out.println("NOTE: Unless your RF=1, make sure you run \"nodetool repair\" before this clean up"
                    + " and that no Hadoop jobs or 'hadoop fs' commands are run while repaircfs is running.");
            System.out.println("This tool has no way to discriminate an orphan block from a block that is");
            System.out.println("being currently written. Otherwise there will be a high risk of losing valuable data.");
            System.out.print("Continue [N]:");
            char input = (char) System.in.read();
            if (input != 'Y' && input != 'y') {
                System.out.println("Aborted");
            } else {
                String message = dnp.getProxy(DseDaemonMXBean.class).repairCfs();
                System.out.println(message);
            }
        }
    }

    /**
     * Get a Delegation token
     */
    public static class DelegationToken extends DseTool.Plugin
    {
        public String getName()
        {
            return "token";
        }

        public String getHelp()
        {
            return "Obtains or cancels a delegation token; works only with Kerberos authentication (deprecated, please use 'dse client-tool' instead).";
        }

        public String getOptionsHelp()
        {
            return "--generate\tgenerates a new delegation token and return its serialized and Base64 encoded representation to the standard output\n" +
                   "--cancel <token>\tcancels the given delegation token";
        }

        /**
         * Accepts exactly "--generate" or "--cancel <token>"; any other count or flag order throws
         * with the arguments echoed.
         */
        public void executeJMX(NodeProbe probe, NodeJmxProxyPool dnp, String[] args) throws Exception
        {
            System.err.println("This functionality is deprecated and may be removed in future release. Please use 'dse client-tool' instead.");

            if (args.length == 1 && args[0].equals("--generate"))
                generateToken();
            else if (args.length == 2 && args[0].equals("--cancel"))
                cancelToken(args[1]);
            else
                throw new IllegalArgumentException("Invalid arguments: " + Arrays.toString(args));
        }

        /**
         * Asks the node for a token whose owner and renewer are both the current user's short
         * name, wraps its identifier and password in a Hadoop Token of the Cassandra delegation
         * kind with an empty service, and prints the URL-safe encoding. Without Kerberos the
         * Optional stays absent and nothing is printed. Any failure prints the message and exits
         * with status 1.
         */
        private void generateToken()
        {
            try
            {
                Optional<? extends Token<? extends TokenIdentifier>> token;
                // only Kerberos authentication uses delegation tokens at the moment
                if (DseConfig.isKerberosEnabled())
                {
                    CassandraJobConf jobConf = new CassandraJobConf();
                    UserGroupInformation cu = UserGroupInformation.getCurrentUser();
                    ITransportFactory tfactory = ConfigHelper.getClientTransportFactory(jobConf);
                    TTransport transport = null;
                    try
                    {
                        transport = tfactory.openTransport(getAddress(jobConf), getPort(jobConf));
                        Dse.Client client = new Dse.Client(new TBinaryProtocol(transport));
                        dtidentifier dtid = client.get_delegation_token(cu.getShortUserName(), cu.getShortUserName());
                        Token<? extends TokenIdentifier> delegationToken =
                        new Token<TokenIdentifier>(dtid.getIdentifier(), dtid.getPassword(), CassandraDelegationTokenIdentifier.CASSANDRA_DELEGATION_KIND, new Text());
                        token = Optional.of(delegationToken);
                    }
                    finally
                    {
                        if (transport != null)
                            transport.close();
                    }
                }
                else
                {
                    token = Optional.absent();
                }
                if (token.isPresent())
                {
                    System.out.println(token.get().encodeToUrlString());
                }
            }
            catch (Exception e)
            {
                System.err.println(e.getMessage());
                System.exit(1);
            }
        }

        /**
         * Decodes a string printed by --generate back into a Token and cancels it by identifier.
         * The outer method must be named in full because this method's name hides the static
         * cancelToken inside the nested class.
         */
        private void cancelToken(String token)
        {
            Token<TokenIdentifier> delegationKey = new Token<>();
            try
            {
                delegationKey.decodeFromUrlString(token);
                HadoopDseToolCommands.cancelToken(delegationKey.getIdentifier());
            }
            catch (Exception e)
            {
                System.err.println(e.getMessage());
                System.exit(1);
            }
        }
    }
}

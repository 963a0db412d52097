/*
 * Defines two dsetool subcommands, sparkmaster and sparkworker, that act on Spark through the
 * SparkPluginMXBean. makeProxies registers that bean's proxy with the pool under the ANALYTICS
 * type and the name SparkPlugin. Each command's executeJMX then fetches the proxy from the pool it
 * is given and maps its arguments onto one bean call.
 */
package com.datastax.bdp.tools;

import com.datastax.bdp.jmx.JMX;
import com.datastax.bdp.plugin.SparkPluginMXBean;
import com.google.common.base.Optional;

import java.util.Arrays;

import javax.management.MalformedObjectNameException;

import org.apache.cassandra.tools.NodeProbe;

public class SparkDseToolCommands implements ProxySource {
    @Override
    public void makeProxies(NodeJmxProxyPool probe) throws MalformedObjectNameException {
        probe.makeProxy(JMX.Type.ANALYTICS, "SparkPlugin", SparkPluginMXBean.class);
    }

    public static class DseToolSparkMaster extends DseTool.Plugin {

        @Override
        public String getName() {
            return "sparkmaster [<cmd>]";
        }

        @Override
        public String getHelp() {
            return "Run command regarding Spark Master where command is one of:";
        }

        @Override
        public String getOptionsHelp() {
            return "<nothing>\treturns the address of the Spark Master (deprecated, please use 'dse client-tool')\n" +
                   "cleanup\tdrops and recreates Spark Master recovery table\n" +
                    "cleanup <data-center-name>\tremove recovery data for the specified data center";
        }

        @Override
        public void executeJMX(NodeProbe np, NodeJmxProxyPool dnp, String[] args) throws Exception {
            // The proxy is fetched before the arguments are checked, so it is also looked up for
            // invalid input that ends in the exception.
            SparkPluginMXBean sparkProxy = dnp.getProxy(SparkPluginMXBean.class);
            if (args.length == 0) {
                // The deprecation notice goes to stderr, so stdout holds only the master address.
                System.err.println("This functionality is deprecated and may be removed in future release. Please use 'dse client-tool' instead.");
                System.out.println(sparkProxy.getMasterAddress());
            } else if ("cleanup".equals(args[0])) {
                // Arguments after the second are ignored. For example, "cleanup DC1 x" clears
                // recovery data for DC1 only, and a bare "cleanup" takes the schema branch.
                Optional<String> dc = args.length > 1 ? Optional.of(args[1]) : Optional.absent();
                // A data center given means only that data center's recovery data is removed.
                // Otherwise the help text's drop-and-recreate of the recovery table applies.
                if (dc.isPresent())
                    sparkProxy.clearRecoveryData(dc.get());
                else
                    sparkProxy.createSparkMasterRecoverySchema(true);
            } else throw new IllegalArgumentException("Invalid arguments: " + Arrays.toString(args));
        }
    }

    public static class DseToolSparkWorker extends DseTool.Plugin {

        @Override
        public String getName() {
            return "sparkworker <cmd>";
        }

        @Override
        public String getHelp() {
            return "Run command regarding Spark Worker";
        }

        @Override
        public String getOptionsHelp() {
            return "restart\trestarts Spark Worker on the node";
        }

        @Override
        public void executeJMX(NodeProbe np, NodeJmxProxyPool dnp, String[] args) throws Exception {
            if (args.length == 0) {
                throw new IllegalArgumentException("sparkworker command requires an additional argument.");
            } else if ("restart".equals(args[0])) {
                dnp.getProxy(SparkPluginMXBean.class).restartWorker();
            } else throw new IllegalArgumentException("Invalid arguments: " + Arrays.toString(args));
        }
    }
}

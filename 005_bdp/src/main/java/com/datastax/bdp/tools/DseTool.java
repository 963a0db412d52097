/*
 * Command-line entry point that parses leading -h and -j option pairs and picks the plugin whose
 * name's first word equals the next argument. It connects to the node's JMX and lets each proxy
 * source register its MXBean proxies on that connection. It then runs the plugin with the
 * arguments after the command name. A missing or unknown command prints usage and exits with 1, as
 * does any exception from the connection or the command, after printing its message.
 */
package com.datastax.bdp.tools;

import java.util.Arrays;
import java.util.List;

import org.apache.cassandra.tools.NodeProbe;

/**
 * The node tool: dsetool [-h host] [-j jmx-port] command [args]. The host and JMX port are options,
 * or the system properties dsetool.host and dsetool.jmxPort, this machine and 7199 by default.
 */
public class DseTool
{
    /** A node tool command; its name's first word is the one typed. */
    public static abstract class Plugin implements Command
    {
        /**
         * By default a command has no options, so printUsage lists none under it.
         */
        public String getOptionsHelp()
        {
            return "";
        }

        /**
         * main passes the same pool object as both the probe and the proxy pool.
         */
        public abstract void executeJMX(NodeProbe probe, NodeJmxProxyPool dnp, String[] args) throws Exception;
    }

    /**
     * Each source registers its proxies on every connection before the command runs, so commands
     * can fetch them with getProxy.
     */
    private static final List<ProxySource> proxySources = List.of(new HadoopDseToolCommands(), new SparkDseToolCommands());

    /**
     * This order is the usage order, and the first plugin whose name matches wins.
     */
    private static final List<Plugin> plugins = List.of(
        new HadoopDseToolCommands.Move(), new HadoopDseToolCommands.SetJT(), new HadoopDseToolCommands.SetRJT(),
        new HadoopDseToolCommands.AutoJT(), new HadoopDseToolCommands.Get(), new HadoopDseToolCommands.ListNodes(),
        new HadoopDseToolCommands.Check(), new HadoopDseToolCommands.Repair(), new HadoopDseToolCommands.DelegationToken(),
        new SparkDseToolCommands.DseToolSparkMaster(), new SparkDseToolCommands.DseToolSparkWorker());

    public static void main(String[] args)
    {
        String host = System.getProperty("dsetool.host", "127.0.0.1");
        int port = Integer.getInteger("dsetool.jmxPort", 7199);
        int first = 0;
        // Options are read only at the start and only as pairs: "-h node1 -j 7299 list" sets host
        // node1, port 7299 and first 4, while a lone trailing "-h" is taken as the command name.
        for (; first + 1 < args.length && (args[first].equals("-h") || args[first].equals("-j")); first += 2)
        {
            if (args[first].equals("-h"))
                host = args[first + 1];
            else
                port = Integer.parseInt(args[first + 1]);
        }
        String name = first < args.length ? args[first] : null;
        // A null name matches no plugin, so usage is printed.
        Plugin plugin = plugins.stream().filter(p -> p.getName().split(" ")[0].equals(name)).findFirst().orElse(null);
        if (plugin == null)
        {
            printUsage();
            // Exiting here means no JMX connection is opened without a known command.
            System.exit(1);
        }
        try (NodeJmxProxyPool pool = new NodeJmxProxyPool(host, port))
        {
            for (ProxySource source : proxySources)
                source.makeProxies(pool);
            plugin.executeJMX(pool, pool, Arrays.copyOfRange(args, first + 1, args.length));
        }
        catch (Exception e)
        {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    private static void printUsage()
    {
        System.out.println("Usage: dsetool [-h <host>] [-j <jmx port>] <command> [args]\n\nAvailable commands:");
        for (Plugin plugin : plugins)
        {
            System.out.println("  " + plugin.getName() + " - " + plugin.getHelp());
            // Option help lines are split on newlines, and a tab between an option and its text
            // prints as " - ".
            for (String option : plugin.getOptionsHelp().split("\n"))
                if (!option.isEmpty())
                    System.out.println("      " + option.replace("\t", " - "));
        }
    }
}

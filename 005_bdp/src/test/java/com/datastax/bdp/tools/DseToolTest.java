/*
 * Runs DseTool's commands end to end: each test starts the tool in its own JVM through
 * ToolTestBase.run, with "-j" and the JMX port of the node that the base class started, then
 * checks the exit code, standard output and standard error. Commands that act on the node are
 * checked through ClusterNode.events(), the list of actions the node has logged. The node runs in
 * this test's JVM, so a system property set here changes what it reports to the tool.
 */
package com.datastax.bdp.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import node.ClusterNode;
import org.junit.Test;

/** The node tool's commands, through DseTool's main, on the node stand-in's JMX and thrift. */
public class DseToolTest extends ToolTestBase
{
    private String[] dsetool(String input, String... args) throws Exception
    {
        // The JMX option comes first so that every command reaches the shared node; the command
        // and its arguments follow it.
        List<String> command = new ArrayList<>(List.of("-j", String.valueOf(jmxPort)));
        Collections.addAll(command, args);
        return run(DseTool.class, input, command.toArray(new String[0]));
    }

    private static void assertFails(String message, String[] result)
    {
        // A failing command must exit with 1, and its standard output is shown if it does not; the
        // message is then looked for in standard error.
        assertEquals(result[1], "1", result[0]);
        assertTrue(result[2], result[2].contains(message));
    }

    @Test
    public void usageListsEachCommand() throws Exception
    {
        // Usage goes to standard output with exit code 1 in both cases: when no command is given
        // and when the command is unknown.
        for (String[] result : List.of(dsetool(""), dsetool("", "nope")))
        {
            assertEquals("1", result[0]);
            assertTrue(result[1], result[1].contains("  sparkmaster [<cmd>] - Run command regarding Spark Master where command is one of:\n" +
                                                     "      <nothing> - returns the address of the Spark Master"));
            assertTrue(result[1].contains("      cleanup - drops and recreates Spark Master recovery table\n"));
            assertTrue(result[1].contains("  checkcfs - Check a single CFS file or the whole CFS.\n"));
        }
    }

    @Test
    public void jobTrackerCommands() throws Exception
    {
        for (String removed : List.of("movejt", "setjt", "setrjt", "autojt"))
            assertOut(HadoopDseToolCommands.noMoreJtCommands + "\n", dsetool("", removed));
        assertOut("127.0.0.1:8012\n", dsetool("", "jobtracker"));
        assertOut(String.format("%-30s %-12s %n%-30s %-12s %n", "DC", "JobTracker", "dc1", "127.0.0.1:8012"), dsetool("", "listjt"));
        System.setProperty("node.jobTracker", "");
        try
        {
            assertFails("JobTracker unknown or down.", dsetool("", "jobtracker"));
        }
        finally
        {
            System.clearProperty("node.jobTracker");
        }
    }

    @Test
    public void cfsCheckAndRepair() throws Exception
    {
        assertOut("CFS path /data: no problems found.\n", dsetool("", "checkcfs", "/data"));
        assertFails("checkcfs command requires a CFS path.", dsetool("", "checkcfs"));
        // The event count is taken before the aborted repair, which must not add an event.
        int events = ClusterNode.events().size();
        assertTrue(dsetool("n\n", "repaircfs")[1].endsWith("Continue [N]:Aborted\n"));
        assertEquals(events, ClusterNode.events().size());
        assertTrue(dsetool("Y\n", "repaircfs")[1].endsWith("Continue [N]:CFS repaired: no orphan blocks found.\n"));
        // The window starts one event back: the aborted run added nothing, so the last earlier
        // event is the check from the first checkcfs. For example, with 5 events before, indexes 4
        // and 5 must hold the check and the repair.
        assertEquals(List.of("CFS checked: /data", "CFS repaired"), ClusterNode.events().subList(events - 1, events + 1));
    }

    @Test
    public void delegationTokensOverThriftWithKerberos() throws Exception
    {
        // With the default yaml, Kerberos is off and token generation prints nothing and exits
        // with 0.
        assertOut("", dsetool("", "token", "--generate"));
        // Kerberos is switched on, and dse-client.xml points the RPC port at the node's thrift
        // port, so that the token commands go over thrift.
        yaml(false, true, "");
        Files.writeString(home.resolve("resources/dse/conf/dse-client.xml"), "<configuration><property><name>cassandra.connection.rpc.port</name>" +
                                                                             "<value>" + thriftPort + "</value></property></configuration>");
        String token = dsetool("", "token", "--generate")[1].trim();
        // A generated token must be at least 40 letters, digits, underscores or hyphens.
        assertTrue(token, token.matches("[A-Za-z0-9_-]{40,}"));
        assertOut("", dsetool("", "token", "--cancel", token));
        // A second cancel of the same token fails, because the first one removed it.
        assertFails("Token not found", dsetool("", "token", "--cancel", token));
        assertFails("Invalid arguments: [--renew]", dsetool("", "token", "--renew"));
    }

    @Test
    public void sparkMasterAndWorker() throws Exception
    {
        assertOut("spark://10.0.0.1:7077\n", dsetool("", "sparkmaster"));
        int events = ClusterNode.events().size();
        assertOut("", dsetool("", "sparkmaster", "cleanup"));
        assertOut("", dsetool("", "sparkmaster", "cleanup", "dc2"));
        assertOut("", dsetool("", "sparkworker", "restart"));
        // The three events must come in the order of the commands: cleanup without a datacenter
        // recreates the table, and cleanup with dc2 clears that datacenter's data.
        assertEquals(List.of("Spark Master recovery table recreated", "Spark Master recovery data removed for dc2", "Spark Worker restarted"),
                     ClusterNode.events().subList(events, events + 3));
        assertFails("sparkworker command requires an additional argument.", dsetool("", "sparkworker"));
    }
}

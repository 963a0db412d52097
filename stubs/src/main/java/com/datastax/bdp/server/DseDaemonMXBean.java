// Stand-in of the node daemon's MXBean, as the node tool calls it (see README).
package com.datastax.bdp.server;

public interface DseDaemonMXBean
{
    String checkCfs(String path);

    String repairCfs();
}

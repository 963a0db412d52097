// Stand-in of the node's Hadoop tracker plugin MXBean, as the node tool calls it (see README).
package com.datastax.bdp.plugin;

public interface HadoopTrackerPluginMXBean
{
    /** The job tracker's address, null when it is unknown or down. */
    String getJobTrackerAddress();
}

// Stand-in of the node's job tracker manager MXBean, as the node tool calls it (see README).
package com.datastax.bdp.hadoop.mapred;

import java.util.Map;

public interface JobTrackerManagerMXBean
{
    /** Each job tracker's address, and its datacenter. */
    Map<String, String> listJobTrackerNodes();
}

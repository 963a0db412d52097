// Stand-in of the node's Spark plugin MXBean, as the node tool calls it (see README).
package com.datastax.bdp.plugin;

public interface SparkPluginMXBean
{
    String getMasterAddress();

    void clearRecoveryData(String dataCenter);

    void createSparkMasterRecoverySchema(boolean dropExisting);

    void restartWorker();
}

package com.datastax.bdp.util;

import com.datastax.bdp.config.ClientConfiguration;
import com.datastax.driver.core.Cluster;

public class DseConnectionUtil
{
    /**
     * A driver cluster for the configuration's node and native port, with the credentials when a
     * user name is given. The node stand-in's store speaks no SSL, so no SSL options are set.
     */
    public static Cluster createCluster(ClientConfiguration config, String username, String password)
    {
        Cluster.Builder builder = Cluster.builder()
                                         .addContactPoint(config.getCassandraHost().getHostAddress())
                                         .withPort(config.getNativePort());
        if (username != null)
            builder.withCredentials(username, password == null ? "" : password);
        return builder.build();
    }
}

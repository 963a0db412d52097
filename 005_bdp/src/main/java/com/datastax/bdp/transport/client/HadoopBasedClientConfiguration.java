package com.datastax.bdp.transport.client;

import com.datastax.bdp.config.AbstractPropertyBasedClientConfiguration;
import com.datastax.bdp.hadoop.mapred.CassandraJobConf;
import org.apache.hadoop.conf.Configuration;

/**
 * The client configuration that the import wrote as Hadoop configuration (CassandraJobConf); all
 * defaults when nothing was imported.
 */
public class HadoopBasedClientConfiguration extends AbstractPropertyBasedClientConfiguration
{
    private final Configuration conf = new CassandraJobConf();

    @Override
    protected String get(String key)
    {
        return conf.get(key);
    }
}

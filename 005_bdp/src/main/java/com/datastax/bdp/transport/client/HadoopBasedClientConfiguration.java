package com.datastax.bdp.transport.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.datastax.bdp.config.AbstractPropertyBasedClientConfiguration;
import com.datastax.bdp.hadoop.mapred.CassandraJobConf;
import com.datastax.bdp.util.DseUtil;
import org.apache.hadoop.conf.Configuration;

/**
 * The client configuration that the import wrote as Hadoop configuration (CassandraJobConf); all
 * defaults when nothing was imported.
 */
public class HadoopBasedClientConfiguration extends AbstractPropertyBasedClientConfiguration
{
    private final Configuration conf = new Configuration(false);

    public HadoopBasedClientConfiguration()
    {
        Path file = Paths.get(DseUtil.makeAbsolute(CassandraJobConf.DSE_CLIENT_CONFIG));
        if (Files.exists(file))
            conf.addResource(new org.apache.hadoop.fs.Path(file.toUri()));
    }

    @Override
    protected String get(String key)
    {
        return conf.get(key);
    }
}

package com.datastax.bdp.hadoop.mapred;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import com.datastax.bdp.config.AbstractPropertyBasedClientConfiguration;
import com.datastax.bdp.config.ClientConfiguration;
import com.datastax.bdp.util.DseUtil;
import org.apache.hadoop.conf.Configuration;

/**
 * Hadoop configuration with the client configuration of this machine, when one was imported.
 */
public class CassandraJobConf extends Configuration
{
    /** The client configuration file, under the home folder (DseUtil.makeAbsolute). */
    public static final String DSE_CLIENT_CONFIG = "resources/dse/conf/dse-client.xml";

    public CassandraJobConf()
    {
        super(false);
        Path file = Paths.get(DseUtil.makeAbsolute(DSE_CLIENT_CONFIG));
        if (Files.exists(file))
            addResource(new org.apache.hadoop.fs.Path(file.toUri()));
    }

    /** Writes the client configuration as Hadoop configuration, for the clients of this machine. */
    public static void writeDseHadoopConfig(ClientConfiguration config)
    {
        Configuration conf = new Configuration(false);
        for (Map.Entry<String, String> entry : AbstractPropertyBasedClientConfiguration.configAsMap(config).entrySet())
            if (entry.getValue() != null)
                conf.set(entry.getKey(), entry.getValue());
        Path file = Paths.get(DseUtil.makeAbsolute(DSE_CLIENT_CONFIG));
        try
        {
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file))
            {
                conf.writeXml(out);
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException("Could not write the client configuration to " + file, e);
        }
    }
}

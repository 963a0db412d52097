package com.datastax.bdp.config;

/**
 * The node's own settings, from its yaml files.
 */
public class DseConfig
{
    public static boolean isKerberosEnabled()
    {
        return new YamlClientConfiguration().isKerberosEnabled();
    }
}

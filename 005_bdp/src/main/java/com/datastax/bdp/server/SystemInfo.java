/*
 * Reads release versions from the release.properties resource on the class path.
 */
package com.datastax.bdp.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class SystemInfo
{
    /** A version from release.properties, which the build fills in: dse_version, spark_version, hadoop_version. */
    public static String getReleaseVersion(String key)
    {
        // The resource is loaded anew on every call, and a key that is absent returns null.
        Properties release = new Properties();
        try (InputStream in = SystemInfo.class.getResourceAsStream("/release.properties"))
        {
            release.load(in);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return release.getProperty(key);
    }
}

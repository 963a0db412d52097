package com.datastax.bdp.util;

import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class DseUtil
{
    /**
     * A relative path is taken under the home folder, the system property dse.home (the working
     * directory when it is not set); an absolute one stays as it is.
     */
    public static String makeAbsolute(String path)
    {
        Path p = Paths.get(path);
        return p.isAbsolute() ? path : Paths.get(System.getProperty("dse.home", "")).toAbsolutePath().resolve(p).toString();
    }

    /** Options to write a file: it must not exist yet, unless forceOverwrite. */
    public static OpenOption[] fileWriteOpts(boolean forceOverwrite)
    {
        return forceOverwrite
               ? new OpenOption[]{ StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE }
               : new OpenOption[]{ StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE };
    }
}

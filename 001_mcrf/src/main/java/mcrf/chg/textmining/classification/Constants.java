/*
 * Spark settings; the master "local" runs Spark in-process on one thread.
 */
package mcrf.chg.textmining.classification;

public class Constants {
    public static final String SPARK_MASTER = "local";
    public static final String SPARK_APP = "demo";
}

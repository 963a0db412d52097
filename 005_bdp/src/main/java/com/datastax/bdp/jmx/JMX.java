/*
 * Names the type part of the node's MXBean object names; each constant holds the text used after
 * type=.
 */
package com.datastax.bdp.jmx;

/**
 * The node's MXBeans are named com.datastax.bdp:type=&lt;type&gt;,name=&lt;name&gt;.
 */
public class JMX
{
    public enum Type
    {
        CORE("core"), ANALYTICS("analytics");

        public final String typeName;

        Type(String typeName)
        {
            this.typeName = typeName;
        }
    }
}

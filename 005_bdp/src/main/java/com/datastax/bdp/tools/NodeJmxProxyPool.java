/*
 * Opens a JMX connection through NodeProbe and keeps one MXBean proxy per interface. makeProxy
 * builds the object name from the type and name, stores the proxy under its interface and returns
 * it. getProxy hands the proxy back and fails if none was made. The daemon's proxy is made in the
 * constructor, so it is available from the start.
 */
package com.datastax.bdp.tools;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import com.datastax.bdp.jmx.JMX;
import com.datastax.bdp.server.DseDaemonMXBean;
import org.apache.cassandra.tools.NodeProbe;

/**
 * A connection to the node's JMX that also makes its MXBean proxies and hands them out by
 * interface; the node daemon's own is made at once.
 */
public class NodeJmxProxyPool extends NodeProbe
{
    /**
     * Keyed by interface, so a later makeProxy for the same interface replaces the earlier proxy.
     */
    private final Map<Class<?>, Object> proxies = new ConcurrentHashMap<>();

    public NodeJmxProxyPool(String host, int port) throws IOException, MalformedObjectNameException
    {
        super(host, port);
        makeProxy(JMX.Type.CORE, "DseDaemon", DseDaemonMXBean.class);
    }

    public <T> T makeProxy(JMX.Type type, String name, Class<T> mxbeanInterface) throws MalformedObjectNameException
    {
        ObjectName objectName = new ObjectName("com.datastax.bdp:type=" + type.typeName + ",name=" + name);
        // Building a proxy does not check that the bean exists; a missing one only fails when a
        // method is called.
        T proxy = javax.management.JMX.newMXBeanProxy(mbeanServerConn, objectName, mxbeanInterface);
        proxies.put(mxbeanInterface, proxy);
        return proxy;
    }

    public <T> T getProxy(Class<T> mxbeanInterface)
    {
        Object proxy = proxies.get(mxbeanInterface);
        // Fails here rather than returning null when no source made this proxy.
        if (proxy == null)
            throw new IllegalStateException("No proxy made for " + mxbeanInterface.getName());
        return mxbeanInterface.cast(proxy);
    }
}

/*
 * Contract for classes that register their JMX proxies on a node pool.
 */
package com.datastax.bdp.tools;

import javax.management.MalformedObjectNameException;

public interface ProxySource
{
    public void makeProxies(NodeJmxProxyPool probe) throws MalformedObjectNameException;
}

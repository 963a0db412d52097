package com.datastax.bdp.config;

import java.net.InetAddress;

/**
 * The configuration a client reads to reach the cluster: the node's address and native port, the
 * SSL stores and whether the node asks for Kerberos.
 */
public interface ClientConfiguration
{
    InetAddress getCassandraHost();

    int getNativePort();

    boolean isSslEnabled();

    String getSslKeystorePath();

    String getSslKeystorePassword();

    String getSslKeystoreType();

    String getSslTruststorePath();

    String getSslTruststorePassword();

    String getSslTruststoreType();

    String getSslProtocol();

    String[] getCipherSuites();

    boolean isKerberosEnabled();

    /** The node's Kerberos service principal, null when none is configured. */
    DseServicePrincipal getDseServicePrincipal();
}

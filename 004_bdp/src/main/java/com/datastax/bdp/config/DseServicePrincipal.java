package com.datastax.bdp.config;

/**
 * The node's Kerberos service principal, service/host@REALM; service is the SASL protocol name.
 */
public class DseServicePrincipal
{
    public final String service;

    public DseServicePrincipal(String service)
    {
        this.service = service;
    }
}

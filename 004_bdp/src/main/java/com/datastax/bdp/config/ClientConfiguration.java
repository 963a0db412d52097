package com.datastax.bdp.config;

/**
 * The configuration a client reads to reach the cluster; the client tool fills it in.
 */
public interface ClientConfiguration
{
}

package com.datastax.bdp.config;

/**
 * Makes the client configuration of the class named by the system property
 * dse.client.configuration.impl (the node's yaml files when it is not set).
 */
public class ClientConfigurationFactory
{
    public static ClientConfiguration getClientConfiguration()
    {
        String impl = System.getProperty("dse.client.configuration.impl", YamlClientConfiguration.class.getName());
        try
        {
            return (ClientConfiguration) Class.forName(impl).getConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("Cannot make the client configuration " + impl, e);
        }
    }

    public static ClientConfiguration getYamlClientConfiguration()
    {
        return new YamlClientConfiguration();
    }
}

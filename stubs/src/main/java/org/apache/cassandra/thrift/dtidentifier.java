// Stand-in of the node's thrift delegation token (see README): its identifier and password.
package org.apache.cassandra.thrift;

public class dtidentifier
{
    private final byte[] identifier;
    private final byte[] password;

    public dtidentifier(byte[] identifier, byte[] password)
    {
        this.identifier = identifier;
        this.password = password;
    }

    public byte[] getIdentifier()
    {
        return identifier;
    }

    public byte[] getPassword()
    {
        return password;
    }
}

// Stand-in of the Java driver's Token (see README): a partitioner's token and its text form.
package com.datastax.driver.core;

import java.nio.ByteBuffer;

import org.apache.cassandra.dht.IPartitioner;

public class Token
{
    private final Object value;

    Token(Object value)
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        return String.valueOf(value);
    }

    /** Hands the hashing on to cassandra-all's partitioner of the given class name. */
    static class Factory
    {
        private final IPartitioner partitioner;

        Factory(String partitionerClass)
        {
            try
            {
                partitioner = (IPartitioner) Class.forName(partitionerClass).getField("instance").get(null);
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalArgumentException("Unknown partitioner " + partitionerClass, e);
            }
        }

        Token hash(ByteBuffer partitionKey)
        {
            return new Token(partitioner.getToken(partitionKey).getTokenValue());
        }
    }
}

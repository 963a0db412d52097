// Stand-in of the Java driver's Token (see README): a partitioner's token, its value and text form.
package com.datastax.driver.core;

import java.nio.ByteBuffer;
import java.util.Objects;

import org.apache.cassandra.dht.IPartitioner;

public class Token
{
    private final Object value;

    Token(Object value)
    {
        this.value = value;
    }

    public Object getValue()
    {
        return value;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof Token && Objects.equals(value, ((Token) other).value);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(value);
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

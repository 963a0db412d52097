// Stand-in of the Java driver's DataType (see README): a CQL type, such as int or list<bigint>.
package com.datastax.driver.core;

public class DataType
{
    private final String cql;

    DataType(String cql)
    {
        this.cql = cql;
    }

    /** The CQL form of the type. */
    @Override
    public String toString()
    {
        return cql;
    }
}

// Stand-in of the Java driver's ColumnMetadata (see README): a column's name and CQL type.
package com.datastax.driver.core;

public class ColumnMetadata
{
    private final String name;
    private final DataType type;

    ColumnMetadata(String name, DataType type)
    {
        this.name = name;
        this.type = type;
    }

    public String getName()
    {
        return name;
    }

    public DataType getType()
    {
        return type;
    }
}

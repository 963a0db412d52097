// Stand-in of the Java driver's KeyspaceMetadata (see README): a keyspace and its tables.
package com.datastax.driver.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class KeyspaceMetadata
{
    private final String name;
    final Map<String, TableMetadata> tables = new TreeMap<>();

    KeyspaceMetadata(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public Collection<TableMetadata> getTables()
    {
        return new ArrayList<>(tables.values());
    }

    public TableMetadata getTable(String name)
    {
        return tables.get(name.toLowerCase());
    }
}

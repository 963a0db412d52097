// Stand-in of the Java driver's TableMetadata (see README): a table, its columns in their order and
// its partition key.
package com.datastax.driver.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class TableMetadata
{
    private final String name;
    private final List<String> partitionKey;
    final Map<String, ColumnMetadata> columns = new LinkedHashMap<>();

    TableMetadata(String name, List<String> partitionKey)
    {
        this.name = name;
        this.partitionKey = partitionKey;
    }

    public String getName()
    {
        return name;
    }

    public List<ColumnMetadata> getColumns()
    {
        return new ArrayList<>(columns.values());
    }

    public ColumnMetadata getColumn(String name)
    {
        return columns.get(name.toLowerCase());
    }

    public List<ColumnMetadata> getPartitionKey()
    {
        return partitionKey.stream().map(this::getColumn).collect(Collectors.toList());
    }
}

// Stand-in of the Java driver's TableMetadata (see README): a table and its columns in their order.
package com.datastax.driver.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableMetadata
{
    private final String name;
    final Map<String, ColumnMetadata> columns = new LinkedHashMap<>();

    TableMetadata(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public List<ColumnMetadata> getColumns()
    {
        return new ArrayList<>(columns.values());
    }
}

// Stand-in of the Java driver's Row (see README): one row's values by column name, lists for
// arrays and ByteBuffers for blobs.
package com.datastax.driver.core;

import java.nio.ByteBuffer;
import java.sql.Array;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Row
{
    private final Map<String, Object> values = new LinkedHashMap<>();

    Row(java.sql.ResultSet result) throws SQLException
    {
        ResultSetMetaData meta = result.getMetaData();
        for (int i = 1; i <= meta.getColumnCount(); i++)
            values.put(meta.getColumnLabel(i).toLowerCase(), fromStore(result.getObject(i)));
    }

    private static Object fromStore(Object value) throws SQLException
    {
        if (value instanceof Array)
            return Arrays.asList((Object[]) ((Array) value).getArray());
        if (value instanceof byte[])
            return ByteBuffer.wrap((byte[]) value);
        return value;
    }

    public Object getObject(int index)
    {
        return new ArrayList<>(values.values()).get(index);
    }

    public Object getObject(String name)
    {
        if (!values.containsKey(name.toLowerCase()))
            throw new IllegalArgumentException(name + " is not a column defined in this metadata");
        return values.get(name.toLowerCase());
    }

    /** The row's column names, in the order of the query. */
    public List<String> getColumnNames()
    {
        return new ArrayList<>(values.keySet());
    }

    public String getString(String name)
    {
        // A non-text value fails with ClassCastException here, where the driver throws
        // InvalidTypeException.
        return (String) getObject(name);
    }

    @Override
    public String toString()
    {
        return "Row" + values.values();
    }
}

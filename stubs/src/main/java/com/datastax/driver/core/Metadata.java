// Stand-in of the Java driver's Metadata (see README): the keyspaces, tables and columns read from
// the node stand-in's store catalogue, and the partitioner from its system.local facts.
package com.datastax.driver.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Metadata
{
    private final String partitioner;
    private final Map<String, KeyspaceMetadata> keyspaces = new TreeMap<>();

    Metadata(Session session)
    {
        partitioner = session.execute("SELECT partitioner FROM system.local").one().getString("partitioner");
        for (Row row : session.execute("SELECT schema_name FROM information_schema.schemata"))
            keyspaces.put(row.getString("schema_name"), new KeyspaceMetadata(row.getString("schema_name")));
        keyspaces.remove("information_schema");
        keyspaces.remove("public");
        for (Row row : session.execute("SELECT table_schema, table_name FROM information_schema.tables"))
        {
            KeyspaceMetadata keyspace = keyspaces.get(row.getString("table_schema"));
            if (keyspace != null)
                keyspace.tables.put(row.getString("table_name"), new TableMetadata(row.getString("table_name")));
        }
        for (Row row : session.execute("SELECT table_schema, table_name, column_name, remarks FROM information_schema.columns ORDER BY ordinal_position"))
        {
            KeyspaceMetadata keyspace = keyspaces.get(row.getString("table_schema"));
            TableMetadata table = keyspace == null ? null : keyspace.getTable(row.getString("table_name"));
            if (table != null)
                table.columns.put(row.getString("column_name"), new ColumnMetadata(row.getString("column_name"), new DataType(row.getString("remarks"))));
        }
    }

    public List<KeyspaceMetadata> getKeyspaces()
    {
        return new ArrayList<>(keyspaces.values());
    }

    public KeyspaceMetadata getKeyspace(String keyspace)
    {
        // The whole name is lowercased, quotes included, unlike the driver, which keeps the case
        // of a double-quoted name.
        return keyspaces.get(keyspace.toLowerCase());
    }

    /** The class name of the node's partitioner. */
    public String getPartitioner()
    {
        return partitioner;
    }

    Token.Factory tokenFactory()
    {
        return new Token.Factory(partitioner);
    }
}

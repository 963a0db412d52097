/*
 * Builds a script of Spark SQL statements that mirror the cluster's tables, read from the driver's
 * schema metadata. For each chosen keyspace it emits a CREATE DATABASE and USE pair. It then emits
 * one CREATE TABLE per selected table, pointing at the Cassandra data source with the keyspace and
 * table as options. Column types come from sqlType, which maps CQL type text recursively: it
 * unwraps frozen, turns list and set into array and splits map arguments at their top-level comma.
 * The decimal parameters given at construction apply to every decimal column.
 */
package com.datastax.bdp.hadoop.hive.metastore;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.KeyspaceMetadata;
import com.datastax.driver.core.Metadata;
import com.datastax.driver.core.TableMetadata;

/**
 * SQL statements that declare the cluster's tables to Spark SQL or Hive, each column typed from its
 * CQL type.
 */
public class TableCreationQueryGenerator
{
    /** The system keyspaces, as DseSchemaFunctions lists them. */
    private static final Set<String> SYSTEM_KEYSPACES =
        Set.of("system", "system_traces", "dse_system", "dse_security", "cfs", "cfs_archive", "system_auth");
    /**
     * The inner group is greedy and matches() anchors the whole string, so "map<int, list<text>>"
     * yields group 2 "int, list<text>", running to the last '>'.
     */
    private static final Pattern COLLECTION = Pattern.compile("(list|set|map|frozen)\\s*<(.*)>");

    /**
     * Appended verbatim after "decimal", so it must carry its own parentheses: "(10,2)" gives
     * decimal(10,2).
     */
    private final String decimal;
    private final Cluster cluster;

    /** @param decimal the decimal type's parameters, such as (10,2), or null */
    public TableCreationQueryGenerator(String decimal, Cluster cluster)
    {
        this.decimal = decimal;
        this.cluster = cluster;
    }

    /** The tables of every keyspace but the system ones. */
    public String showAllCreateTables()
    {
        Metadata metadata = cluster.getMetadata();
        List<String> keyspaces = metadata.getKeyspaces().stream().map(KeyspaceMetadata::getName)
                                         .filter(k -> !SYSTEM_KEYSPACES.contains(k)).collect(Collectors.toList());
        // Empty table and exclusion lists mean no filtering, so every table of each non-system
        // keyspace is included.
        return showCreateTable(metadata, keyspaces, List.of(), List.of());
    }

    /** The given tables (all when none is given) of the given keyspaces, but the excluded ones. */
    public String showCreateTable(List<String> keyspaces, List<String> excludeTables, List<String> tables)
    {
        return showCreateTable(cluster.getMetadata(), keyspaces, excludeTables, tables);
    }

    /**
     * Keyspaces are handled in the given order from one metadata snapshot. An unknown name throws
     * before anything is returned, so no partial script comes back.
     */
    private String showCreateTable(Metadata metadata, List<String> keyspaces, List<String> excludeTables, List<String> tables)
    {
        List<String> statements = new ArrayList<>();
        for (String name : keyspaces)
        {
            KeyspaceMetadata keyspace = metadata.getKeyspace(name);
            if (keyspace == null)
                throw new IllegalArgumentException("Keyspace " + name + " does not exist");
            // The database header is emitted even when no table of the keyspace is selected.
            statements.add("CREATE DATABASE IF NOT EXISTS " + keyspace.getName() + ";");
            statements.add("USE " + keyspace.getName() + ";");
            // An empty tables list selects all tables, and exclusion wins over inclusion: tables
            // [a] with excludeTables [a] yields no CREATE TABLE.
            for (TableMetadata table : keyspace.getTables())
                if ((tables.isEmpty() || tables.contains(table.getName())) && !excludeTables.contains(table.getName()))
                    statements.add(createTable(keyspace.getName(), table));
        }
        // Statements are separated by newlines, with no trailing newline.
        return String.join("\n", statements);
    }

    private String createTable(String keyspace, TableMetadata table)
    {
        // Columns follow the driver's column order, and each type comes from the DataType's text
        // form.
        String columns = table.getColumns().stream().map(c -> c.getName() + " " + sqlType(c.getType().toString()))
                              .collect(Collectors.joining(", "));
        return String.format("CREATE TABLE %s (%s) USING org.apache.spark.sql.cassandra OPTIONS (keyspace \"%s\", table \"%s\");",
                             table.getName(), columns, keyspace, table.getName());
    }

    private String sqlType(String cqlType)
    {
        // Trimming lets map arguments split from "int, text" (such as " text") still match.
        Matcher collection = COLLECTION.matcher(cqlType.trim());
        if (collection.matches())
        {
            String inner = collection.group(2);
            switch (collection.group(1))
            {
                // frozen changes nothing in SQL, so only its content is mapped.
                case "frozen": return sqlType(inner);
                case "map":
                    // For "text, frozen<map<int,text>>" the top-level comma is at index 4, so the
                    // key is "text" and the value is the rest.
                    int comma = topLevelComma(inner);
                    return "map<" + sqlType(inner.substring(0, comma)) + "," + sqlType(inner.substring(comma + 1)) + ">";
                // Both list and set become array.
                default: return "array<" + sqlType(inner) + ">";
            }
        }
        switch (cqlType.trim())
        {
            case "int": return "int";
            case "bigint": case "counter": return "bigint";
            case "smallint": return "smallint";
            case "tinyint": return "tinyint";
            case "float": return "float";
            case "double": return "double";
            case "boolean": return "boolean";
            case "blob": return "binary";
            case "timestamp": return "timestamp";
            case "date": return "date";
            // varint has no fixed width, so it maps to 38 digits with no scale.
            case "varint": return "decimal(38,0)";
            case "decimal": return decimal == null ? "decimal" : "decimal" + decimal;
            // Every other CQL type, including text, uuid and tuples, becomes string.
            default: return "string";
        }
    }

    /**
     * Tracks angle-bracket depth and returns the index of the first comma at depth 0.
     */
    private static int topLevelComma(String types)
    {
        int depth = 0;
        for (int i = 0; i < types.length(); i++)
        {
            char c = types.charAt(i);
            if (c == '<')
                depth++;
            else if (c == '>')
                depth--;
            else if (c == ',' && depth == 0)
                return i;
        }
        // Reached when the arguments hold no comma outside nested brackets, such as a map with one
        // argument.
        throw new IllegalArgumentException("Not a map type: map<" + types + ">");
    }
}

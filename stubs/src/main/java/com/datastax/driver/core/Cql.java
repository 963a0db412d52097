// Part of the Java driver stand-in (see README): the one place where the CQL that the project sends
// becomes the SQL that the node stand-in's H2 store speaks. A keyspace is a schema; a column keeps
// its CQL type as its comment, so that Metadata can read it back.
package com.datastax.driver.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Cql
{
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final Pattern CREATE_KEYSPACE = Pattern.compile("CREATE\\s+KEYSPACE\\s+(IF\\s+NOT\\s+EXISTS\\s+)?(\\S+)\\s+WITH\\s.*", FLAGS);
    private static final Pattern CREATE_TABLE = Pattern.compile("CREATE\\s+TABLE\\s+(IF\\s+NOT\\s+EXISTS\\s+)?([^\\s(]+)\\s*(\\(.*)", FLAGS);
    private static final Pattern INSERT = Pattern.compile("INSERT\\s+INTO\\s+(.*)", FLAGS);
    private static final Pattern PRIMARY_KEY = Pattern.compile("PRIMARY\\s+KEY\\s*\\((.*)\\)", FLAGS);
    private static final Pattern COLUMN = Pattern.compile("(\\S+)\\s+(.+?)(\\s+PRIMARY\\s+KEY)?", FLAGS);
    private static final Pattern COLLECTION = Pattern.compile("(?:list|set)\\s*<(.*)>", FLAGS);

    private Cql()
    {
    }

    /** The SQL statements that do what one CQL statement does. */
    static List<String> toSql(String cql)
    {
        String statement = cql.trim().replaceAll(";$", "")
                .replaceAll("(?i)\\btextAsBlob\\s*\\(", "STRINGTOUTF8(")
                // The node's RPC objects' methods are functions named <object>_<method>.
                .replaceAll("(?i)^CALL\\s+(\\w+)\\.(\\w+)\\s*\\(", "CALL $1_$2(");
        Matcher m;
        if ((m = CREATE_KEYSPACE.matcher(statement)).matches())
            return List.of("CREATE SCHEMA " + nullToEmpty(m.group(1)) + m.group(2));
        if ((m = CREATE_TABLE.matcher(statement)).matches())
            // Table options after the column list (WITH ...) have no meaning for the store.
            return createTable(nullToEmpty(m.group(1)), m.group(2), splitTopLevel(m.group(3), ' ').get(0).replaceAll("^\\(|\\)$", ""));
        if ((m = INSERT.matcher(statement)).matches())
            return List.of("MERGE INTO " + listLiterals(m.group(1)));
        return List.of(listLiterals(statement));
    }

    /** CQL list literals, [1, 2], as H2 arrays, ARRAY[1, 2]. */
    private static String listLiterals(String statement)
    {
        StringBuilder sql = new StringBuilder();
        char quote = 0;
        for (char c : statement.toCharArray())
        {
            if (quote != 0)
                quote = c == quote ? 0 : quote;
            else if (c == '\'' || c == '"')
                quote = c;
            else if (c == '[')
                sql.append("ARRAY");
            sql.append(c);
        }
        return sql.toString();
    }

    private static List<String> createTable(String ifNotExists, String table, String body)
    {
        List<String> columns = new ArrayList<>();
        List<String> primaryKey = new ArrayList<>();
        for (String part : splitTopLevel(body, ','))
        {
            Matcher key = PRIMARY_KEY.matcher(part);
            if (key.matches())
            {
                // The partition key's brackets go: the store's key is the flat column list.
                primaryKey.addAll(splitTopLevel(key.group(1).replaceAll("[()]", ""), ','));
                continue;
            }
            Matcher column = COLUMN.matcher(part);
            if (!column.matches())
                throw new IllegalArgumentException("Cannot read the column definition: " + part);
            String cqlType = column.group(2).trim().toLowerCase(Locale.ROOT);
            columns.add(column.group(1) + " " + sqlType(cqlType) + " COMMENT '" + cqlType + "'");
            if (column.group(3) != null)
                primaryKey.add(column.group(1));
        }
        columns.add("PRIMARY KEY (" + String.join(", ", primaryKey) + ")");
        return List.of("CREATE TABLE " + ifNotExists + table + " (" + String.join(", ", columns) + ")");
    }

    /** The H2 type that holds values of a CQL type; lists and sets are arrays. */
    static String sqlType(String cqlType)
    {
        String type = cqlType.replaceAll("^frozen\\s*<(.*)>$", "$1").trim();
        Matcher collection = COLLECTION.matcher(type);
        if (collection.matches())
            return sqlType(collection.group(1)) + " ARRAY";
        switch (type)
        {
            case "text": case "varchar": case "ascii": case "inet": return "VARCHAR";
            case "int": return "INTEGER";
            case "bigint": case "counter": return "BIGINT";
            case "smallint": return "SMALLINT";
            case "tinyint": return "TINYINT";
            case "varint": return "NUMERIC(1000)";
            case "decimal": return "DECFLOAT";
            case "float": return "REAL";
            case "double": return "DOUBLE PRECISION";
            case "boolean": return "BOOLEAN";
            case "blob": return "VARBINARY";
            case "timestamp": return "TIMESTAMP";
            case "date": return "DATE";
            case "time": return "TIME";
            case "uuid": case "timeuuid": return "UUID";
            default: return "JAVA_OBJECT";
        }
    }

    /** Splits on the separator where it is outside brackets and quotes, trimming the parts. */
    static List<String> splitTopLevel(String text, char separator)
    {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        char quote = 0;
        StringBuilder current = new StringBuilder();
        for (char c : text.toCharArray())
        {
            if (quote != 0)
                quote = c == quote ? 0 : quote;
            else if (c == '\'' || c == '"')
                quote = c;
            else if (c == '(' || c == '<')
                depth++;
            else if (c == ')' || c == '>')
                depth--;
            else if (c == separator && depth == 0)
            {
                parts.add(current.toString().trim());
                current.setLength(0);
                continue;
            }
            current.append(c);
        }
        parts.add(current.toString().trim());
        parts.removeIf(String::isEmpty);
        return parts;
    }

    private static String nullToEmpty(String s)
    {
        return s == null ? "" : s;
    }
}

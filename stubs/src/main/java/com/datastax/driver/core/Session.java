// Stand-in of the Java driver's Session (see README): one JDBC connection to the node stand-in's
// store; each statement goes through Cql's translation, its values bound as parameters.
package com.datastax.driver.core;

import java.io.Closeable;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;

import com.datastax.driver.core.exceptions.DriverException;
import org.apache.cassandra.utils.ByteBufferUtil;

public class Session implements Closeable
{
    private final Cluster cluster;
    private final Connection connection;

    Session(Cluster cluster, Connection connection)
    {
        this.cluster = cluster;
        this.connection = connection;
    }

    public Cluster getCluster()
    {
        return cluster;
    }

    /** Runs one CQL statement; the result holds the rows of its last SQL statement, if any. */
    public ResultSet execute(String query, Object... values)
    {
        ResultSet result = new ResultSet();
        try
        {
            for (String sql : Cql.toSql(query))
            {
                try (PreparedStatement statement = connection.prepareStatement(sql))
                {
                    // Values given to a statement without markers are ignored here, while the
                    // driver sends them and Cassandra rejects the wrong count of bound values.
                    if (statement.getParameterMetaData().getParameterCount() > 0)
                        for (int i = 0; i < values.length; i++)
                            statement.setObject(i + 1, toStore(values[i]));
                    if (statement.execute())
                        result = new ResultSet(statement.getResultSet());
                }
            }
            return result;
        }
        catch (SQLException e)
        {
            throw new DriverException(e.getMessage(), e);
        }
    }

    private static Object toStore(Object value)
    {
        if (value instanceof Collection)
            return ((Collection<?>) value).stream().map(Session::toStore).toArray();
        if (value instanceof ByteBuffer)
            return ByteBufferUtil.getArray((ByteBuffer) value);
        if (value instanceof Date && !(value instanceof Timestamp))
            return new Timestamp(((Date) value).getTime());
        return value;
    }

    @Override
    public void close()
    {
        try
        {
            connection.close();
        }
        catch (SQLException e)
        {
            throw new DriverException(e.getMessage(), e);
        }
    }
}

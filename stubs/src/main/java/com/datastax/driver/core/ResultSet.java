// Stand-in of the Java driver's ResultSet (see README): the rows a statement gave, read at once.
package com.datastax.driver.core;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ResultSet implements Iterable<Row>
{
    private final List<Row> rows = new ArrayList<>();

    ResultSet()
    {
    }

    ResultSet(java.sql.ResultSet result) throws SQLException
    {
        while (result.next())
            rows.add(new Row(result));
    }

    /** The next row, or null when there is none. */
    public Row one()
    {
        return rows.isEmpty() ? null : rows.remove(0);
    }

    public List<Row> all()
    {
        List<Row> all = new ArrayList<>(rows);
        rows.clear();
        return all;
    }

    @Override
    public Iterator<Row> iterator()
    {
        return all().iterator();
    }
}

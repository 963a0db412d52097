/*
 * Unchecked exception the client-tool commands throw to report connection, authentication and
 * export failures.
 */
package com.datastax.bdp.tools;

public class DseClientToolException extends RuntimeException
{
    public DseClientToolException(String message)
    {
        super(message);
    }

    public DseClientToolException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

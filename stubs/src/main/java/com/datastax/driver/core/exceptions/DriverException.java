// Stand-in of the Java driver's base exception.
package com.datastax.driver.core.exceptions;

public class DriverException extends RuntimeException
{
    public DriverException(String message)
    {
        super(message);
    }

    public DriverException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

// Stand-in of the Java driver's exception for no node answering at the contact points.
package com.datastax.driver.core.exceptions;

public class NoHostAvailableException extends DriverException
{
    public NoHostAvailableException(String message)
    {
        super(message);
    }
}

// Stand-in of the Java driver's exception for a node that did not answer in time.
package com.datastax.driver.core.exceptions;

public class OperationTimedOutException extends DriverException
{
    public OperationTimedOutException(String message)
    {
        super(message);
    }
}

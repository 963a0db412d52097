// Stand-in of the Java driver's exception for credentials that the node refuses.
package com.datastax.driver.core.exceptions;

public class AuthenticationException extends DriverException
{
    public AuthenticationException(String message)
    {
        super(message);
    }
}

/*
 * Unchecked error whose message names the request that was invalidated.
 */
package app.worker;

public class InvalidatedRequestException extends RuntimeException
{
    public InvalidatedRequestException(String request)
    {
        super(String.format("Request to %s was invalidated", request));
    }
}

/*
 * Unchecked exception that carries only a text reason.
 */
package delaunay;

public class SweepException extends RuntimeException
{
    public SweepException(String reason)
    {
        super(reason);
    }
}

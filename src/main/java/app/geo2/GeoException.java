/*
 * Unchecked exception that carries only a message, so methods need not declare it.
 */
package app.geo2;

public class GeoException extends RuntimeException {

    public GeoException(String message) {
        super(message);
    }
}

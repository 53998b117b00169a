/*
 * Unchecked exception that carries a message and, optionally, a cause.
 */
package api.request;

public class ApiException extends RuntimeException {
    public ApiException(String message) {
        super(message);
    }

    public ApiException(String message, Throwable t) {
        super(message, t);
    }
}

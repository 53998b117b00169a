package app.request;

/**
 * Unchecked error raised by request tasks; its message carries a server error code or cause
 * message.
 */
public class RequestException extends RuntimeException {

    public RequestException(String detailMessage) {
        super(detailMessage);
    }

    public RequestException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}

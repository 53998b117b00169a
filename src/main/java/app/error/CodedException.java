/*
 * An exception that carries a numeric code in the public field code alongside its required
 * message.
 */
package app.error;

import com.google.android.gms.common.internal.Preconditions;

public class CodedException extends Exception {

    public final int code;

    public CodedException(String message, int code) {
        // checkNotEmpty rejects a null or empty message with IllegalArgumentException before the
        // exception is constructed.
        super(Preconditions.checkNotEmpty(message, "Provided message must not be empty."));
        this.code = code;
    }

    public CodedException(String message, int code, Throwable cause) {
        super(Preconditions.checkNotEmpty(message, "Provided message must not be empty."), cause);
        this.code = code;
    }

}

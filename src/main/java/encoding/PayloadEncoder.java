package encoding;

import entity.RequestBody;

import java.nio.charset.Charset;

/**
 * Turns a request body into the bytes written to the connection.
 */
public final class PayloadEncoder {

    public static byte[] encode(RequestBody body) {
        // A null or unknown charset name throws instead of falling back to a default.
        return body.content.getBytes(Charset.forName(body.charset));
    }
}

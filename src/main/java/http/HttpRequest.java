package http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

/**
 * Opens the connection of one request: every call to the server (ApiRequest2, NetworkRequest, the
 * file workers and the download loaders) gets its HttpURLConnection here.
 */
public class HttpRequest {

    public final URL url;

    public HttpRequest(URL url) {
        this.url = url;
    }

    /**
     * Returns the connection, not yet connected, with the request method set; the caller adds
     * headers and body. A connection that does not know PATCH (the JVM's, unlike Android's) sends
     * it as POST with the header X-HTTP-Method-Override: PATCH.
     */
    public HttpURLConnection openConnection(String method) throws IOException {
        // The cast holds only for http and https URLs.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        try {
            connection.setRequestMethod(method);
        } catch (ProtocolException e) {
            // Only PATCH gets the fallback; other unknown methods still throw.
            if (!"PATCH".equals(method)) {
                throw e;
            }

            connection.setRequestMethod("POST");
            // The server has to honour this header to treat the POST as a PATCH.
            connection.setRequestProperty("X-HTTP-Method-Override", method);
        }

        return connection;
    }
}

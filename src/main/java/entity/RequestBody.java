package entity;

/**
 * A text body to send and the charset it is sent in.
 */
public class RequestBody {

    public final String content;
    /**
     * A charset name as accepted by Charset.forName, for example UTF-8.
     */
    public final String charset;

    public RequestBody(String content, String charset) {
        this.content = content;
        this.charset = charset;
    }
}

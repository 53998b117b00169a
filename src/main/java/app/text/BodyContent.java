package app.text;

import android.content.Context;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A message body as the server sends it: either HTML or plain text. getRaw gives it unchanged;
 * resolve gives the form the message view shows in its web view, where plain text is escaped and
 * its line breaks kept. The feed reader takes the declared encoding, the parts and the plain text of
 * feed texts from it.
 */
public class BodyContent {

    private static final Pattern HTML_TAG = Pattern.compile("<\\s*(html|body|div|p|br|table|span|a|img)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern ENCODING = Pattern.compile("encoding\\s*=\\s*[\"']([A-Za-z0-9._-]+)[\"']");

    private final String raw;

    public BodyContent(String raw) {
        this.raw = raw == null ? "" : raw;
    }

    public String getRaw() {
        return raw;
    }

    public boolean isHtml() {
        return HTML_TAG.matcher(raw).find();
    }

    public String resolve(Context context) {
        if (isHtml()) {
            return raw;
        }

        // "a < b\nc" becomes "a &lt; b<br>c"
        return TextUtils.htmlEncode(raw).replace("\r\n", "\n").replace("\n", "<br>");
    }

    /**
     * The encoding an XML declaration names: "utf-8" for {@code <?xml version="1.0"
     * encoding="utf-8"?>}; null when the text names none.
     */
    public String getEncoding() {
        Matcher matcher = ENCODING.matcher(raw);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * The parts of the text between the separators, a regular expression as in String.split.
     */
    public List<String> split(String separator) {
        return Arrays.asList(raw.split(separator));
    }

    /**
     * The text without its HTML tags; entities are kept as they are.
     */
    public String toPlainText() {
        return raw.replaceAll("<[^>]*>", "");
    }
}

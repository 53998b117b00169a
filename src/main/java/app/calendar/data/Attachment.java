/*
 * Wraps one attachment JSON object as public string fields that the getters below return.
 */
package app.calendar.data;

import org.json.JSONObject;

public class Attachment {

    public String fileName;
    public String formatType;
    public String uri;
    public String valueEncoding;
    public String data;

    public Attachment(JSONObject _source) {
        super();

        // Fields are read in order, so a missing key or a null source stops the reads there and
        // prints the stack trace. Fields already read keep their values and the rest stay null,
        // while a missing formatType falls back to the octet-stream default.
        try {
            if (_source == null) throw new UnsupportedOperationException();
            this.formatType = _source.optString("formatType", "application/octet-stream");
            this.uri = _source.getString("uri");
            this.fileName = _source.getString("fileName");
            this.data = _source.getString("data");
            this.valueEncoding = _source.getString("valueEncoding");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String getExtension() {
        // Takes the text after the last dot, so "a.tar.gz" gives "gz". With no dot, lastIndexOf
        // returns -1 and the whole name comes back.
        int position = this.fileName.lastIndexOf(".");
        return this.fileName.substring(position + 1);
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getFormatType() {
        return this.formatType;
    }

    public String getUri() {
        return this.uri;
    }
}

package attachments;

import android.content.Context;

import app.request.HttpRequest;

import org.json.JSONObject;

/**
 * Removes attachments from an event (DELETE "event/{calendar}/{event}/attachment" with a JSON body
 * of the file uris). The caller sets url, method, body and the token. A success has no result.
 */
public class AttachmentRemoveRequest extends HttpRequest {

    public final long calendarId;
    public final long eventId;

    public AttachmentRemoveRequest(String name, Context context, long calendarId, long eventId) {
        super(name, context);
        this.calendarId = calendarId;
        this.eventId = eventId;
    }

    @Override
    public Object parseResponse(JSONObject json) {
        // Only the success matters: the body is never read, so every parsed response gives null.
        return null;
    }
}

package attachments;

import android.content.Context;

import app.calendar.data.Attachment;
import app.request.HttpRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adds attachments to an event: cloud files ("event/{calendar}/{event}/attachment/uploadFromCloud",
 * a JSON body of file ids) or one local file ("…/uploadFromDisk?fileName=", the file as body). The
 * caller sets url, method, body or file and the token. The result is the first attachment the
 * server lists back, or null.
 */
public class CloudAttachmentUploadRequest extends HttpRequest {

    public final long calendarId;
    public final long eventId;

    public CloudAttachmentUploadRequest(String name, Context context, long calendarId, long eventId) {
        super(name, context);
        this.calendarId = calendarId;
        this.eventId = eventId;
    }

    @Override
    public Object parseResponse(JSONObject json) {
        // Null when the key is missing or is not an array. An empty list also ends in a null
        // result.
        JSONArray attachments = json.optJSONArray("attachments");
        if (attachments == null || attachments.length() == 0) {
            return null;
        }
        // Only the first entry is turned into an Attachment. For one local file that is the
        // upload; further entries from a cloud upload are dropped.
        return new Attachment(attachments.optJSONObject(0));
    }
}

/*
 * Fails before connecting when there is no context or signed-in user. It then opens the inherited
 * url with the inherited method and headers, rejects any status but 200, and streams the body into
 * the cache file while posting progress. Every error leaves as a RequestException, and the
 * connection is closed on both paths.
 */
package app.calendar.attachment;

import android.content.Context;

import app.auth2.SessionManager;
import app.cache3.CacheStorage;
import app.calendar.data.Attachment;
import app.request.ApiRequest;
import app.request.RequestException;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Downloads one attachment of an event (GET "event/{calendar}/{event}/attachment?fileUri=&fileName=",
 * the caller sets url and token) into the user's cache folder under the attachment's file name.
 * Progress is posted in steps of 5 percent when the size is known; the result is the file.
 */
public class AttachmentRequest extends ApiRequest {

    public final long calendarId;
    public final long eventId;
    public final Attachment attachment;
    /**
     * Last percent posted; it starts at 0, so 0 is never posted.
     */
    public int progress;

    public AttachmentRequest(String name, Context context, long calendarId, long eventId, Attachment attachment) {
        super(name, context);
        this.calendarId = calendarId;
        this.eventId = eventId;
        this.attachment = attachment;
        setMethod("GET");
        setAccept("*/*");
    }

    @Override
    public Object call() {
        Context context = (Context) contextRef.get();
        XwUser user = SessionManager.getCurrentUser();

        if (context == null || user == null) {
            throw new RequestException("E_NO_SESSION");
        }

        HttpURLConnection connection = null;

        try {
            connection = new http.HttpRequest(new URL(url)).openConnection(method);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", accept);

            // Headers go after Accept, so an Accept entry here replaces the one set above.
            for (Object o : headers.entrySet()) {
                Map.Entry kv = (Map.Entry) o;
                connection.setRequestProperty((String) kv.getKey(), (String) kv.getValue());
            }

            int httpResult = connection.getResponseCode();

            if (httpResult != HttpURLConnection.HTTP_OK) {
                // Example: a 404 gives "E_HTTP_404", before any file is created.
                throw new RequestException("E_HTTP_" + httpResult);
            }

            // Only the last path part of the name is used, so "a/b.pdf" is stored as "b.pdf" right
            // in the cache folder.
            File file = new File(CacheStorage.getCacheDir(context, user.getId()), new File(attachment.getFileName()).getName());
            // This is -1 when the length is unknown, and then no progress is posted.
            long total = connection.getContentLengthLong();
            long written = 0;

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;

                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    written += read;

                    if (total > 0) {
                        // Progress is only checked at the end of each read, so steps crossed
                        // inside one read are skipped. Example: with total 100000 and full
                        // 8192-byte reads, the percents are 8, 16, 24, 32 and then 40, and 40 is
                        // the first one posted.
                        int percent = (int) (written * 100 / total);

                        if (percent != progress && percent < 100 && percent % 5 == 0) {
                            progress = percent;
                            postResult(percent);
                        }
                    }
                }
            }

            return file;
        } catch (RequestException e) {
            throw e;
        } catch (Exception e) {
            throw new RequestException(e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

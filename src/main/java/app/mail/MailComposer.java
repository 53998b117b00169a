package app.mail;

import android.content.Context;

import app.auth2.BaseActivity;
import app.auth2.MainActivityBase;
import app.auth2.SessionManager;
import app.cache3.CacheStorage;
import app.compose.MailboxComposeFragment;
import app.db.message.MessageType;

import de.almelor.project.android.xworks.components.cloud.services.XwFileDownloadWorker;
import de.almelor.project.android.xworks.components.cloud.services.XwFileJob;
import de.almelor.project.android.xworks.components.cloud.services.XwFileUploadWorker;
import de.almelor.project.android.xworks.components.message.cache.XwMessage;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Opens the mail composer on the main screen (new mail, reply, forward, draft, or a mail with
 * attachments) and queues the file transfers that cloud actions need.
 */
public class MailComposer {

    public final Context context;

    public MailComposer(Context context) {
        this.context = context;
    }

    /**
     * A name for a new file (scan, photo) made from the current date and time, e.g.
     * "20240131_142500".
     */
    public static String generateFileName() {
        // Locale.ROOT keeps ASCII digits in any device language. The time is local and precise to
        // the second, so two names made in the same second are equal.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date());
    }

    public void compose(BaseActivity activity, int action, MessageType type, XwMessage message, List recipients) {
        compose(activity, action, type, message, recipients, null, false);
    }

    /**
     * Shows the composer over the main screen. action is the composer's message action (1 a new
     * mail, 0 a reply); recipients and attachments may be null. Nothing happens outside the main
     * screen.
     */
    public void compose(BaseActivity activity, int action, MessageType type, XwMessage message, List recipients, List attachments, boolean isDraft) {
        // Outside the main screen or without a signed-in user, the call is dropped and the caller
        // is not told.
        if (!(activity instanceof MainActivityBase) || SessionManager.getCurrentUser() == null) {
            return;
        }
        MailboxComposeFragment fragment = MailboxComposeFragment.newInstance(action, type, message, recipients, attachments, isDraft);
        ((MainActivityBase) activity).showContentFragment(fragment);
    }

    /**
     * Queues the download of one cloud file; properties carry the worker's input (the file uuid,
     * and a target directory when the file goes elsewhere than the cache).
     */
    public void enqueueDownload(Map<String, Object> properties, String fileUuid, int notificationId, int actionId) {
        // The caller's map is changed in place and keeps these keys afterwards.
        properties.put(XwFileJob.notificationIdKey, notificationId);
        properties.put(XwFileDownloadWorker.actionIdKey, actionId);
        XwFileDownloadWorker.enqueueDownload(context, properties, fileUuid);
    }

    /**
     * Queues the upload of the file at path. The worker deletes the file it uploads, so a copy in
     * the account's cache is handed over and the caller's file stays as it is.
     */
    public void enqueueUpload(Map<String, Object> properties, String path, int notificationId) {
        if (SessionManager.getCurrentUser() == null) {
            return;
        }
        long userId = SessionManager.getCurrentUser().getId();
        File source = new File(path);
        File copy;
        try {
            // The "upload" prefix with the current millis keeps copies of files with the same name
            // apart in the user's cache.
            copy = CacheStorage.copyToCacheWithPrefix(context, source, userId, "upload" + System.currentTimeMillis(), source.getName());
        } catch (IOException e) {
            // If the copy fails, nothing is queued and the caller is not told.
            e.printStackTrace();
            return;
        }
        properties.put(XwFileUploadWorker.FILE_PATH_KEY, copy.getPath());
        properties.put(XwFileUploadWorker.USER_ID_KEY, userId);
        properties.put(XwFileUploadWorker.NOTIFICATION_ID_KEY, notificationId);
        // The folder uuid must already be in properties. A value there that is not a String throws
        // ClassCastException.
        XwFileUploadWorker.enqueueUpload(context, properties, (String) properties.get(XwFileUploadWorker.FOLDER_UUID_KEY));
    }
}

/*
 * Inspects an incoming intent. When it carries shared plain text or a content URI, the intent is
 * parked in static fields of SessionManager for later handling. Other intents store nothing and
 * leave earlier pending values in place. handleIntent drops null intents before processIntent
 * runs.
 */
package app.core;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.auth2.SessionManager;

public class IntentHandler {

    /**
     * Returns the first clip item's URI, or null. The intent itself must be non-null.
     */
    public final Uri getUriFromIntent(Intent intent) {
        if (intent.getClipData() != null) {
            ClipData clipData = intent.getClipData();
            if (clipData.getItemCount() > 0) {
                ClipData.Item item = clipData.getItemAt(0);
                if (item.getUri() != null) {
                    return item.getUri();
                }
            }
        }
        return null;
    }

    public void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        processIntent(intent);
    }

    public final void processIntent(Intent intent) {
        Uri uri = null;
        Bundle extras = intent.getExtras();

        if (extras != null) {
            // If the stream extra is not a Uri, the cast fails, the exception is printed, and uri
            // stays null.
            try {
                uri = (Uri) extras.get(Intent.EXTRA_STREAM);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        String action = intent.getAction();
        String type = intent.getType();

        // Check for shared text/plain
        if (Intent.ACTION_SEND.equals(action) && type != null && "text/plain".equals(type)) {
            // A plain-text share with a text extra takes priority over any attached URI: both the
            // intent and the text are stored, and the method returns.
            String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (sharedText != null) {
                SessionManager.pendingIntent = intent;
                SessionManager.pendingAction = sharedText;
                return;
            }
        }

        // A view or share intent with a stream URI is stored. A share intent whose URI is only in
        // its clip data is stored through the fallback branch.
        if ((Intent.ACTION_VIEW.equals(action) && uri != null) ||
            (Intent.ACTION_SEND.equals(action) && uri != null)) {
            SessionManager.pendingIntent = intent;
        } else if (Intent.ACTION_SEND.equals(action) && getUriFromIntent(intent) != null) {
            SessionManager.pendingIntent = intent;
        }
    }
}

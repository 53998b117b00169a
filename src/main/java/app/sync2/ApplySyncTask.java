/*
 * Applies a server sync payload to the local widget table on a background thread. The first
 * JSONObject may carry arrays under "new", "changed" and "deleted" and a single object under
 * "widget". Each key that is present is handled in that order and in its own transaction, so a
 * failure rolls back only that part while earlier parts stay committed. Nothing runs without a
 * payload, a live context and a signed-in user, and the result is always null.
 */
package app.sync2;

import android.content.Context;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;

import java.lang.ref.WeakReference;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import app.auth2.SessionManager;
import app.jalrerex.WidgetTable;

public abstract class ApplySyncTask extends android.os.AsyncTask<JSONObject, Void, JSONArray> {

    public final WeakReference<Context> contextRef;

    public ApplySyncTask(Context ctx) {
        this.contextRef = new WeakReference<>(ctx);
    }

    @Override
    public JSONArray doInBackground(JSONObject ... params) {
        // Acquire current user for DB updates
        XwUser user = SessionManager.getCurrentUser();
        WidgetTable wt = new WidgetTable();
        // Only the first parameter is read; any further arguments are ignored.
        JSONObject data = (params != null && params.length > 0) ? params[0] : null;
        Context appContext = contextRef.get();
        if (data == null || appContext == null || user == null) {
            return null;
        }

        // Handle new widgets
        if (!data.isNull("new")) {
            // isNull is also true for a missing key, so absent sections are simply skipped.
            SQLiteDatabase db = SessionManager.getWritableDatabase();
            try {
                db.beginTransaction();
                wt.upsertFromJson(appContext, db, data.getJSONArray("new"), user.getId(), true);
                db.setTransactionSuccessful();
            } catch (Exception x) {
                x.printStackTrace();
            } finally {
                // endTransaction without setTransactionSuccessful rolls back, so a JSON or
                // database error discards the whole "new" batch.
                db.endTransaction();
            }
        }

        // Handle changed widgets
        if (!data.isNull("changed")) {
            SQLiteDatabase db = SessionManager.getWritableDatabase();
            try {
                db.beginTransaction();
                wt.upsertFromJson(appContext, db, data.getJSONArray("changed"), user.getId(), true);
                db.setTransactionSuccessful();
            } catch (Exception x) {
                x.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }

        // Handle deleted widgets
        if (!data.isNull("deleted")) {
            SQLiteDatabase db = SessionManager.getWritableDatabase();
            try {
                db.beginTransaction();
                // Deletions go through deleteMissing with the same user id; how the array's
                // entries are matched is up to WidgetTable.
                wt.deleteMissing(appContext, db, data.getJSONArray("deleted"), user.getId());
                db.setTransactionSuccessful();
            } catch (Exception x) {
                x.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }

        // Apply single widget
        if (!data.isNull("widget")){
            SQLiteDatabase db = SessionManager.getWritableDatabase();
            // The single object is wrapped in a one-element array so the same upsert path serves
            // it, here with false where the batch sections pass true. Errors in this section roll
            // back without being logged.
            JSONArray wrap = new JSONArray();
            db.beginTransaction();
            try {
                wrap.put(data.getJSONObject("widget"));
                wt.upsertFromJson(appContext, db, wrap, user.getId(), false);
                db.setTransactionSuccessful();
            } catch (Exception x) {

            } finally {
                db.endTransaction();
            }
        }

        // Reached in every case, so callers learn nothing about success from the result.
        return null;
    }
}

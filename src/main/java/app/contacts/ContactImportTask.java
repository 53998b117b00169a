/*
 * Writes a downloaded contact list into the local database in the background, then reloads the
 * list view. importContacts upserts the JSON array under "contactList" in one transaction. Only if
 * that succeeds does it delete, in a second transaction, the rows that deleteNotSynced selects by
 * the view's timestamp. That delete is scoped to the folder when the folder id is positive, and to
 * the user otherwise. deliverImport then asks the view to reload its list through loadContactList.
 */
package app.contacts;

import android.os.AsyncTask;

import app.auth2.SessionManager;
import contacts.db.ContactTable;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;

import java.lang.ref.WeakReference;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactImportTask extends AsyncTask<JSONObject, Void, JSONArray> {

	/**
	 * Weak link to the view; a cleared reference stops both the import and the reload.
	 */
	public final WeakReference owner;

	public ContactImportTask(ContactListView view) {
		this.owner = new WeakReference(view);
	}

	/**
	 * Always returns null, because the work is the change to the database. It returns early with
	 * no writes when the JSON, view, context or user is missing, or when "contactList" is absent
	 * or null.
	 */
	public JSONArray importContacts(JSONObject[] params) {
		XwUser curUser = SessionManager.getCurrentUser();
		ContactTable contactTable = new ContactTable();
		JSONObject json = null;
		if ((params != null) && (params.length > 0)) {
			json = params[0];
		}
		ContactListView view = (ContactListView)this.owner.get();
		if ((json == null) || (view == null) || (view.getContext() == null) || (curUser == null)) {
			return null;
		}
		long folderId = view.getFolderId();

		if (json.isNull("contactList")) {
			return null;
		}

		SQLiteDatabase wrDb = SessionManager.getWritableDatabase();
		try {
			wrDb.beginTransaction();
			JSONArray jArray = json.getJSONArray("contactList");
			// The same view timestamp is passed here and to deleteNotSynced below, which ties the
			// two steps to one sync.
			contactTable.upsertContacts(view.getContext(), wrDb, jArray, curUser.getId(), view.getTimestamp(), true);
			wrDb.setTransactionSuccessful();
		}
		catch (Exception e) {
			e.printStackTrace();
			// Returning here skips the delete step, so a failed upsert never removes local rows.
			return null;
		}
		finally {
			wrDb.endTransaction();
		}

		// A separate transaction, run only when the upsert above did not fail.
		try {
			wrDb.beginTransaction();
			if (folderId > 0L) {
				contactTable.deleteNotSynced(view.getContext(), wrDb, view.getTimestamp(), folderId, true);
			} else {
				contactTable.deleteNotSynced(view.getContext(), wrDb, view.getTimestamp(), curUser.getId(), false);
			}
			wrDb.setTransactionSuccessful();
		}
		catch (Exception e) {
			// A failed delete is only printed; the upserted rows stay committed from the first
			// transaction.
			e.printStackTrace();
		}
		finally {
			wrDb.endTransaction();
		}

		return null;
	}

	/**
	 * Runs on the main thread and reloads the list only while the view and its config still exist;
	 * the null result is ignored.
	 */
	public void deliverImport(JSONArray result) {
		super.onPostExecute(result);
		ContactListView view = (ContactListView)this.owner.get();
		if ((view != null) && (view.getConfig() != null)) {
			view.loadContactList(true, view.getConfig());
		}
	}

	@Override
	public JSONArray doInBackground(JSONObject[] params) {
		return importContacts(params);
	}
	
	@Override
	public void onPostExecute(JSONArray result) {
		deliverImport(result);
	}
	
}

/*
 * Saves one contact in the background, then asks the owning list view to reload its current
 * contact. The owner is held weakly, so each step checks it is still alive. The write goes through
 * the contact table inside one database transaction, and the reload runs whether or not the save
 * succeeded.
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

public class ContactSaveTask extends AsyncTask<JSONObject, Integer, JSONArray>
{
    /**
     * Weak, so a pending task does not keep the view alive after it is gone.
     */
    public final WeakReference<ContactListView> ownerRef;

    public ContactSaveTask(final ContactListView owner)
    {
        this.ownerRef = new WeakReference<>(owner);
    }

    @Override
    public JSONArray doInBackground(final JSONObject... messages)
    {
        final XwUser user = SessionManager.getCurrentUser();
        final ContactTable contactTable = new ContactTable();
        // Only the first argument is used; any others are ignored.
        final JSONObject data = messages != null && messages.length > 0 ? messages[0] : null;
        final ContactListView owner = this.ownerRef.get();

        if (data != null && owner != null && owner.getContext() != null && user != null && data.isNull("contact") == false)
        {
            final JSONArray contacts = new JSONArray();
            final SQLiteDatabase db = SessionManager.getWritableDatabase();

            db.beginTransaction();
            try {
                // The single contact is wrapped in an array because the upsert takes a list.
                contacts.put(data.getJSONObject("contact"));

                contactTable.upsertContacts(owner.getContext(), db, contacts, user.getId(), owner.getTimestamp(), false);
                // Reached only when the upsert does not throw; otherwise endTransaction in the
                // finally block rolls the writes back.
                db.setTransactionSuccessful();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                db.endTransaction();
            }
        }

        // Always null, so onPostExecute cannot tell success from failure.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    public void onPostExecute(JSONArray result)
    {
        super.onPostExecute(result);

        final ContactListView owner = this.ownerRef.get();

        if (owner != null && owner.getConfig() != null) {
            owner.loadCurrentContact(true, false, owner.getConfig());
        }
    }
}

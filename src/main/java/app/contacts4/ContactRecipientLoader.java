/*
 * Loads message recipients in the background and hands them to a FileSelectCallback.
 * searchRecipients runs a ContactListQuery, which searches the local recipient table for a query
 * string and delivers the matches. loadRecipients runs a ContactNameQuery when contacts may be
 * read; it copies names from the device contacts provider into that table and then signals the
 * callback with an empty list. For EMAIL, that copy stores one entry per email address instead of
 * names. Both tasks hold the context and callback only weakly, use user id 0 when nobody is signed
 * in, and return how many recipients they produced.
 */
package app.contacts4;

import app.db.message.MessageRecipientTable;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import de.almelor.project.android.xworks.components.message.cache.XwMessageRecipient;

import app.core.Paginator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import app.ui2.BaseDialogFragment;

import app.auth2.SessionManager;

import app.messages.sync.MessageCacheManager;

import app.helper.BaseHelper;
import app.helper.FileSelectCallback;

public class ContactRecipientLoader extends BaseHelper {

    public ContactRecipientLoader(Context context) {
        super(context);
    }

    /**
     * Submits the search to the given executor and starts a separate thread whose only job is to
     * wait on the Future, so an exception thrown inside the task gets printed. The caller returns
     * at once, and results arrive through the callback.
     */
    public void searchRecipients(final BaseDialogFragment baseDialogFragment, ExecutorService executor, String query, FileSelectCallback fileSelectCallback, RecipientType type) {
        long userId = SessionManager.getCurrentUser() == null ? 0 : SessionManager.getCurrentUser().getId();
        Future<Integer> f = executor.submit(new ContactListQuery(context, userId, query, fileSelectCallback, type));
        new Thread(() -> {
            try {
                f.get();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * The contact import runs only when READ_CONTACTS is granted, but the folder load on
     * messageCacheManager is requested in every case, on the calling thread and without waiting
     * for the import to finish.
     */
    public void loadRecipients(final BaseDialogFragment baseDialogFragment, ExecutorService executor, FileSelectCallback fileSelectCallback, MessageCacheManager messageCacheManager, long folderId, RecipientType type) {
        long userId = SessionManager.getCurrentUser() == null ? 0 : SessionManager.getCurrentUser().getId();
        if (baseDialogFragment.hasPermissions(Manifest.permission.READ_CONTACTS)) {
            Future<Integer> f = executor.submit(new ContactNameQuery(context, userId, fileSelectCallback, type));
            new Thread(() -> {
                try {
                    f.get();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        }
        messageCacheManager.loadFolder(true, folderId, Paginator.createUnlimited());
    }

    /**
     * Within these tasks only EMAIL changes how ContactNameQuery builds entries; ContactListQuery
     * passes the value on to the recipient table unchanged.
     */
    public enum RecipientType {
        ALL,
        PHONE,
        MOBILE,
        FAX,
        EMAIL,
        NONE
    };

    /**
     * Searches already stored recipients for one user; the weak references let a pending task
     * avoid keeping a closed screen or its callback in memory.
     */
    public static class ContactListQuery implements Callable<Integer> {

        public final WeakReference<Context> contextRef;
        public final WeakReference<FileSelectCallback> listenerRef;
        public final long userId;
        public final String query;
        public final RecipientType type;

        public ContactListQuery(Context context, long userId, String query, FileSelectCallback fileSelectCallback, RecipientType type) {
            this.contextRef = new WeakReference<>(context);
            this.listenerRef = new WeakReference<>(fileSelectCallback);
            this.userId = userId;
            this.query = query;
            this.type = type;
        }

        @Override
        public Integer call() {
            Context context = this.contextRef.get();
            // If the context has been collected, the search is skipped, the callback is not
            // touched and 0 is reported.
            if (context == null) return 0;

            List<XwMessageRecipient> recipients = queryContacts(context, userId, type);
            FileSelectCallback cb = this.listenerRef.get();
            if (cb != null) {
                cb.setItems(recipients);
                // The callback is a Runnable: it runs on the main thread when it asks for that,
                // otherwise directly on this executor thread right after its items are set.
                if (cb.shouldPostToMainThread()) {
                    new Handler(Looper.getMainLooper()).post(cb);
                } else cb.run();
            }
            return recipients.size();
        }

        /**
         * Reads the query field rather than a parameter; the context argument is not used, and 30
         * is passed through as the table's last argument.
         */
        public final List<XwMessageRecipient> queryContacts(final Context context, final long userId, final RecipientType type) {
            MessageRecipientTable mrt = new MessageRecipientTable();
            return mrt.searchRecipients(SessionManager.getReadableDatabase(), userId, query, type, 30);
        }
    }

    /**
     * Imports the device's contacts into the recipient table for the user id captured at
     * construction.
     */
    public static class ContactNameQuery implements Callable<Integer> {

        public final WeakReference<Context> contextRef;
        public final WeakReference<FileSelectCallback> listenerRef;
        public final long userId;
        public final RecipientType type;

        public ContactNameQuery(Context context, long userId, FileSelectCallback fileSelectCallback, RecipientType type) {
            this.userId = userId;
            this.type = type;
            this.contextRef = new WeakReference<>(context);
            this.listenerRef = new WeakReference<>(fileSelectCallback);
        }

        @Override
        public Integer call() {
            Context context = this.contextRef.get();
            if (context == null) return 0;

            // A limit of 0 selects the default of 9999 rows.
            int size = queryRecipients(context, type, 0);
            FileSelectCallback cb = this.listenerRef.get();

            if (cb != null) {
                // The callback gets an empty list here, not the imported rows, so it acts only as
                // a completion signal; the count goes back solely through the Future.
                cb.setItems(new ArrayList<XwMessageRecipient>(0));
                if (cb.shouldPostToMainThread()) {
                    new Handler(Looper.getMainLooper()).post(cb);
                } else cb.run();
            }
            return size;
        }

        /**
         * Reads the structured-name rows, where DATA2 and DATA3 hold given and family name, and
         * builds one recipient per row keyed by contact id. The limit rides on the sort order
         * string: limit 0 gives "contact_id LIMIT 9999", limit 25 gives "contact_id LIMIT 25".
         */
        public final int queryRecipients(Context context, RecipientType type, int limit) {
            MessageRecipientTable mrt = new MessageRecipientTable();
            String[] projection = new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.Contactables.DATA2, ContactsContract.CommonDataKinds.Contactables.DATA3 };
            String selection = String.format(Locale.getDefault(), "%s LIKE ?", ContactsContract.Data.MIMETYPE);
            String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
            String sortOrder = String.format(Locale.getDefault(), "%s LIMIT %d", ContactsContract.Data.CONTACT_ID, limit > 0 ? limit : 9999);
            Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
            List<XwMessageRecipient> recipientList = null;
            if (cursor != null && cursor.moveToFirst()) {
                recipientList = new ArrayList<>(cursor.getCount());
                do {
                    // Add name
                    XwMessageRecipient recipient = new XwMessageRecipient();
                    recipient.setId(cursor.getLong(0));
                    recipient.setFirstName(cursor.getString(1));
                    recipient.setLastName(cursor.getString(2));

                    // For EMAIL the name row itself is not stored. Each email address of that
                    // contact becomes its own recipient carrying the same names and no id, so a
                    // contact with two addresses yields two entries and one with none yields
                    // nothing.
                    if (type == RecipientType.EMAIL) {
                        Cursor subCursor = context.getContentResolver().query(
                                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                new String[]{ContactsContract.CommonDataKinds.Email.DATA1},
                                Phone.CONTACT_ID + " = ?",
                                new String[]{String.valueOf(recipient.getId())}, null);
                        if (subCursor != null && subCursor.moveToFirst()) {
                            do {
                                XwMessageRecipient sub = new XwMessageRecipient();
                                sub.setFirstName(cursor.getString(1));
                                sub.setLastName(cursor.getString(2));
                                sub.setAddress(subCursor.getString(0));
                                recipientList.add(sub);

                            } while (subCursor.moveToNext());
                        }
                        // Each per-contact cursor is closed before moving on, so cursors do not
                        // pile up while walking thousands of contacts.
                        if (subCursor != null) subCursor.close();;
                    } else {
                        recipientList.add(recipient);
                    }

                } while (cursor.moveToNext());
            }
            if (cursor != null)
                cursor.close();

            // recipientList stays null when the provider returns no cursor or no rows; that null
            // is handed to insertRecipients, and the method then reports 0.
            mrt.insertRecipients(context, SessionManager.getWritableDatabase(), userId, recipientList);
            return recipientList != null ? recipientList.size() : 0;
        }
    }
}

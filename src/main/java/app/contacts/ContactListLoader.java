/*
 * Loads the contact list for a ContactListView in the background and passes it to the view on the
 * main thread. queryContacts reads the search query, folder id and paginator from the view, and
 * the folder id chooses the source. A folder id of -98 reads the user's stored contacts plus
 * device contacts, -96 only stored contacts, -97 only device contacts, and a positive id one
 * stored folder; any other value reads nothing. Stored rows come from tbl_contact, filtered by a
 * LIKE match on last name, first name or company when a query is set. Device contacts come from
 * querySystemContacts only when includeSystemContacts is set.
 */
package app.contacts;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;

import app.auth2.SessionManager;
import app.core.Paginator;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.contact.cache.XwContact;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactListLoader extends AsyncTask<Void, Void, List> {

	/**
	 * Weak link to the view; a cleared reference makes queryContacts return null and
	 * deliverContacts do nothing.
	 */
	public final WeakReference owner;
	
	/**
	 * Forwarded to deliverResult as hasMore.
	 */
	public final boolean hasMoreData;
	
	/**
	 * Controls every device-contacts query in queryContacts.
	 */
	public final boolean includeSystemContacts;

	public ContactListLoader(ContactListView view, boolean hasMoreData, boolean includeSystemContacts) {
		this.owner = new WeakReference(view);
		this.hasMoreData = hasMoreData;
		this.includeSystemContacts = includeSystemContacts;
	}

	/**
	 * Runs on the worker thread; device contacts are added to the list first and stored rows are
	 * appended after them.
	 */
	public List queryContacts(Void[] params) {
		XwUser curUser = SessionManager.getCurrentUser();
		ContactListView view = (ContactListView)this.owner.get();
		if (view == null || curUser == null) {
			return null;
		}
		String query = view.getSearchQuery();
		long folderId = view.getFolderId();
		Paginator curPaginator = view.getPaging();
		boolean hasQuery;
		// An empty string, which getSearchQuery returns in place of null, counts as no query.
		if ((query != null) && (!query.isEmpty())) {
			hasQuery = true;
		} else {
			hasQuery = false;
		}
		List contacts = new ArrayList();
		Cursor cursor;

		if (folderId == -98L) {
			// all stored contacts, plus the device contacts when allowed
			if (!hasQuery) {
				// LIMIT uses getEndIndex with no OFFSET, so rows are always read from the first
				// one; an end index of 60 returns at most 60 rows.
				cursor = SessionManager.getReadableDatabase().rawQuery("SELECT tbl_contact._id,tbl_contact.user_fk,tbl_contact.type,tbl_contact.folder_fk,tbl_contact.first_name,tbl_contact.last_name,tbl_contact.company,tbl_contact.modified FROM tbl_contact WHERE tbl_contact.user_fk = ?  ORDER BY tbl_contact.last_name,tbl_contact.first_name,tbl_contact.company LIMIT ?;", new String[] { Long.toString(curUser.getId()), Integer.toString(curPaginator.getEndIndex()) });
			} else {
				// The query is wrapped as %query% for each of the three LIKE placeholders; "ann"
				// becomes "%ann%" and matches "Hannah".
				cursor = SessionManager.getReadableDatabase().rawQuery("SELECT tbl_contact._id,tbl_contact.user_fk,tbl_contact.type,tbl_contact.folder_fk,tbl_contact.first_name,tbl_contact.last_name,tbl_contact.company,tbl_contact.modified FROM tbl_contact WHERE tbl_contact.user_fk = ? AND (tbl_contact.last_name LIKE ? OR tbl_contact.first_name LIKE ? OR tbl_contact.company LIKE ?) ORDER BY tbl_contact.last_name,tbl_contact.first_name,tbl_contact.company LIMIT ?;", new String[] { Long.toString(curUser.getId()), String.format("%%%s%%", query), String.format("%%%s%%", query), String.format("%%%s%%", query), Integer.toString(curPaginator.getEndIndex()) });
			}
			if (includeSystemContacts) {
				// Device contacts are not limited by the paginator.
				contacts.addAll(querySystemContacts(view.getContext(), query));
			}
		} else if (folderId == -96L) {
			// all stored contacts only
			if (!hasQuery) {
				cursor = SessionManager.getReadableDatabase().rawQuery("SELECT tbl_contact._id,tbl_contact.user_fk,tbl_contact.type,tbl_contact.folder_fk,tbl_contact.first_name,tbl_contact.last_name,tbl_contact.company,tbl_contact.modified FROM tbl_contact WHERE tbl_contact.user_fk = ?  ORDER BY tbl_contact.last_name,tbl_contact.first_name,tbl_contact.company LIMIT ?;", new String[] { Long.toString(curUser.getId()), Integer.toString(curPaginator.getEndIndex()) });
			} else {
				cursor = SessionManager.getReadableDatabase().rawQuery("SELECT tbl_contact._id,tbl_contact.user_fk,tbl_contact.type,tbl_contact.folder_fk,tbl_contact.first_name,tbl_contact.last_name,tbl_contact.company,tbl_contact.modified FROM tbl_contact WHERE tbl_contact.user_fk = ? AND (tbl_contact.last_name LIKE ? OR tbl_contact.first_name LIKE ? OR tbl_contact.company LIKE ?) ORDER BY tbl_contact.last_name,tbl_contact.first_name,tbl_contact.company LIMIT ?;", new String[] { Long.toString(curUser.getId()), String.format("%%%s%%", query), String.format("%%%s%%", query), String.format("%%%s%%", query), Integer.toString(curPaginator.getEndIndex()) });
			}
		} else if (folderId == -97L) {
			// device contacts only
			if (includeSystemContacts) {
				contacts.addAll(querySystemContacts(view.getContext(), query));
			}
			// No stored rows are read, so the list holds only device contacts, or is empty when
			// they are not allowed.
			cursor = null;
		} else if (folderId > 0L) {
			if (!hasQuery) {
				cursor = SessionManager.getReadableDatabase().rawQuery("SELECT tbl_contact._id,tbl_contact.user_fk,tbl_contact.type,tbl_contact.folder_fk,tbl_contact.first_name,tbl_contact.last_name,tbl_contact.company,tbl_contact.modified FROM tbl_contact WHERE tbl_contact.user_fk = ?  AND tbl_contact.folder_fk = ?  ORDER BY tbl_contact.last_name,tbl_contact.first_name,tbl_contact.company LIMIT ?;", new String[] { Long.toString(curUser.getId()), Long.toString(folderId), Integer.toString(curPaginator.getEndIndex()) });
			} else {
				cursor = SessionManager.getReadableDatabase().rawQuery("SELECT tbl_contact._id,tbl_contact.user_fk,tbl_contact.type,tbl_contact.folder_fk,tbl_contact.first_name,tbl_contact.last_name,tbl_contact.company,tbl_contact.modified FROM tbl_contact WHERE tbl_contact.user_fk = ? AND tbl_contact.folder_fk = ? AND (tbl_contact.last_name LIKE ? OR tbl_contact.first_name LIKE ? OR tbl_contact.company LIKE ?) ORDER BY tbl_contact.last_name,tbl_contact.first_name,tbl_contact.company LIMIT ?;", new String[] { Long.toString(curUser.getId()), Long.toString(folderId), String.format("%%%s%%", query), String.format("%%%s%%", query), String.format("%%%s%%", query), Integer.toString(curPaginator.getEndIndex()) });
			}
		} else {
			// Zero and negative ids other than -98, -96 and -97 read nothing and yield an empty
			// list.
			cursor = null;
		}

		if (cursor != null && cursor.moveToFirst()) {
			do {
				XwContact contact = new XwContact();
				// Column indexes follow the SELECT list: _id, user_fk, type, folder_fk,
				// first_name, last_name, company, modified; type goes into the sort order and
				// modified into the revision.
				contact.setContactId(cursor.getLong(0));
				contact.setAccountId(cursor.getLong(1));
				contact.setSortOrder(cursor.getInt(2));
				contact.setFolderId(cursor.getLong(3));
				contact.setFirstName(cursor.getString(4));
				contact.setLastName(cursor.getString(5));
				contact.setCompany(cursor.getString(6));
				contact.setRevision(cursor.getLong(7));
				contacts.add(contact);
			} while (cursor.moveToNext());
			// merged lists must be sorted again like the SQL ordering
			if (folderId <= 0L && Build.VERSION.SDK_INT >= 24) {
				// The sort runs only when stored rows were found and only on API 24 or later;
				// otherwise device contacts stay ahead of stored ones in their own surname order.
				Collections.sort(contacts, Comparator.comparing(XwContact::getLastName).thenComparing(XwContact::getFirstName).thenComparing(XwContact::getCompany));
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return contacts;
	}
	
	/**
	 * Queries the device provider for structured-name rows whose surname or given name contains
	 * the query, sorted by surname ascending. An empty query gives "%%", which matches any row
	 * with a non-null surname or given name. Never returns null, because a null cursor or no rows
	 * give an empty list.
	 */
	public final List querySystemContacts(Context context, String query) {
		List contacts;
		
		String[] selectionArgs = new String[3];
		selectionArgs[0] = String.format("%%%s%%", query);
		selectionArgs[1] = String.format("%%%s%%", query);
		selectionArgs[2] = "vnd.android.cursor.item/name";
		String selection = String.format("(%s LIKE ? OR %s LIKE ?) AND %s LIKE ?", "data3", "data2", "mimetype");
		String sortOrder = String.format("%s ASC", "data3");
		Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { "contact_id", "data2", "data3" }, selection, selectionArgs, sortOrder);
		if (cursor != null && cursor.moveToFirst()) {
			// Sized to the cursor's row count.
			contacts = new ArrayList(cursor.getCount());
			do {
				XwContact contact = new XwContact();
				contact.setContactId(cursor.getLong(0));
				contact.setFirstName(cursor.getString(1));
				contact.setLastName(cursor.getString(2));
				contact.setFavorite(true);
				contacts.add(contact);
			} while (cursor.moveToNext());
		} else {
			contacts = null;
		}
		
		if (cursor != null) {
			cursor.close();
		}
		return contacts == null ? new ArrayList() : contacts;
	}

	/**
	 * Runs on the main thread; a null result becomes an empty list before deliverResult.
	 */
	public void deliverContacts(List contacts) {
		super.onPostExecute(contacts);
		ContactListView view = (ContactListView)this.owner.get();
		if (view != null) {
			if (contacts == null) {
				contacts = new ArrayList();
			}
			view.deliverResult(contacts, this.hasMoreData);
		}
	}
	
	@Override
	public List doInBackground(Void[] params) {
		// Delegates the whole background step to queryContacts.
		return queryContacts(params);
	}

	@Override
	public void onPostExecute(List contacts) {
		deliverContacts(contacts);
	}
	
}

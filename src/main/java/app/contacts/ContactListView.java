/*
 * Holds the state of one contacts screen, namely search query, folder id, paginator and current
 * contact id, and starts both local loads and server requests for it. The load, move, delete,
 * create and update methods store that state on the object before any work starts. The background
 * loaders and tasks read it back from the view when they run. Server replies arrive through
 * onResponse and onResult by request code: a JSON reply with code 113 starts ContactImportTask and
 * one with code 114 starts ContactSaveTask. Error codes go to the listener as remote, sync or
 * delete errors.
 */
package app.contacts;

import android.content.Context;
import android.os.AsyncTask;

import api.request.ApiOperation;
import api.request.ApiRequest2;
import api.request.ApiCallback;

import app.auth2.SessionManager;
import app.core.Paginator;
import app.ui2.BaseDialogFragment;

import contacts.db.ContactTable;

import de.almelor.project.android.xworks.components.contact.cache.XwContact;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactListView extends ApiOperation {

	/**
	 * Read by ContactListLoader for its row limit; set only by the list load.
	 */
	public Paginator paging;

	/**
	 * Stored trimmed by the list load; getSearchQuery turns null into an empty string.
	 */
	public String searchQuery;

	/**
	 * Chooses the source in ContactListLoader and scopes deleteNotSynced in ContactImportTask.
	 */
	public long folderId;

	/**
	 * Read by ContactDetailLoader when it runs, so it must be set before that task starts.
	 */
	public long contactId;

	/**
	 * May be null; every callback here checks it first.
	 */
	public ContactsLoaderListener listener;

	public ContactListView(Context context, BaseDialogFragment fragment) {
		super(context, fragment);
	}

	/**
	 * The result is dropped if no listener is set.
	 */
	public void deliverResult(List contacts, boolean hasMore) {
		if (this.listener != null) {
			this.listener.onContactsLoaded(contacts, hasMore);
		}
	}

	public long getContactId() {
		return this.contactId;
	}

	public long getFolderId() {
		return this.folderId;
	}

	public Paginator getPaging() {
		return this.paging;
	}

	public String getSearchQuery() {
		if (this.searchQuery != null) {
			return this.searchQuery;
		} 
		return "";
	}

	public void loadContactList(boolean hasMore, BaseDialogFragment fragment) {
		// READ_CONTACTS is checked here on the calling thread and passed to the loader; the loader
		// runs on the shared thread pool, so it may overlap other loads and tasks started here.
		new ContactListLoader(this, hasMore, fragment.hasPermissions("android.permission.READ_CONTACTS")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	public void loadCurrentContact(boolean hasMore, boolean useSystemContacts, BaseDialogFragment fragment) {
		new ContactDetailLoader(this, hasMore, useSystemContacts, fragment.hasPermissions("android.permission.READ_CONTACTS")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	/**
	 * Moves the contacts locally in one transaction, then asks the server to do the same with
	 * their ids; if the local move throws, the exception is printed and the request is still sent.
	 */
	public void moveContacts(List contacts, long folderId, long targetFolderId) {
		this.folderId = folderId;
		SQLiteDatabase db = SessionManager.getWritableDatabase();
		ContactTable table = new ContactTable();
		try {
			db.beginTransaction();
			table.moveToFolder(this.context, db, contacts, targetFolderId);
			db.setTransactionSuccessful();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			db.endTransaction();
		}

		JSONArray ids = new JSONArray();
		for (int i = 0; i < contacts.size(); i++) {
			// Ids are taken with getId from each XwContact, in list order.
			ids.put(((XwContact)contacts.get(i)).getId());
		}
		ApiRequest2.newBuilder(this.context).moveContactsToFolder(targetFolderId, ids).withResultListener(this).withJsonListener(this).enableLogging().withDefaultToken().build().executeAsync();
	}

	@Override
	public void onResponse(int requestCode, String message, JSONObject json) {
		switch (requestCode) {
			case 117: 
				if (this.listener != null) {
					this.listener.onRemoteError(null);
				}
				break;
			case 116:
			case 115:
			case 119:
			case 120:
			case 121:
				if (this.listener != null) {
					this.listener.onSyncError(null);
				}
				break;
			case 118:
				if (this.listener != null) {
					this.listener.onDeleteError(null);
				}
				break;
			case 114:
				(new ContactSaveTask(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[] { json });
				break;
			case 113:
				ContactImportTask importTask = new ContactImportTask(this);
				importTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[] { json });
				break;
			default:
				break;
		}
	}

	@Override
	public void onResult(int requestCode, String message, ApiCallback result) {
		if (requestCode == 117) {
			if (this.listener != null) {
				this.listener.onRemoteError(result.getErrorCode());
			}
		} else if (requestCode == 118) {
			if (this.listener != null) {
				this.listener.onDeleteError(result.getErrorCode());
			}
		} else if ((requestCode == 115) || (requestCode == 116) || (requestCode == 119) || (requestCode == 120) || (requestCode == 121)) {
			if (this.listener != null) {
				this.listener.onSyncError(result.getErrorCode());
			}
		} else if (requestCode == 113) {
			// With no signed-in user the id is 0, so the delete below is skipped.
			long userId;
			if (SessionManager.getCurrentUser() == null) {
				userId = 0L;
			} else {
				userId = SessionManager.getCurrentUser().getId();
			}
			// For code 113, an insufficient-permissions error removes all stored contacts of the
			// current user; after that the listener receives an empty list with hasMore true.
			if ((userId > 0L) && ("E_INSUFFICIENT_PERMISSIONS".equals(result.getErrorCode()))) {
				ContactTable.deleteByUser(userId);
			}
			if (this.listener != null) {
				this.listener.onContactsLoaded(new ArrayList(), true);
			}
		}
	}

	/**
	 * Loads the local or device copy of one contact at once. When fetchRemote is set and the
	 * contact is not a device contact, it also requests the contact from the server.
	 */
	public void load(BaseDialogFragment fragment, boolean fetchRemote, long contactId, boolean useSystemContacts) {
		this.contactId = contactId;
		loadCurrentContact(false, useSystemContacts, fragment);
		if ((fetchRemote) && (!useSystemContacts)) {
			ApiRequest2.newBuilder(this.context).getContact(contactId).withResultListener(this).withJsonListener(this).enableLogging().withDefaultToken().build().executeAsync();
		}
	}

	/**
	 * Stores the id and asks the server for that contact; no local load starts.
	 */
	public void requestContact(long contactId) {
		this.contactId = contactId;
		ApiRequest2.newBuilder(this.context).getContact(contactId).withResultListener(this).withJsonListener(this).withDefaultToken().enableLogging().build().executeAsync();
	}

	/**
	 * Stores the contact's id and folder before sending its JSON to the server.
	 */
	public void updateContact(XwContact contact) {
		this.contactId = contact.getId();
		this.folderId = contact.getFolderId();
		ApiRequest2.newBuilder(this.context).updateContact(this.contactId, contact.toJson()).withResultListener(this).withJsonListener(this).withDefaultToken().enableLogging().build().executeAsync();
	}

	/**
	 * Trims the query, so "  ann " is searched as "ann". The local list loads at once. The server
	 * list is requested only when fetchRemote is set, the folder is not -97 and there is no query.
	 */
	public void load(BaseDialogFragment fragment, boolean fetchRemote, long folderId, Paginator paginator, String query) {
		if (query == null) {
			query = "";
		} else {
			query = query.trim();
		}
		this.searchQuery = query;
		this.folderId = folderId;
		this.paging = paginator;
		loadContactList(false, fragment);
		if ((fetchRemote) && (folderId != -97L) && (query.isEmpty())) {
			// Folder ids of zero or below are sent as 0, so -98 and -96 both request folder 0.
			if (folderId <= 0L) {
				folderId = 0L;
			}
			ApiRequest2.newBuilder(this.context).listContacts(folderId, paginator.getPageCount(), paginator.getPageSize()).withResultListener(this).withJsonListener(this).enableLogging().withDefaultToken().build().executeAsync();
		}
	}

	public void setListener(ContactsLoaderListener listener) {
		this.listener = listener;
	}

	/**
	 * Stores id and folder from the new contact before the create request.
	 */
	public void createContact(XwContact contact) {
		this.contactId = contact.getId();
		this.folderId = contact.getFolderId();
		ApiRequest2.newBuilder(this.context).createContact(contact.toJson()).withResultListener(this).withJsonListener(this).enableLogging().withDefaultToken().build().executeAsync();
	}

	/**
	 * Deletes the given contacts locally in one transaction, then sends their ids with
	 * deleteContacts.
	 */
	public void deleteContacts(List contacts, long folderId) {
		// Records the folder first; as in moveContacts, a failed local delete is printed and the
		// server request is still sent.
		this.folderId = folderId;
		SQLiteDatabase db = SessionManager.getWritableDatabase();
		ContactTable table = new ContactTable();
		try {
			db.beginTransaction();
			table.deleteContacts(this.context, db, contacts);
			db.setTransactionSuccessful();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			db.endTransaction();
		}

		JSONArray ids = new JSONArray();
		for (int i = 0; i < contacts.size(); i++) {
			ids.put(((XwContact)contacts.get(i)).getId());
		}
		ApiRequest2.newBuilder(this.context).deleteContacts(ids).withResultListener(this).withJsonListener(this).enableLogging().withDefaultToken().build().executeAsync();
	}

	/**
	 * Stores the contact id and sends the stream's image bytes through updateContactImage.
	 */
	public void uploadPhoto(long contactId, ByteArrayOutputStream stream) {
		this.contactId = contactId;
		ApiRequest2.newBuilder(this.context).updateContactImage(contactId, stream).withResultListener(this).withJsonListener(this).enableLogging().withDefaultToken().build().executeAsync();
	}
}

/*
 * Loads one contact on a background thread for a ContactListView and hands it back on the main
 * thread. doInBackground reads the contact id from the view. It then either queries the device
 * contacts provider for name, organization, email and phone rows, or looks the id up in the local
 * ContactTable. onPostExecute wraps the result in a one-element list, or an empty list for null,
 * and passes it to the view's deliverResult. The view is held weakly, so once it is gone both
 * steps do nothing.
 */
package app.contacts;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import app.auth2.SessionManager;
import contacts.db.ContactTable;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.contact.cache.XwContact;
import de.almelor.project.android.xworks.components.contact.cache.XwContactProperty;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ContactDetailLoader extends AsyncTask<Void, Void, XwContact> {
	
	/**
	 * Weak link to the ContactListView, so a running task does not keep it alive; each step checks
	 * it for null again.
	 */
	public final WeakReference owner;
	
	/**
	 * Passed unchanged to deliverResult as its hasMore flag.
	 */
	public final boolean hasMoreData;
	
	/**
	 * When true, loadContact reads the device contacts provider instead of the local ContactTable.
	 */
	public final boolean useSystemContacts;
	
	public final boolean hasContactsPermission;
	
	public ContactDetailLoader(ContactListView view, boolean hasMoreData, boolean useSystemContacts, boolean hasContactsPermission) {
		this.owner = new WeakReference(view);
		this.hasMoreData = hasMoreData;
		this.useSystemContacts = useSystemContacts;
		this.hasContactsPermission = hasContactsPermission;
	}
	
	/**
	 * Runs on the worker thread; returns null when no user is signed in or the view is gone, and
	 * deliverContact turns that null into an empty list.
	 */
	public XwContact loadContact(Void[] params) {
		XwUser curUser = SessionManager.getCurrentUser();
		ContactListView view = (ContactListView)this.owner.get();
		if (view == null || curUser == null) {
			return null;
		}
		
		// The contact id is read at run time, so callers set it first, as load does.
		long contactId = view.getContactId();
		if (this.useSystemContacts) {
			return querySystemContact(view.getContext(), contactId);
		}
		return new ContactTable().findById(view.getContext(), contactId);
	}
	
	/**
	 * Builds an XwContact from the device provider. The structured-name row selects the contact,
	 * and then the organization, email and phone rows for the same id are added to it. Returns
	 * null when no name row matches. If several name rows match, each pass builds a fresh contact
	 * and the last one is returned.
	 */
	public final XwContact querySystemContact(Context context, long contactId) {
		String[] selectionArgs = new String[2];
		selectionArgs[0] = Long.toString(contactId);
		selectionArgs[1] = "vnd.android.cursor.item/name";
		
		String[] nameProjection = new String[5];
		nameProjection[0] = "contact_id";
		nameProjection[1] = "data2"; // first name
		nameProjection[2] = "data3"; // surname
		nameProjection[3] = "data5"; // middle name
		nameProjection[4] = "data4"; // prefix
		// Yields "contact_id = ? AND mimetype LIKE ?"; without wildcards, LIKE matches the name
		// MIME type exactly apart from letter case.
		String selection = String.format("%s = ? AND %s LIKE ?", "contact_id", "mimetype");
		Cursor nameCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, nameProjection, selection, selectionArgs, null);
		XwContact contact;
		if ((nameCursor != null) && (nameCursor.moveToFirst())) {
			do {
				contact = new XwContact();
				// Device contacts are marked as favorites, as querySystemContacts in
				// ContactListLoader also does.
				contact.setFavorite(true);
				contact.setContactId(nameCursor.getLong(0));
				contact.setFirstName(nameCursor.getString(1));
				contact.setLastName(nameCursor.getString(2));
				contact.setMiddleName(nameCursor.getString(3));
				contact.setPrefix(nameCursor.getString(4));

				String[] organizationProjection = new String[2];
				organizationProjection[0] = "data1"; // organization
				organizationProjection[1] = "data6"; // job description
				// Organization rows for the same contact id; if there are several, the company and
				// job title of the last row remain.
				Cursor organizationCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, organizationProjection, "contact_id = ? AND mimetype = ?", new String[] { String.valueOf(contactId), "vnd.android.cursor.item/organization" }, null);
				if (organizationCursor != null && organizationCursor.moveToFirst()) {
					do {
						contact.setCompany(organizationCursor.getString(0));
						contact.setJobTitle(organizationCursor.getString(1));
					} while (organizationCursor.moveToNext());
				}
				if (organizationCursor != null) {
					organizationCursor.close();
				}

				String[] emailProjection = new String[2];
				emailProjection[0] = "data1"; // email
				emailProjection[1] = "data2"; // type
				// Each email row becomes one property of type 17. The address fills both sub-label
				// and data, and the localized label of the email type fills both value and label.
				Cursor emailCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, emailProjection, "contact_id = ?", new String[] { String.valueOf(contactId) }, null);
				if (emailCursor != null && emailCursor.moveToFirst()) {
					do {
						XwContactProperty property = new XwContactProperty();
						property.setType(17);
						property.setSubLabel(emailCursor.getString(0));
						property.setData(emailCursor.getString(0));
						property.setValue(context.getResources().getString(ContactsContract.CommonDataKinds.Email.getTypeLabelResource(emailCursor.getInt(1))));
						property.setLabel(context.getResources().getString(ContactsContract.CommonDataKinds.Email.getTypeLabelResource(emailCursor.getInt(1))));
						contact.addProperty(property);
					} while (emailCursor.moveToNext());
				}
				if (emailCursor != null) {
					emailCursor.close();
				}

				String[] phoneProjection = new String[2];
				phoneProjection[0] = "data1"; // number
				phoneProjection[1] = "data2"; // type
				// Phone rows follow the same pattern as emails, with type 19 and the localized
				// label of the phone type.
				Cursor phoneCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneProjection, "contact_id = ?", new String[] { String.valueOf(contactId) }, null);
				if (phoneCursor != null && phoneCursor.moveToFirst()) {
					do {
						XwContactProperty property = new XwContactProperty();
						property.setType(19);
						property.setSubLabel(phoneCursor.getString(0));
						property.setData(phoneCursor.getString(0));
						property.setValue(context.getResources().getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(phoneCursor.getInt(1))));
						property.setLabel(context.getResources().getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(phoneCursor.getInt(1))));
						contact.addProperty(property);
					} while (phoneCursor.moveToNext());
				}
				if (phoneCursor != null) {
					phoneCursor.close();
				}
			} while (nameCursor.moveToNext());
		} else {
			contact = null;
		}
		
		// The name cursor is closed whether or not it had rows; with no rows the null contact is
		// returned.
		if (nameCursor != null) {
			nameCursor.close();
		}
		
		return contact;
	}
	
	/**
	 * Runs on the main thread; a null contact becomes an empty list and any other becomes a
	 * one-element list, so deliverResult never receives null.
	 */
	public void deliverContact(XwContact contact) {
		super.onPostExecute(contact);
		ContactListView view = (ContactListView)this.owner.get();
		if (view != null) {
			view.deliverResult(contact == null ? new ArrayList() : ListUtils.singletonList(contact), this.hasMoreData);
		}
	}
	
	@Override
	public XwContact doInBackground(Void[] params) {
		// Delegates the whole background step to loadContact.
		return loadContact(params);
	}
	
	@Override
	public void onPostExecute(XwContact contact) {
		// Delegates to deliverContact on the main thread.
		deliverContact(contact);
	}
	
}

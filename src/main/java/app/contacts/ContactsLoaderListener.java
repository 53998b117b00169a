/*
 * Receives results from ContactListView: the loaded contacts with a hasMore flag, and remote, sync
 * and delete error codes, which may be null.
 */
package app.contacts;

import de.almelor.project.android.xworks.components.contact.cache.XwContact;

import java.util.List;

public interface ContactsLoaderListener {
  void onContactsLoaded(List<XwContact> contacts, boolean hasMore);

  void onRemoteError(String error);

  void onSyncError(String error);

  void onDeleteError(String error);
}

/*
 * Shows contact search results. runSearch asks for read-contacts permission under the group id
 * "CONTACT_SEARCH". When that result arrives, it creates one contact loader on first use and
 * starts an unpaged query. The loader reports back through loadListener, which passes the contacts
 * to the inherited showResults. Tapping a result adds a detail fragment to the parent's master
 * container and pushes it on the back stack.
 */
package app.contacts3;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.contact.cache.XwContact;

import app.core.Paginator;

import java.util.ArrayList;
import java.util.List;

import app.contact.ContactDetailFragment;
import app.contacts.ContactListView;
import app.contacts.ContactsLoaderListener;
import app.contacts.ContactsLoaderCallbacks;
import search.SearchFragment;

public class ContactListFragment extends SearchFragment<XwContact> {

  /**
   * Null until ensureContactLoader first runs; the same loader then serves every later search.
   */
  public ContactListView contactLoader;

  public final ContactsLoaderListener loadListener =
      new ContactsLoaderCallbacks() {
        @Override
        public void onContactsLoaded(List<XwContact> items, boolean addToAdapter) {
          // A load can finish after the fragment was removed; such results are dropped instead of
          // shown.
          if (!isAdded()) return;

          showResults(items, addToAdapter, null);
        }
      };

  private ContactListView ensureContactLoader() {
    if (contactLoader != null) return contactLoader;

    contactLoader = new ContactListView(context, this);
    contactLoader.setListener(loadListener);
    // The timestamp is set only when the loader is created, so a reused loader keeps its first
    // one.
    contactLoader.setTimestamp(System.currentTimeMillis());

    return contactLoader;
  }

  public static ContactListFragment newInstance(boolean tabletUI) {
    return newInstanceWithArgs(tabletUI, null);
  }

  /**
   * query may be null, as newInstance passes it.
   */
  public static ContactListFragment newInstanceWithArgs(boolean tabletUI, String query) {
    ContactListFragment fragment = new ContactListFragment();

    Bundle args = new Bundle();
    args.putBoolean(ARG_IS_TABLET, tabletUI);
    args.putString(ARG_QUERY, query);

    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void runSearch(String query) {
    requestPermissions(
        new PermissionRequest("CONTACT_SEARCH") {
          @Override
          public void onResult(String groupId, String[] permissions, String[] grantResults) {
            // Only the group id is checked, so an answer for any other request group never starts
            // a load.
            if (!groupId.equals("CONTACT_SEARCH")) return;

            // An unlimited paginator makes one load return every match for the query.
            ensureContactLoader()
                .load(
                    ContactListFragment.this,
                    false,
                    -98L,
                    Paginator.createUnlimited(),
                    query);
          }
        },
        R.string.disclosureAccessContacts,
        "android.permission.READ_CONTACTS");
  }

  @Override
  public void configureToolbar(Toolbar toolbar) {
    toolbar.setBackgroundColor(context.getResources().getColor(R.color.colorContacts));
  }

  @Override
  public void handleItemClick(
      List contacts, View sharedView, XwContact contact, int position) {

    hideKeyboard();

    // The result list is copied into a new ArrayList before the detail fragment gets it, together
    // with the tapped contact and its position.
    ContactDetailFragment childFragment =
        ContactDetailFragment.newSearchInstance(new ArrayList<>(contacts), contact, position);
    // The back stack entry is named by the detail class name plus ".search", while the fragment
    // tag is the bare class name.
    String backStackTag = childFragment.getClass().getName() + ".search";

    FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    transaction.add(R.id.view_container_master, childFragment, childFragment.getClass().getName());
    transaction.addToBackStack(backStackTag);
    transaction.setReorderingAllowed(true);

    transaction.commit();
  }
}

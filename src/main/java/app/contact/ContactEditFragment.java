/*
 * Hosts the screen for creating or editing a contact. It reads folder id, contact id and an
 * optional conversation item from its arguments, builds the toolbar and list in onViewCreated,
 * then calls onRefresh. onRefresh either builds a new unsaved contact locally or asks the lazily
 * built ContactListView to load an existing one; the loaded contact arrives in contactLoadCallback
 * and reaches the list through showContact and ContactEditAdapter. The toolbar's save item leads
 * to createContact or updateContact, and the outcome comes back through onSyncError, which on
 * success tells a parent EditFinishedCallback and closes the screen. onPrepareOptionsMenu
 * recomputes whether save is visible whenever a name row changes or permissions change.
 */
package app.contact;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.avatar.ContactAvatarEditor;
import app.contacts.ContactListView;
import app.contacts.ContactsLoaderCallbacks;
import app.contacts.ContactsLoaderListener;
import app.ui2.BaseDialogFragment;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.contact.cache.XwContact;
import de.almelor.project.android.xworks.components.contact.cache.XwContactProperty;
import de.almelor.project.android.xworks.components.message.model.XwConversationList;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.recycler.XwRecyclerView;

import java.util.List;

@SuppressLint("UnsupportedChromeOsCameraSystemFeature")
public class ContactEditFragment extends BaseDialogFragment implements ContactEditAdapter.PropertyActionListener {

    /**
     * Each argument key is prefixed with the class's simple name. newInstance writes these keys
     * and onCreate reads them back.
     */
    public static final String KEY_CONTACT_ID = ContactEditFragment.class.getSimpleName() + ".contact_id";
    public static final String KEY_FOLDER_ID = ContactEditFragment.class.getSimpleName() + ".folder_id";
    public static final String KEY_CONTACT_DATA = ContactEditFragment.class.getSimpleName() + ".contact_data";
    /**
     * Held in a final field so that onViewCreated registers a single listener instance, which
     * forwards to onMenuItemClick.
     */
    public final Toolbar.OnMenuItemClickListener menuItemListener = this::onMenuItemClick;
    public ContactEditAdapter adapter;
    public ContactAvatarEditor avatarEditor;
    public ContactListView contactLoader;
    /**
     * The contact currently shown and saved. It is the same object the adapter edits, and
     * showContact replaces it.
     */
    public XwContact contact;
    public long folderId;
    /**
     * Optional item taken from the arguments. When it is present, onRefresh copies its names and
     * address into the new contact.
     */
    public XwConversationList.Item conversationItem;
    // -999 marks a new, not yet saved contact
    public long contactId = -1;
    public Toolbar toolbar;
    public XwRecyclerView recyclerView;
    public View placeholderView;
    public ProgressBar progressBar;
    public boolean loading;
    public final ContactsLoaderListener contactLoadCallback = new ContactsLoaderCallbacks() {
        @Override
        public void onContactsLoaded(List list, boolean conflict) {
            // The callback can fire after the fragment is detached, so both handlers return early
            // unless the fragment is still added.
            if (!isAdded()) {
                return;
            }
            // Only the first loaded contact is used. An empty list passes null, which makes
            // showContact show the placeholder. The conflict flag is not read.
            XwContact m = list.isEmpty() ? null : (XwContact) list.get(0);
            ContactEditFragment.this.showContact(m);
        }

        @Override
        public void onSyncError(String error) {
            if (!isAdded()) {
                return;
            }
            // Both outcomes re-enable save and hide the progress bar that saveContact showed.
            final MenuItem menuItem = ContactEditFragment.this.toolbar.getMenu().findItem(R.id.menu_save);
            if (menuItem != null) {
                menuItem.setEnabled(true);
            }
            ContactEditFragment.this.progressBar.setVisibility(View.GONE);
            // A null error means the request succeeded. A parent fragment that implements
            // EditFinishedCallback is told before the activity navigates back.
            if (error == null) {
                Fragment fragment = ContactEditFragment.this.getParentFragment();
                if (fragment instanceof ContactEditFragment.EditFinishedCallback) {
                    final ContactEditFragment.EditFinishedCallback callback = (ContactEditFragment.EditFinishedCallback) fragment;
                    callback.onEditFinished();
                }
                ContactEditFragment.this.requireActivity().onBackPressed();
            } else {
                // On failure the screen stays open with the edits intact, and only a generic error
                // toast is shown.
                Toast.makeText(ContactEditFragment.this.context, R.string.lblActionError, Toast.LENGTH_LONG).show();
            }
        }
    };

    private void onNavigationClick(View sender) {
        requireActivity().onBackPressed();
    }

    private boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            saveContact();
            // Save stays disabled until onSyncError runs, which blocks duplicate create or update
            // requests.
            item.setEnabled(false);
            return true;
        }
        if (item.getItemId() == R.id.menu_edit_avatar) {
            getAvatarEditor().pickAvatar(requireActivity());
            return true;
        }
        return false;
    }

    /**
     * Packs every argument into a Bundle so the values survive fragment recreation. Passing -999
     * as contactId selects the create path in saveContact and the create title in onViewCreated.
     */
    public static ContactEditFragment newInstance(boolean isTablet, long folderId, long contactId, XwConversationList.Item item) {
        ContactEditFragment fragment = new ContactEditFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_TABLET, isTablet);
        args.putLong(KEY_FOLDER_ID, folderId);
        args.putLong(KEY_CONTACT_ID, contactId);
        args.putParcelable(KEY_CONTACT_DATA, item);
        fragment.setArguments(args);
        return fragment;
    }

    private void saveContact() {
        // The fragment's own contactId decides between create and update, not the contact object's
        // id. onRefresh builds a new contact for any id of 0 or below, but only an argument of
        // -999 leads to createContact.
        if (contactId == -999L) {
            progressBar.setVisibility(View.VISIBLE);
            // Both branches show progress and stamp the loader with the current time before
            // sending the request, as onRefresh does before a load.
            getContactLoader().setTimestamp(System.currentTimeMillis());
            getContactLoader().createContact(contact);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            getContactLoader().setTimestamp(System.currentTimeMillis());
            getContactLoader().updateContact(contact);
        }
    }

    @Override
    public boolean onCreateToolbarMenu(Toolbar toolbar) {
        toolbar.setNavigationIcon(R.drawable.va_ic_arrow_back_black_32dp);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        return true;
    }

    public final ContactAvatarEditor getAvatarEditor() {
        // Built once, on first use. It shares the fragment's contact loader and receives
        // getContactId as a method reference, so it reads the id current at each call rather than
        // a copy.
        if (avatarEditor != null) {
            return avatarEditor;
        }
        avatarEditor = new ContactAvatarEditor(getContactLoader(), this, this::getContactId);
        return avatarEditor;
    }

    public final ContactListView getContactLoader() {
        // Created lazily, once. The listener is attached here, so every load, create and update
        // reports to contactLoadCallback.
        if (contactLoader != null) {
            return contactLoader;
        }
        contactLoader = new ContactListView(context, this);
        contactLoader.setListener(contactLoadCallback);
        contactLoader.setTimestamp(System.currentTimeMillis());
        return contactLoader;
    }

    @Override
    public long getDefaultUserId() {
        return 2L;
    }

    @Override
    public Toolbar getToolbarView() {
        return toolbar;
    }

    public final long getContactId() {
        return contactId;
    }

    @Override
    public void onSubActivityResult(int requestCode, int resultCode, Intent data) {
        super.onSubActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are dropped. Only successful results reach the avatar
        // editor, which gets the requestCode along with the data.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        getAvatarEditor().handleResult(requestCode, data);
    }

    public void showContact(XwContact contact) {
        // Ends the loading state and hides the progress bar, then rebuilds the rows with allowAdd
        // set to true for the adapter's getOrAdd calls.
        this.setLoading(false);
        this.progressBar.setVisibility(View.GONE);
        this.contact = contact;
        adapter.setContact(contact, recyclerView, true);
        // The placeholder is visible exactly when contact is null, for example after a load
        // returned an empty list.
        final int emptyState = contact != null ? View.GONE : View.VISIBLE;
        placeholderView.setVisibility(emptyState == View.GONE ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean allowsBackNavigation() {
        return false;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public boolean allowsSwipeDismiss() {
        return false;
    }

    @Override
    public void onPropertyAction(View sender, XwContactProperty item, int position) {
        // A change to a type 2 row, the row the adapter builds for section 2, re-runs
        // onPrepareOptionsMenu. For a new contact, this lets the save item appear once a name is
        // entered.
        if (item.getType() == 2) {
            onPrepareOptionsMenu(toolbar.getMenu());
        }
    }

    @Override
    public boolean onBackPressed() {
        // Hides the keyboard before the base class handles the back press.
        hideKeyboard();
        return super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the defaults stay in place: contactId -1, folderId 0 and no
        // conversation item. onRefresh treats that as a new contact.
        Bundle args = getArguments();
        if (args != null) {
            folderId = args.getLong(KEY_FOLDER_ID);
            contactId = args.getLong(KEY_CONTACT_ID);
            conversationItem = args.getParcelable(KEY_CONTACT_DATA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only looks up the views here. The adapter, menu and list are set up in onViewCreated,
        // after these fields are filled.
        View root = inflater.inflate(R.layout.fragment_contact_edit, container, false);
        this.toolbar = root.findViewById(R.id.toolbar);
        this.recyclerView = root.findViewById(R.id.recycler_view);
        this.placeholderView = root.findViewById(R.id.view_placeholder);
        this.progressBar = root.findViewById(R.id.progress_bar);
        return root;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Save is visible only when there is a name and the user may update or create. For a new
        // contact (-999), the name counts when the first or last name is non-null and non-empty;
        // for example, an empty first name with a one-letter last name passes. An existing contact
        // always passes the name check.
        menu.setGroupVisible(R.id.menu_contact_edit, true);
        final boolean hasName;
        if (contactId == -999L) {
            hasName = contact != null &&
                    ((contact.getFirstName() != null && !contact.getFirstName().isEmpty())
                    || (contact.getLastName() != null && !contact.getLastName().isEmpty()));
        } else {
            hasName = true;
        }
        final MenuItem itemSave = menu.findItem(R.id.menu_save);
        if (itemSave != null) {
            itemSave.setVisible(hasName && (getPermissions().canUpdate() || getPermissions().canCreate()));
        }
    }

    public void onRefresh() {
        if (adapter == null) {
            return;
        }
        // Any id of 0 or below builds a new contact locally instead of loading one. The adapter
        // check above covers calls made before onViewCreated has created the adapter.
        if (contactId <= 0) {
            contact = new XwContact();
            contact.setFolderId(folderId);
            contact.setContactId(-999L);
            if (conversationItem != null) {
                contact.setFirstName(conversationItem.getFirstName());
                contact.setLastName(conversationItem.getLastName());
                final XwContactProperty newProperty = new XwContactProperty();
                // The conversation's lowercase address becomes one preselected type 17 property
                // with a fixed value string and a folder id of -999.
                newProperty.setValue("_$!<HOME>!$_");
                newProperty.setData(conversationItem.getLowerCaseAddress());
                newProperty.setFolderId(-999L);
                newProperty.setType(17);
                newProperty.setSelected(true);
                contact.addProperty(newProperty);
            }
            // Save visibility is recomputed here because the copied names may already pass the
            // name check.
            onPrepareOptionsMenu(toolbar.getMenu());
            showContact(contact);
        } else {
            // The load path keeps the progress bar visible until contactLoadCallback passes the
            // result to showContact.
            setLoading(true);
            progressBar.setVisibility(View.VISIBLE);
            getContactLoader().setTimestamp(System.currentTimeMillis());
            getContactLoader().load(this, false, contactId, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The menu is inflated before onPrepareOptionsMenu runs, so findItem can find the save
        // item.
        toolbar.inflateMenu(R.menu.options_menu_contact);
        toolbar.setOnMenuItemClickListener(menuItemListener);
        onCreateToolbarMenu(toolbar);
        if (shouldTintToolbar()) {
            final int tint = ResourcesCompat.getColor(context.getResources(), R.color.colorContacts, context.getTheme());
        }
        toolbar.setTitle(contactId == -999L
                ? R.string.actionCreateContact
                : R.string.actionModifyContact
        );
        progressBar.setVisibility(View.GONE);
        onPrepareOptionsMenu(toolbar.getMenu());
        // The adapter must exist before the decoration, which takes it as its OffsetProvider, and
        // before onRefresh, which returns early while the adapter is null.
        adapter = new ContactEditAdapter(context, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new DividerDecoration(context, adapter));
        recyclerView.setAdapter(adapter);
        onRefresh();
    }

    @Override
    public boolean isPermissionFlowActive() {
        return true;
    }

    @Override
    public void onPaddingChanged(int padding) {
        // Pads the list only horizontally, leaving top and bottom padding at 0.
        recyclerView.setPadding(padding, 0, padding, 0);
    }

    @Override
    public void onPermissionsChanged(XwModule.Permissions permissions) {
        // A permission change can flip the canUpdate or canCreate part of the save visibility
        // rule.
        onPrepareOptionsMenu(toolbar.getMenu());
    }

    /**
     * Implemented by a parent fragment to learn that a save succeeded. It is called before the
     * screen navigates back.
     */
    public interface EditFinishedCallback {
        void onEditFinished();
    }
}

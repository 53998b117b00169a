/*
 * Shows one contact in a fragment: a collapsing header hosted as a child ContactHeaderFragment, a
 * list of the contact's properties through ContactPropertyAdapter, and a toolbar menu for edit,
 * move, delete and avatar actions that depend on module permissions. onCreate reads contactId,
 * folderId and isDeviceContact from the arguments written by newInstance or newSearchInstance.
 * onViewCreated builds the adapter and calls onRefresh, which starts an asynchronous load through
 * the lazily created ContactListView. Loads, deletes and moves all report back through
 * contactLoadCallback, which drops results once the fragment is detached and otherwise binds the
 * contact or closes the detail. Until onViewCreated has created the adapter, onRefresh returns
 * without doing anything.
 */
package app.contact;

import app.auth2.SessionManager;
import app.auth2.MainActivityBase;
import app.contacts.ContactListView;
import app.contacts.ContactsLoaderCallbacks;
import app.contacts.ContactsLoaderListener;
import app.contacts2.ContactListFragment;
import contacts.db.ContactTable;
import app.db.message.MessageType;
import app.dialog.ConfirmDialog;
import app.dialog.FolderSelectDialog;
import app.avatar.ContactAvatarEditor;
import app.mail.MailComposer;
import app.ui2.BaseDialogFragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.contact.cache.XwContact;
import de.almelor.project.android.xworks.components.contact.cache.XwContactProperty;
import de.almelor.project.android.xworks.components.folder.IXwFolder;
import de.almelor.project.android.xworks.components.folder.cache.XwFolder;
import de.almelor.project.android.xworks.components.message.cache.XwRecipient;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.recycler.XwRecyclerView;
import de.almelor.project.android.xworks.view.XwParallaxScrollLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

public class ContactDetailFragment
    extends BaseDialogFragment
    implements ContactPropertyAdapter.OnPropertyActionListener, AppBarLayout.OnOffsetChangedListener
{
    /**
     * Each key is the simple class name plus a suffix, e.g. "ContactDetailFragment.contact_id", so
     * it cannot collide with the unprefixed keys used elsewhere in the same Bundle.
     */
    public static final String CONTACT_ID_KEY   = ContactDetailFragment.class.getSimpleName() + ".contact_id";
    public static final String FOLDER_ID_KEY    = ContactDetailFragment.class.getSimpleName() + ".folder_id";
    public static final String POSITION_KEY     = ContactDetailFragment.class.getSimpleName() + ".position";
    public static final String IS_DEVICE_CONTACT_KEY = ContactDetailFragment.class.getSimpleName() + ".is_device_contact";

    public Toolbar toolbar;
    public XwParallaxScrollLayout parallaxLayout;
    public AppBarLayout appBarLayout;
    public FrameLayout headerContainer;
    public XwRecyclerView recyclerView;
    public View placeholderView;
    public ProgressBar progressBar;
    public FloatingActionButton editButton;
    public ContactPropertyAdapter adapter;

    /**
     * Title shown only while the app bar is fully collapsed; onContactLoaded sets it to the
     * contact's display name, or to an empty string when no contact was found.
     */
    public String displayTitle;

    public boolean isDeviceContact;
    /**
     * True while a load started by onRefresh is pending; onContactLoaded clears it before it
     * decides whether to show the placeholder.
     */
    public boolean loading;
    public long folderId;
    public long contactId;
    public int position;

    /**
     * Non-null only for instances made by newSearchInstance, and onCreate uses its presence to
     * switch on search mode.
     */
    public ArrayList searchResults;
    public boolean isSearchMode;
    public int searchItemIndex;
    public XwContact searchContact;

    public ContactListFragment detailListener;

    public ContactAvatarEditor avatarHelper;
    public ContactListView contactLoader;

    /**
     * Created once and reused; the supplier reads contactId at call time, so an avatar result is
     * applied to whichever contact is shown when it arrives.
     */
    private ContactAvatarEditor getAvatarHelper() {
        if (avatarHelper != null)
            return avatarHelper;

        avatarHelper = new ContactAvatarEditor(getContactLoader(), this, () -> getCurrentContactId());
        return avatarHelper;
    }

    private ContactListView getContactLoader() {
        if (contactLoader != null)
            return contactLoader;

        // Single loader shared by load, delete and move; because its listener is
        // contactLoadCallback, every result and error from those calls arrives there.
        contactLoader = new ContactListView(context, this);
        contactLoader.setListener(contactLoadCallback);
        contactLoader.setTimestamp(System.currentTimeMillis());
        return contactLoader;
    }

    private void onNavigationClick(View view) {
        requireActivity().onBackPressed();
    }

    private long getCurrentContactId() {
        return contactId;
    }

    public final Toolbar.OnMenuItemClickListener menuItemListener = menuItem -> onMenuItemSelected(menuItem);

    private boolean onMenuItemSelected(MenuItem menuItem)
    {
        // The contact built here carries only the id, which is all that move and delete use.
        XwContact contact = new XwContact();
        contact.setContactId(contactId);

        if (menuItem.getItemId() == R.id.menu_modules_detail) {
            // The drawer is only toggled when the host is a MainActivityBase, but the click is
            // consumed in either case.
            if (context instanceof MainActivityBase)
                ((MainActivityBase)context).toggleRightDrawer(false);
            return true;

        } else if (menuItem.getItemId() == R.id.menu_edit) {
            openEditFragment(folderId, contactId);
            return true;

        } else if (menuItem.getItemId() == R.id.menu_move) {
            showMoveDialog(contact);
            return true;

        } else if (menuItem.getItemId() == R.id.menu_delete) {

            String confirmTitle = context.getResources().getString(R.string.actionDelete);
            String confirmText = context.getResources().getString(R.string.hintDeleteItem);
            String okText = context.getResources().getString(R.string.actionDelete);
            String cancelText = context.getResources().getString(R.string.actionCancel);

            ConfirmDialog dialog = new ConfirmDialog(context, confirmTitle, confirmText, okText, cancelText);
            // Deletion starts only after the dialog reports confirmation; cancelling calls
            // onDeleteConfirmed with false, which does nothing.
            dialog.setListener(confirmed -> onDeleteConfirmed(contact, confirmed));
            dialog.attachTo(dialog, this);
            dialog.setOwnerActivity(requireActivity());
            dialog.show();
            return true;

        } else if (menuItem.getItemId() == R.id.menu_avatar) {
            getAvatarHelper().pickAvatar(requireActivity());
            return true;
        }

        return false;
    }

    public static ContactDetailFragment newSearchInstance(
        List<XwContact> results,
        XwContact item,
        int index)
    {
        // Both ids are written as 0, but onCreate replaces them with the search item's ids. The
        // list is stored only when it is already an ArrayList; any other list becomes an empty
        // ArrayList, which still switches on search mode. These keys have no class-name prefix and
        // must match the ones read in onCreate.
        ContactDetailFragment fragment = new ContactDetailFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_TABLET, false);
        args.putLong(FOLDER_ID_KEY, 0L);
        args.putLong(CONTACT_ID_KEY, 0L);
        args.putParcelableArrayList(".search_results", results instanceof ArrayList ? (ArrayList<? extends Parcelable>) results : new ArrayList<>());
        args.putParcelable(".search_item", item);
        args.putInt(".search_item_index", index);
        fragment.setArguments(args);
        return fragment;
    }

    public static ContactDetailFragment newInstance(
        boolean isTablet,
        long folderId,
        long contactId,
        int position,
        boolean isDeviceContact,
        XwModule.Permissions permissions)
    {
        ContactDetailFragment fragment = new ContactDetailFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_TABLET, isTablet);
        args.putParcelable(ARG_PERMISSIONS, permissions);
        args.putLong(FOLDER_ID_KEY, folderId);
        args.putLong(CONTACT_ID_KEY, contactId);
        args.putInt(POSITION_KEY, position);
        args.putBoolean(IS_DEVICE_CONTACT_KEY, isDeviceContact);
        fragment.setArguments(args);
        return fragment;
    }

    public static ContactDetailFragment newInstance(boolean isTablet, XwModule.Permissions permissions) {
        // An empty detail: contactId 0 makes onRefresh skip loading and hides every menu item that
        // needs a contact.
        return newInstance(isTablet, 0L, 0L, 0, false, permissions);
    }

    @Override
    public void onPropertyAction(View view, XwContactProperty property, int position) {

        // Only types 22, 17, 18 and 19 react to a tap; any other type is ignored.
        switch (property.getType()) {

            case 22: // address
                try {
                    JSONObject obj = new JSONObject(property.getData());
                    // With street "Main St 1", zipCode "12345", city "Town" and country "X" the
                    // URI is "geo:0,0?q=Main St 1+12345+Town+X"; optString turns a missing field
                    // into an empty string. Bad JSON, or no app to handle the URI, is caught and
                    // only logged.
                    String format = "geo:0,0?q=%s+%s+%s+%s"; // street, zipCode, city, country
                    Uri uri = Uri.parse(String.format(Locale.getDefault(), format,
                        obj.optString("street"),
                        obj.optString("zipCode"),
                        obj.optString("city"),
                        obj.optString("country")));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);

                } catch(Exception ex) {
                    ex.printStackTrace();
                }
                break;

            case 17: { // e-mail
                // An e-mail tap opens the app's own composer, not the share chooser.
                handlePropertyAction(property, false);
                break;
            }
            case 18: // homepage
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(property.getData()));
                    startActivity(intent);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
                break;

            case 19: // phone
                try {
                    // ACTION_DIAL only opens the dialer with the number filled in; it does not
                    // place the call.
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", property.getData(), null));
                    startActivity(dialIntent);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
    }

    @Override //BaseDialogFragment
    public boolean onCreateToolbarMenu(Toolbar toolbar) {

        // On tablets the toolbar gets no back arrow unless the fragment shows a search result.
        if (isTablet && !isSearchMode)
            return false;

        Toolbar tb = toolbar;
        tb.setNavigationIcon(R.drawable.va_ic_arrow_back_black_32dp);
        tb.setNavigationOnClickListener(v -> onNavigationClick(v));
        return true;
    }

    @Override
    public long getDefaultUserId() {
        return 2L;
    }

    @Override //BaseDialogFragment
    public void onSubActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onSubActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are dropped before they reach the avatar helper.
        if (resultCode != Activity.RESULT_OK)
            return;

        getAvatarHelper().handleResult(requestCode, data);
    }

    public final ContactsLoaderListener contactLoadCallback = new ContactsLoaderCallbacks()
    {
        @Override
        public void onContactsLoaded(List<XwContact> contactList, boolean fromCache)
        {
            // Loader callbacks can arrive after the fragment is detached, and this check keeps
            // them from touching views or calling requireActivity then.
            if (!isAdded())
                return;

            // Only the first contact is used; an empty list passes null, which leaves the
            // placeholder visible.
            XwContact contact = contactList.isEmpty() ? null : contactList.get(0);
            onContactLoaded(contact);
        }

        @Override
        public void onSyncError(String action)
        {
            if (!isAdded())
                return;

            // A null action marks the current contact as modified at the current time inside a
            // transaction. The finally block always ends the transaction and rebinds the header,
            // even when markModified throws. Any non-null action only shows an error toast.
            if (action == null) {
                ContactTable table = new ContactTable();
                SQLiteDatabase db = SessionManager.getWritableDatabase();
                try {
                    db.beginTransaction();
                    long currentTime = System.currentTimeMillis();
                    table.markModified(context, SessionManager.getWritableDatabase(), getCurrentContactId(), currentTime);
                    db.setTransactionSuccessful();

                } catch (Exception ex) {
                    ex.printStackTrace();

                } finally {
                    db.endTransaction();
                    showDetailFragment();
                }

            } else {
                Toast.makeText(context, R.string.lblActionError, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onRemoteError(String error) {

            if (!isAdded())
                return;

            // Here and in onDeleteError, a null error means success: phones go back one screen and
            // tablets ask the list fragment to reload.
            if (error == null) {
                if (!isTablet)
                    requireActivity().onBackPressed();
                else
                    onDetailClosed();

            } else {
                Toast.makeText(context, R.string.lblActionError, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onDeleteError(String error)
        {
            if (!isAdded())
                return;

            if (error == null) {
                if (!isTablet)
                    requireActivity().onBackPressed();
                else
                    onDetailClosed();
            } else {
                Toast.makeText(context, R.string.lblActionError, Toast.LENGTH_LONG).show();
            }
        }
    };

    public final void handlePropertyAction(
        XwContactProperty property,
        boolean share)
    {
        if (share) {
            try {
                // The mailto intent is limited to the app's own package and shown in a chooser
                // titled with the write-mail label.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", property.getData(), null));
                intent.setPackage(SessionManager.getAppPackageName());

                Intent chooser = Intent.createChooser(intent, getResources().getString(R.string.lblModuleMailboxWrite));
                startActivity(chooser);

            } catch(Exception ex) {
                ex.printStackTrace();
            }

        } else {
            List<XwRecipient> toList = new ArrayList<>();
            XwRecipient to = new XwRecipient();
            to.setNormalizedAddress(property.getData());
            to.setAddress(property.getData());

            ContactTable table = new ContactTable();
            // The recipient's display name comes from the local contact table; if no row matches
            // contactId, the recipient carries only the address.
            XwContact contact = table.findById(context, contactId);
            if (contact != null)
                to.setDisplayName(contact.getDisplayName());

            toList.add(to);

            MailComposer composer = new MailComposer(context);
            composer.compose((MainActivityBase)requireActivity(), 1, MessageType.EMAIL,
                null, toList);
        }
    }

    public void saveContactList(List<XwContact> contacts)
    {
        // Deletion is only attempted while the tracker reports a connection; offline, the request
        // is dropped and no message is shown.
        if (getTracker().isConnected())
            getContactLoader().deleteContacts(contacts, 0L);
    }

    public void openEditFragment(long folderId, long contactId)
    {
        // A folderId of zero or less, as in the empty and search instances, opens no editor.
        if (folderId <= 0)
            return;

        ContactEditFragment fragment = ContactEditFragment.newInstance(isTablet, folderId, contactId, null);

        String addToBackstack = fragment.getClass().getName();
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // The editor is added on top of the master container, not in place of this fragment, and
        // goes on the back stack under its class name so Back returns here.
        transaction.add(R.id.view_container_master, fragment, fragment.getClass().getName());
        transaction.addToBackStack(addToBackstack);
        transaction.setReorderingAllowed(true);
        transaction.commit();
    }

    @Override
    public boolean isReloadAllowed() {
        return isTabletMode();
    }

    @Override
    public Toolbar getToolbarView() {
        return toolbar;
    }

    public final void onFolderSelected(XwContact contact, IXwFolder folder, String account) {

        // A move is only requested when the chosen folder is a concrete XwFolder.
        if (folder instanceof XwFolder)
            moveContact(folder.getId(), contact.getId());
    }

    public final void onDeleteConfirmed(XwContact contact, boolean confirmed)
    {
        if (confirmed)
            saveContactList(ListUtils.wrapInList(contact));
    }

    public void updateFromContact(XwContact contact)
    {
        // The device-contact flag is taken from isFavorite, the same way onCreate does it, and
        // onRefresh then reloads with the new ids.
        contactId = contact.getId();
        folderId = contact.getFolderId();
        isDeviceContact = contact.isFavorite();
        onRefresh();
    }

    public void onDetailClosed()
    {
        if (detailListener != null)
            detailListener.loadContacts();
    }

    public void showMoveDialog(XwContact contact)
    {
        // The picker is titled with the move label and receives the current folderId as text.
        FolderSelectDialog dialog = new FolderSelectDialog(context, context.getResources().getString(R.string.actionMove),
            2L, String.valueOf(folderId));

        dialog.setListener((f, a) -> onFolderSelected(contact, f, a));
        dialog.attachTo(dialog, this);
        dialog.setOwnerActivity(requireActivity());
        dialog.show();
    }

    public void moveContact(long dstFolderId, long contactId)
    {
        // As with deletion, a move is only sent while the tracker reports a connection.
        if (getTracker().isConnected()) {

            XwContact contact = new XwContact();
            contact.setContactId(contactId);
            getContactLoader().moveContacts(ListHelper.wrapInList(contact), 0L, dstFolderId);
        }
    }

    public void onContactLoaded(XwContact contact)
    {
        setLoading(false);
        progressBar.setVisibility(View.GONE);

        adapter.setContact(contact, recyclerView);
        // Because loading was cleared just above, the placeholder ends up visible exactly when
        // contact is null.
        placeholderView.setVisibility(contact != null || loading ? View.GONE : View.VISIBLE);
        displayTitle = contact != null ? contact.getDisplayName() : "";

        // Menu visibility is recomputed after every load so that it matches the current ids and
        // permissions.
        onPrepareOptionsMenu(toolbar.getMenu()); // update permissions to show/hide edit button...
    }

    @Override //Fragment
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            folderId = args.getLong(FOLDER_ID_KEY);
            contactId = args.getLong(CONTACT_ID_KEY);
            position = args.getInt(POSITION_KEY);
            isDeviceContact = args.getBoolean(IS_DEVICE_CONTACT_KEY);

            searchResults = args.getParcelableArrayList(".search_results");
            searchContact = (XwContact)args.getParcelable(".search_item");
            searchItemIndex = args.getInt(".search_item_index", 0);

            // Search mode is decided by the presence of the results list, and the item's id is
            // then read directly, so newSearchInstance must get a non-null item.
            isSearchMode = searchResults != null;
            if (isSearchMode) {
                contactId = searchContact.getId();
                folderId = searchContact.getFolderId();
                isDeviceContact = searchContact.isFavorite();
            }
        }
    }

    @Override //Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_contact_detail, container, false);
        appBarLayout = view.findViewById(R.id.app_bar_layout);
        toolbar = view.findViewById(R.id.toolbar);
        parallaxLayout = view.findViewById(R.id.parallax_header_layout);
        headerContainer = view.findViewById(R.id.headerContainer);
        recyclerView = view.findViewById(R.id.recycler_view);
        placeholderView = view.findViewById(R.id.view_placeholder);
        editButton = view.findViewById(R.id.btn_edit);
        progressBar = view.findViewById(R.id.progress_bar);
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        menu.setGroupVisible(R.id.menu_contact_detail, true);

        MenuItem item = menu.findItem(R.id.menu_modules_detail);
        if (item != null)
            item.setVisible(isTablet);

        item = menu.findItem(R.id.menu_move);
        if (item != null)
            item.setVisible(!isDeviceContact && contactId > 0 && getPermissions().canMove());

        item = menu.findItem(R.id.menu_edit);
        if (item != null)
            item.setVisible(!isDeviceContact && contactId > 0 && getPermissions().canUpdate());

        item = menu.findItem(R.id.menu_delete);
        if (item != null)
            item.setVisible(!isDeviceContact && contactId > 0 && getPermissions().canDelete());

        item = menu.findItem(R.id.menu_avatar);
        if (item != null)
            item.setVisible(isDeviceContact || contactId <= 0 || !getPermissions().canUpdate() ? false : true);
    }

    public void onRefresh()
    {
        if (adapter == null)
            return;

        // The edit button appears only for a stored, non-device contact that the user may update.
        editButton.setVisibility(!isDeviceContact && contactId > 0 && getPermissions().canUpdate() ? View.VISIBLE : View.GONE);

        if (contactId > 0) {

            // A real contact expands the bar with animation; with no contact the bar expands
            // instantly and no load starts.
            appBarLayout.setExpanded(true, true);

            // The header is rebound before loading so it shows the new id right away.
            showDetailFragment();

            progressBar.setVisibility(View.VISIBLE);
            setLoading(true);

            // Each load gets a fresh timestamp before it starts.
            getContactLoader().setTimestamp(System.currentTimeMillis());

            getContactLoader().load(this, true, contactId, isDeviceContact);

        } else {
            appBarLayout.setExpanded(true, false);

            setLoading(false);
        }
    }

    @Override //Fragment
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = this.toolbar;
        toolbar.inflateMenu(R.menu.options_menu_contact);
        toolbar.setOnMenuItemClickListener(menuItemListener);
        onCreateToolbarMenu(toolbar);
        if (shouldTintToolbar())
        {
            Resources res = context.getResources();
            int color = ResourcesCompat.getColor(res, R.color.colorContacts, context.getTheme());
        }

        // register once, dropping a listener left from an earlier view
        appBarLayout.removeOnOffsetChangedListener(this);
        appBarLayout.addOnOffsetChangedListener(this);

        progressBar.setVisibility(View.GONE);

        onPrepareOptionsMenu(toolbar.getMenu());

        // The adapter must exist before onRefresh runs, because onRefresh returns early while
        // adapter is null.
        adapter = new ContactPropertyAdapter(context, this, position);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new DividerDecoration(context, adapter));
        recyclerView.setAdapter(adapter);

        onRefresh();

        editButton.setOnClickListener(v -> openEditFragment(folderId, contactId));
    }

    public final void showDetailFragment()
    {
        FragmentManager fm = getChildFragmentManager();

        try {
            // An existing header is found by tag and rebound, so repeated refreshes do not stack
            // new ones; only the first call replaces the container. Any exception from the
            // transaction is caught and logged.
            Fragment f = fm.findFragmentByTag(ContactHeaderFragment.class.getName());
            if (f instanceof ContactHeaderFragment) {
                ContactHeaderFragment fragment = (ContactHeaderFragment)f;
                fragment.bindContact(contactId, isDeviceContact);

            } else {
                ContactHeaderFragment detailFragment = ContactHeaderFragment.create(contactId,
                    isDeviceContact, isTablet);

                fm.beginTransaction().replace(headerContainer.getId(), detailFragment, detailFragment.getClass().getName()).commit();
            }

        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void refreshToolbar() {
        super.refreshToolbar();
        // Refreshing the toolbar also reloads the contact.
        onRefresh();
    }

    public void setDetailListener(ContactListFragment listFragment) {
        detailListener = listFragment;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public void onPermissionsChanged(XwModule.Permissions permissions) {
        onPrepareOptionsMenu(toolbar.getMenu());
        // Here the edit button follows only canUpdate.
        editButton.setVisibility(permissions.canUpdate() ? View.VISIBLE : View.GONE);
    }

    // AppBarLayout.OnOffsetChangedListener

    @Override
    public void onOffsetChanged(final AppBarLayout parentView, final int offset)
    {
        // AppBarLayout reports 0 when expanded and negative offsets as it collapses. With a 600px
        // header, a 150px toolbar and offset -450, the sum is 150, so the title shows; at any
        // other offset it is cleared.
        if (offset + parallaxLayout.getHeight() == toolbar.getHeight()) {
            toolbar.setTitle(displayTitle);

        } else
            toolbar.setTitle("");
    }
}

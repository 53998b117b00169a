/*
 * Drives the contacts screens in Robolectric the way a user would and checks the result against
 * the signed-in account's data in run.server.store(). Each test opens a StandInRun in
 * try-with-resources, signs in and opens the contact list through openContacts. It then clicks
 * views or invokes menu items and polls with StandInRun.waitFor until either the UI or the
 * account's contacts and dirFolders lists show the expected change. Helpers find list rows by text
 * at the start of a line, locate the editor's name field and fetch the seeded Alex contact.
 * DeviceContacts serves one device person for the last test.
 */
package app.contacts2;

import static com.melrolix.directbox.StandInRun.fragment;
import static com.melrolix.directbox.StandInRun.textOf;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import accounts.ImageEditFragment;

import app.contact.ContactDetailFragment;
import app.contact.ContactEditFragment;
import app.dialog.FolderSelectDialog;
import app.list.ContactsFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.melrolix.directbox.R;
import com.melrolix.directbox.StandInRun;


import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.Json;
import stubs.server.Store;

/** J09 contacts as a user runs them: list, create, search, detail, edit, photo, delete, move, device contacts. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {

    /** Opens the contacts module from the home grid and waits for its list. */
    private static ContactListFragment openContacts(Activity main) {
        // The module number 2 is the same value as the moduleId 2L given to the contact folder
        // seeded below; the wait needs a non-null adapter with at least one item, so an account
        // with no contacts never satisfies it.
        StandInRun.openModule(main, 2);
        StandInRun.waitFor(() -> fragment(main, ContactListFragment.class) != null
                && fragment(main, ContactListFragment.class).adapter != null
                && fragment(main, ContactListFragment.class).adapter.getItemCount() > 0, "the contact list");
        return fragment(main, ContactListFragment.class);
    }


    private static Store.Account demo(StandInRun run) {
        // The tests read this account's contacts and dirFolders lists directly as the server's
        // current state.
        return run.server.store().byEmail(StandInRun.USER);
    }

    @Test
    public void contactsShowTheServersList() throws Exception {
        try (StandInRun run = new StandInRun()) {
            ContactListFragment list = openContacts(run.signedIn());
            RecyclerView view = list.recyclerView;
            // A fixed 1080x1920 measure and layout makes the RecyclerView create and bind its
            // visible rows; without it the view has no children for textOf to read.
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1080, 1920);
            // Equal counts mean each contact held by the server yields one adapter item.
            assertTrue(list.adapter.getItemCount() == demo(run).contacts.size());
            assertTrue(StandInRun.USER + " listed", textOf(view).contains("Demo"));
        }
    }

    @Test
    public void createdContactIsHeldByTheServer() throws Exception {
        try (StandInRun run = new StandInRun()) {
            Activity main = run.signedIn();
            ContactListFragment list = openContacts(main);
            // The count is taken before creating, because the new contact is expected to be
            // appended and is read back at index before.
            int before = demo(run).contacts.size();
            list.createButton.performClick();
            StandInRun.waitFor(() -> fragment(main, ContactEditFragment.class) != null
                    && fragment(main, ContactEditFragment.class).recyclerView.getChildCount() > 0, "the contact editor");
            ContactEditFragment edit = fragment(main, ContactEditFragment.class);
            EditText first = nameField(edit.recyclerView);
            first.requestFocus();
            first.setText("Robin");
            // Save is invoked through the toolbar menu item id, as a tap on the menu entry would
            // do.
            edit.toolbar.getMenu().performIdentifierAction(R.id.menu_save, 0);
            // The condition holds only when the list has grown by exactly one; with no insert it
            // stays false.
            StandInRun.waitFor(() -> demo(run).contacts.size() == before + 1, "the server to hold the new contact");
            Map<String, Object> created = demo(run).contacts.get(before);
            assertTrue(String.valueOf(created), "Robin".equals(created.get("firstName")));
        }
    }

    private static EditText nameField(RecyclerView rows) {
        // Only currently bound children are scanned, so the first row whose tfd_1 layout has an
        // EditText is returned; a row not laid out would not be found and an AssertionError is
        // thrown instead.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextInputLayout first = rows.getChildAt(i).findViewById(R.id.tfd_1);
            if (first != null && first.getEditText() != null) return first.getEditText();
        }
        throw new AssertionError("no name row");
    }


    /** The row of a list that shows this text at the start of a line. */
    private static View row(RecyclerView list, String text) {
        // A null from findRow becomes an AssertionError that includes the whole list text to show
        // what was present instead.
        View row = findRow(list, text);
        if (row == null) throw new AssertionError("no row " + text + " in " + textOf(list));
        return row;
    }

    /** The row of a list that shows this text at the start of a line, or null. */
    private static View findRow(RecyclerView list, String text) {
        // Laying out again on every call picks up adapter changes made since the last pass, which
        // the polling conditions in the tests rely on.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Prefixing "\n" to both sides matches text only at a line start: searching "Friends"
            // matches a row reading "Friends" or "Work\nFriends" but not "My Friends".
            if (("\n" + textOf(list.getChildAt(i))).contains("\n" + text)) return list.getChildAt(i);
        }
        return null;
    }

    /** Taps a contact of the list and waits for its detail, loaded. */
    private static ContactDetailFragment openDetail(Activity main, ContactListFragment list, String name, String shown) {
        // The wait requires the shown text inside the detail view, so it ends only once the
        // contact's data has loaded, not merely when the fragment exists.
        row(list.recyclerView, name).performClick();
        StandInRun.waitFor(() -> fragment(main, ContactDetailFragment.class) != null
                && fragment(main, ContactDetailFragment.class).getView() != null
                && textOf(fragment(main, ContactDetailFragment.class).getView()).contains(shown), "the detail of " + name);
        return fragment(main, ContactDetailFragment.class);
    }

    private static Map<String, Object> alex(StandInRun run) {
        // The lookup runs while holding the store's monitor; the tests later poll fields of the
        // returned map, and a deletion shows as this method returning null.
        synchronized (run.server.store()) {
            return Store.find(demo(run).contacts, "firstName", "Alex");
        }
    }

    @Test
    public void searchFindsAContactByName() throws Exception {
        try (StandInRun run = new StandInRun()) {
            Activity main = run.signedIn();
            ContactListFragment list = openContacts(main);
            // Search opens a fragment of a different class, app.contacts3.ContactListFragment, and
            // the wait covers both its presence and its searchInput.
            list.toolbar.getMenu().performIdentifierAction(R.id.menu_search, 0);
            StandInRun.waitFor(() -> fragment(main, app.contacts3.ContactListFragment.class) != null
                    && fragment(main, app.contacts3.ContactListFragment.class).searchInput != null, "the contact search");
            app.contacts3.ContactListFragment search = fragment(main, app.contacts3.ContactListFragment.class);
            search.searchInput.setText("Ale");
            // The IME search action submits the query as the keyboard's search key would; "Ale" is
            // a prefix of Alex, and the assertFalse checks that a non-matching contact is filtered
            // out.
            search.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            StandInRun.waitFor(() -> findRow(search.resultsView, "Alex Example") != null, "Alex among the results");
            assertFalse(textOf(search.resultsView).contains("Mia"));
        }
    }

    @Test
    public void detailShowsTheServersContact() throws Exception {
        try (StandInRun run = new StandInRun()) {
            Activity main = run.signedIn();
            // Passing the email as the shown text makes the wait cover the loaded details before
            // the company is checked.
            ContactDetailFragment detail = openDetail(main, openContacts(main), "Alex Example", "alex@example.com");
            assertTrue(textOf(detail.getView()).contains("Example Ltd."));
        }
    }

    @Test
    public void editedContactIsUpdatedOnTheServer() throws Exception {
        try (StandInRun run = new StandInRun()) {
            Activity main = run.signedIn();
            ContactDetailFragment detail = openDetail(main, openContacts(main), "Alex Example", "alex@example.com");
            detail.toolbar.getMenu().performIdentifierAction(R.id.menu_edit, 0);
            StandInRun.waitFor(() -> fragment(main, ContactEditFragment.class) != null
                    && fragment(main, ContactEditFragment.class).recyclerView.getChildCount() > 0, "the contact editor");
            ContactEditFragment edit = fragment(main, ContactEditFragment.class);
            EditText first = nameField(edit.recyclerView);
            // Confirms the editor was filled from the server's contact before it is changed.
            assertTrue("Alex".equals(first.getText().toString()));
            // The map is fetched before saving so the poll below watches the same contact for the
            // new name.
            Map<String, Object> alex = alex(run);
            first.requestFocus();
            first.setText("Alexander");
            edit.toolbar.getMenu().performIdentifierAction(R.id.menu_save, 0);
            StandInRun.waitFor(() -> "Alexander".equals(alex.get("firstName")), "the server to hold the new name");
        }
    }

    @Test
    public void contactPhotoIsStoredByTheServer() throws Exception {
        try (StandInRun run = new StandInRun()) {
            Activity main = run.signedIn();
            ContactDetailFragment detail = openDetail(main, openContacts(main), "Alex Example", "alex@example.com");
            detail.toolbar.getMenu().performIdentifierAction(R.id.menu_avatar, 0);
            // The condition is already true; that the picker was started is checked through the
            // request Robolectric recorded, read on the next line.
            StandInRun.waitFor(() -> true, "the image picker");
            // The recorded request's intent is needed so receiveResult can route the result back
            // to whatever asked for it.
            ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
            // A real 64x64 JPEG is written to the app's files directory so the crop screen has
            // decodable image data behind the returned file Uri.
            File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "face.jpg");
            Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xff3366cc);
            try (FileOutputStream out = new FileOutputStream(photo)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // Delivers RESULT_OK with the file Uri as data, as an image picker would return it.
            shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
            // Applying is only meaningful once the crop view's first child ImageView has a
            // drawable, meaning the file was decoded and shown.
            StandInRun.waitFor(() -> fragment(main, ImageEditFragment.class) != null
                    && fragment(main, ImageEditFragment.class).getView() != null
                    && ((ImageView) fragment(main, ImageEditFragment.class).cropView.getChildAt(0)).getDrawable() != null,
                    "the photo on the crop screen");
            Map<String, Object> alex = alex(run);
            fragment(main, ImageEditFragment.class).toolbar.getMenu().performIdentifierAction(R.id.menu_apply, 0);
            // The photo is expected under the _image key of the contact's map.
            StandInRun.waitFor(() -> alex.get("_image") != null, "the server to store the photo");
        }
    }

    @Test
    public void deletedContactIsGoneFromTheServer() throws Exception {
        try (StandInRun run = new StandInRun()) {
            Activity main = run.signedIn();
            ContactDetailFragment detail = openDetail(main, openContacts(main), "Alex Example", "alex@example.com");
            detail.toolbar.getMenu().performIdentifierAction(R.id.menu_delete, 0);
            // The confirmation is taken from the most recently shown dialog, so it must be the one
            // the delete action just opened.
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
            StandInRun.waitFor(() -> alex(run) == null, "the server to delete the contact");
        }
    }

    @Test
    public void contactMovedToAnotherFolderWithThePicker() throws Exception {
        try (StandInRun run = new StandInRun()) {
            Store.Account demo = demo(run);
            // The folder is seeded before signedIn so it exists when the app first loads folders;
            // nextId gives it a fresh id, it hangs under the first entry of dirFolders, and
            // moduleId 2L ties it to the same module opened by openContacts.
            Map<String, Object> friends = Json.obj("id", run.server.store().nextId(), "moduleId", 2L, "typeId", 1L,
                    "parentId", demo.dirFolders.get(0).get("id"), "name", "Friends", "isProtected", false, "isPop3", false);
            demo.dirFolders.add(friends);
            Activity main = run.signedIn();
            ContactListFragment list = openContacts(main);
            // A FolderSelectDialog is built here only to call loadFolders, repeating until the
            // seeded folder is returned; it is never shown.
            StandInRun.waitFor(() -> new FolderSelectDialog(main, "", 2L, null).loadFolders().stream()
                    .anyMatch(f -> "Friends".equals(f.getName())), "the contact folders");
            // A long click enters selection mode, and the action mode menu item is then invoked by
            // its numeric id.
            row(list.recyclerView, "Alex Example").performLongClick();
            StandInRun.waitFor(() -> list.actionMode != null, "the selection mode");
            list.actionMode.getMenu().performIdentifierAction(242, 0);
            StandInRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof FolderSelectDialog, "the folder picker");
            FolderSelectDialog picker = (FolderSelectDialog) ShadowDialog.getLatestDialog();
            Map<String, Object> alex = alex(run);
            // The picker's list is found by a depth-first search of the dialog window's decor
            // view.
            row(recycler(picker.getWindow().getDecorView()), "Friends").performClick();
            // Store.same compares the contact's folderId with the seeded folder's id rather than
            // using equals.
            StandInRun.waitFor(() -> Store.same(alex.get("folderId"), friends.get("id")), "the server to move the contact");
        }
    }

    private static RecyclerView recycler(View view) {
        // Returns the first RecyclerView in depth-first order, or null; the loop condition also
        // guards the ViewGroup cast, so a leaf view that is not a list ends the search at once.
        if (view instanceof RecyclerView) return (RecyclerView) view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = recycler(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** A device's contacts as ContactsContract serves them: one person, Robin Device. */
    public static class DeviceContacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // One row is built over the caller's projection, which must be non-null; any requested
            // column other than contact_id, data1, data2 and data3 stays null.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            // For phone or email URIs data2 holds the Integer 2 and data1 the number or the
            // address; for any other URI data1 holds the phone string and data2 and data3 hold the
            // name parts "Robin" and "Device".
            boolean kind = uri.toString().contains("phone") || uri.toString().contains("email");
            for (int i = 0; i < projection.length; i++) {
                if ("contact_id".equals(projection[i])) row[i] = 4711L;
                if ("data1".equals(projection[i])) row[i] = uri.toString().contains("email") ? "robin@device.example" : "+49 40 555";
                if ("data2".equals(projection[i])) row[i] = kind ? (Object) 2 : "Robin";
                if ("data3".equals(projection[i])) row[i] = "Device";
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void deviceContactIsListedAndOpened() throws Exception {
        try (StandInRun run = new StandInRun()) {
            // The provider is registered under ContactsContract.AUTHORITY and READ_CONTACTS is
            // granted before sign-in, so the app can query device contacts from its first screen.
            Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
            Activity main = run.signedIn();
            ContactListFragment list = openContacts(main);
            // The folder drawer is the ContactsFragment in left_drawer_layout_container; its
            // "Device contacts" row switches the list to the provider's data.
            ContactsFragment drawer = (ContactsFragment) ((FragmentActivity) main).getSupportFragmentManager()
                    .findFragmentById(R.id.left_drawer_layout_container);
            row(drawer.folderRecycler, "Device contacts").performClick();
            // Requiring exactly one item shows that the list holds only the provider's single
            // person and none of the server's contacts.
            StandInRun.waitFor(() -> list.adapter.getItemCount() == 1 && findRow(list.recyclerView, "Robin Device") != null,
                    "the device contact alone in the list");
            openDetail(main, list, "Robin Device", "robin@device.example");
        }
    }
}

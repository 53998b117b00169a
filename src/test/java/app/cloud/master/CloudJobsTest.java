/*
 * Drives the app's cloud screens under Robolectric as a user would, and checks each result both on
 * screen and in the Store behind run.server. Each test opens a StandInRun in try-with-resources
 * and reaches a folder through openCloud or openFolder. It then acts through list rows, the
 * selection bar, the file actions sheet, dialogs and toolbar menus, and waits with
 * StandInRun.waitFor until the Store and the list agree. The Store is the state shared with the
 * server: helpers read it only inside synchronized (store), and tests hold that lock to seed data
 * or to hold back the server's answers while they act on the screen. Queued WorkManager transfers
 * run only once runTransfers marks their constraints met, so the upload, download and offline
 * checks call it inside their waits.
 */
package app.cloud.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.WorkManagerTestInitHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.auth2.MainActivityBase;
import app.recycler.SelectableListAdapter;

import com.google.android.material.textfield.TextInputLayout;
import com.melrolix.directbox.R;
import com.melrolix.directbox.StandInRun;

import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Store;

/** J10 cloud files, run as a user runs them: module 6 from the home grid, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {

    /**
     * Runs before each test to give it its own WorkManager, so work queued by one test is never
     * seen by the next and runTransfers can drive it through the test driver.
     */
    @Before
    public void testWorkManager() {
        // Drops the WorkManager instance left by an earlier test before the test instance is
        // installed with a default Configuration.
        WorkManagerImpl.setDelegate(null);
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
    }

    /**
     * Checks that the root shows the two seeded folders, Documents and Photos, and that opening
     * Documents shows its readme.txt.
     */
    @Test
    public void cloudRootAndFolderShowTheServersFoldersAndFiles() throws Exception {
        try (StandInRun run = new StandInRun()) {
            View list = openCloud(run);
            // listed reads the adapter's items rather than the rows on screen, so both names count
            // even if one is scrolled out of view.
            StandInRun.waitFor(() -> listed(list).contains("Documents") && listed(list).contains("Photos"), "the cloud root's folders");

            click(list, "Documents");
            StandInRun.waitFor(() -> listed(list).contains("readme.txt"), "the file in Documents");
        }
    }

    /**
     * Creates a folder through the add menu's dialog, and checks that a blank name is refused
     * while a real name reaches the server and then the list.
     */
    @Test
    public void createFolderIsListedByTheServerAndAnEmptyNameIsRefused() throws Exception {
        try (StandInRun run = new StandInRun()) {
            View list = openCloud(run);
            StandInRun.waitFor(() -> listed(list).contains("Documents"), "the cloud root's folders");
            Activity main = (Activity) list.getContext();
            // addMenu also asserts that the create-folder button and its label sit fully on screen
            // before it taps the button.
            addMenu(main, R.id.btn_cloud_add_folder);
            StandInRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), "the create-folder dialog");
            Dialog dialog = ShadowDialog.getLatestDialog();
            View ok = dialog.findViewById(R.id.btn_positive);
            TextInputLayout name = dialog.findViewById(R.id.tfd_1);

            // Counts the server's folders first, so the refused name can be shown to create none.
            int before = cloudFolderNames(run).size();
            // Three spaces count as an empty name: the OK button must be disabled, and a click on
            // it anyway must leave the dialog open.
            name.getEditText().setText("   ");
            assertFalse(ok.isEnabled());
            ok.performClick();
            StandInRun.waitFor(() -> true, "the refused name");
            assertTrue(dialog.isShowing());
            assertEquals(before, cloudFolderNames(run).size());

            // With a real name the same click goes through; the Store must hold Reports before the
            // list is expected to show it.
            name.getEditText().setText("Reports");
            ok.performClick();
            StandInRun.waitFor(() -> cloudFolderNames(run).contains("Reports"), "the server to hold the new folder");
            StandInRun.waitFor(() -> listed(list).contains("Reports"), "the new folder listed");
        }
    }

    /**
     * Deletes files through the actions sheet in two cases: a sheet whose selection a reload ends,
     * and a multi-file delete overtaken by a new selection.
     */
    @Test
    public void deleteAFileFromTheActionsSheetRemovesItOnTheServerAndFromTheList() throws Exception {
        try (StandInRun run = new StandInRun()) {
            Store store = run.server.store();
            synchronized (store) {
                Store.Account a = store.byEmail(StandInRun.USER);
                List<String> names = List.of("todo.txt", "a.txt", "b.txt", "c.txt", "d.txt");
                for (int i = 0; i < names.size(); i++) {
                    // listed newest first, on screen: readme.txt, then these in this order
                    store.cloudFile(a, String.valueOf(Store.find(a.cloudFolders, "name", "Documents").get("id")), names.get(i), "text/plain", "milk".getBytes())
                            .put("modified", Store.iso(System.currentTimeMillis() - 60_000L * (i + 1)));
                }
            }
            View list = openFolder(run, "Documents", "todo.txt");
            // A sheet whose selection a reload ends (here, the answer to an earlier offline
            // action) still acts on its own file.
            CloudMasterFragment master = StandInRun.fragment((Activity) list.getContext(), CloudMasterFragment.class);
            synchronized (store) {
                sheetAction(list, "readme.txt", R.string.actionEnableOffline);
                // The offline action ends its own selection without waiting for the server's
                // answer.
                StandInRun.waitFor(() -> master.actionMode == null, "the offline action to end the selection");
                row((RecyclerView) list, "todo.txt").performLongClick();
                StandInRun.waitFor(() -> master.actionMode != null, "the selection bar");
                // Menu item 242 opens the file actions sheet for the current selection, the same
                // step that sheetAction takes.
                master.actionMode.getMenu().performIdentifierAction(242, 0);
                StandInRun.waitFor(() -> {
                    Dialog sheet = ((androidx.fragment.app.DialogFragment) master.getChildFragmentManager().findFragmentByTag(app.adapter.FileActionsSheet.class.getName())).getDialog();
                    return sheet != null && texts(sheet.getWindow().getDecorView()).contains("todo.txt") && sheetList(master) != null;
                }, "the actions sheet of todo.txt");
            }
            StandInRun.waitFor(() -> master.actionMode == null, "the reload to end the selection");
            row(sheetList(master), list.getContext().getString(R.string.actionDelete)).performClick();
            StandInRun.waitFor(() -> !cloudFileNames(run, "Documents").contains("todo.txt"), "the server to delete the file");
            StandInRun.waitFor(() -> !listed(list).contains("todo.txt"), "the file gone from the list");
            assertTrue(cloudFileNames(run, "Documents").contains("readme.txt"));

            // A delete of more files than one request takes deletes them all, even when another
            // action takes a new selection before the first request is answered.
            synchronized (store) {
                // In the second case readme.txt is long-pressed and menu items 241 and 242 run in
                // turn. Delete is then tapped, and a new offline selection on a.txt is taken, all
                // before the lock lets the server answer.
                row((RecyclerView) list, "readme.txt").performLongClick();
                StandInRun.waitFor(() -> master.actionMode != null, "the selection bar");
                master.actionMode.getMenu().performIdentifierAction(241, 0);
                master.actionMode.getMenu().performIdentifierAction(242, 0);
                StandInRun.waitFor(() -> row(sheetList(master), list.getContext().getString(R.string.actionDelete)) != null, "the actions sheet");
                row(sheetList(master), list.getContext().getString(R.string.actionDelete)).performClick();
                // The delete ends the selection at once, so the next sheetAction can open a fresh
                // one on a.txt.
                StandInRun.waitFor(() -> master.actionMode == null, "the delete to end the selection");
                sheetAction(list, "a.txt", R.string.actionEnableOffline);
            }
            StandInRun.waitFor(() -> cloudFileNames(run, "Documents").isEmpty(), "the server to delete all five files");
        }
    }

    /**
     * Renames through the sheet's rename dialog: a typed base name gets the old extension, and a
     * name without one stays as typed.
     */
    @Test
    public void renameAFileKeepsItsExtension() throws Exception {
        try (StandInRun run = new StandInRun()) {
            Store store = run.server.store();
            synchronized (store) {
                Store.Account a = store.byEmail(StandInRun.USER);
                // LICENSE has no extension, which the second half of the test needs.
                store.cloudFile(a, String.valueOf(Store.find(a.cloudFolders, "name", "Documents").get("id")), "LICENSE", "text/plain", "terms".getBytes());
            }
            View list = openFolder(run, "Documents", "readme.txt");
            sheetAction(list, "readme.txt", R.string.actionRename);
            Dialog dialog = latestDialog();
            ((TextInputLayout) dialog.findViewById(R.id.tfd_1)).getEditText().setText("notes");
            // Typing only "notes" for readme.txt must give notes.txt on the server, because the
            // rename keeps the old extension.
            dialog.findViewById(R.id.btn_positive).performClick();
            StandInRun.waitFor(() -> cloudFileNames(run, "Documents").contains("notes.txt"), "the server to rename the file");
            StandInRun.waitFor(() -> listed(list).contains("notes.txt"), "the new name listed");
            // A name without an extension is renamed as it is, with no dot added.
            sheetAction(list, "LICENSE", R.string.actionRename);
            // Waiting for a dialog other than the first keeps latestDialog from handing back the
            // earlier rename dialog if it is still showing.
            StandInRun.waitFor(() -> ShadowDialog.getLatestDialog() != dialog, "the rename dialog of LICENSE");
            Dialog second = latestDialog();
            ((TextInputLayout) second.findViewById(R.id.tfd_1)).getEditText().setText("COPYING");
            second.findViewById(R.id.btn_positive).performClick();
            // The exact name COPYING is required, so an added trailing dot would fail the check.
            StandInRun.waitFor(() -> cloudFileNames(run, "Documents").contains("COPYING"), "the server to rename LICENSE to COPYING");
        }
    }

    /**
     * Uploads files picked through the system chooser, first one on its own and then two together,
     * and checks the server and the list.
     */
    @Test
    public void uploadPickedFilesListsThemInTheFolder() throws Exception {
        try (StandInRun run = new StandInRun()) {
            View list = openFolder(run, "Documents", "readme.txt");
            Activity main = (Activity) list.getContext();
            // A single pick comes back as the result Intent's data Uri, and the dialog that
            // follows is confirmed with its positive button.
            pick(main, new Intent().setData(picked(main, "report.txt", "quarterly figures")));
            latestDialog().findViewById(R.id.btn_positive).performClick();
            // runTransfers always returns true, so each check first releases any queued upload and
            // then looks for report.txt on the server.
            StandInRun.waitFor(() -> runTransfers(main) && cloudFileNames(run, "Documents").contains("report.txt"), "the server to hold the upload");
            // Two files of different types chosen together: both queue, each keeps its own name and extension.
            Intent both = new Intent();
            // Several picks come back as ClipData items, not as data. The first item is set with
            // no label, and the second is added to the same clip.
            both.setClipData(ClipData.newRawUri(null, picked(main, "figures.csv", "q1,q2")));
            both.getClipData().addItem(new ClipData.Item(picked(main, "summary.md", "# Summary")));
            pick(main, both);
            StandInRun.waitFor(() -> runTransfers(main) && cloudFileNames(run, "Documents").containsAll(List.of("figures.csv", "summary.md")), "the server to hold both uploads");
            // The list reloads half a second after an upload ends: let the clock run.
            StandInRun.waitFor(() -> {
                // Each check moves the main looper's clock on by 100 ms, so the half-second reload
                // delay passes after about five checks.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return listed(list).containsAll(List.of("report.txt", "figures.csv", "summary.md"));
            }, "the uploads listed");
        }
    }

    /** A file on the device with this name and text, as the system file chooser hands it over. */
    static Uri picked(Activity main, String name, String text) throws Exception {
        // Writes the text in the platform default charset into the app's files directory,
        // replacing any file of that name. The file Uri is returned as the chooser's answer.
        File file = new File(main.getFilesDir(), name);
        Files.write(file.toPath(), text.getBytes());
        return Uri.fromFile(file);
    }

    /** Taps the add button, then its menu's button with this id once it and its label stand on the screen. */
    static void addMenu(Activity main, int id) {
        // Opens the add menu, then waits until the requested button both exists and is shown,
        // since the menu may appear after the tap.
        main.findViewById(R.id.btn_add).performClick();
        StandInRun.waitFor(() -> main.findViewById(id) != null && main.findViewById(id).isShown(), "the add menu");
        View button = main.findViewById(id);
        // The label is taken to be the last child of the button's parent row, and it must be shown
        // with non-empty text.
        ViewGroup row = (ViewGroup) button.getParent();
        TextView label = (TextView) row.getChildAt(row.getChildCount() - 1);
        assertTrue(label.isShown() && label.getText().length() > 0);
        // Both the button and its label must lie fully inside the window. For example, a 200 px
        // wide button at x 900 on a 1080 px wide screen ends at 1100 and fails.
        View screen = main.getWindow().getDecorView();
        for (View v : new View[] {button, label}) {
            int[] at = new int[2];
            v.getLocationInWindow(at);
            assertTrue(v.getWidth() > 0 && at[0] >= 0 && at[1] >= 0
                    && at[0] + v.getWidth() <= screen.getWidth() && at[1] + v.getHeight() <= screen.getHeight());
        }
        button.performClick();
    }

    /** Taps "add file" on the cloud screen and answers the system file chooser with this result. */
    static void pick(Activity main, Intent result) {
        // Starts the chooser through the add menu and waits until the activity has asked for a
        // result.
        addMenu(main, R.id.btn_cloud_add_file);
        StandInRun.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null, "the file chooser");
        // getNextStartedActivityForResult consumes the request, so a later pick sees its own.
        // Passing that request's intent back lets the activity match the result to it.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
    }

    /**
     * Downloads readme.txt through the sheet into a Downloads collection served by the Downloads
     * provider, and checks the success toast and the saved bytes.
     */
    @Test
    public void downloadAFileFromTheActionsSheetSavesIt() throws Exception {
        try (StandInRun run = new StandInRun()) {
            View list = openFolder(run, "Documents", "readme.txt");
            Activity main = (Activity) list.getContext();
            File saved = new File(main.getFilesDir(), "Download/readme.txt");
            // Registers Downloads under the MediaStore authority, so the app's insert into the
            // Downloads collection gets Downloads.ITEM back.
            Robolectric.setupContentProvider(Downloads.class, MediaStore.AUTHORITY);
            // FileOutputStream cannot create the Download directory itself, so it is made first.
            saved.getParentFile().mkdirs();
            // Any output stream opened on ITEM writes to files/Download/readme.txt, where the test
            // reads the content back; an IOException fails the test.
            shadowOf(main.getContentResolver()).registerOutputStreamSupplier(Downloads.ITEM, () -> {
                try { return new java.io.FileOutputStream(saved); } catch (java.io.IOException e) { throw new AssertionError(e); }
            });
            sheetAction(list, "readme.txt", R.string.actionDownload);
            String done = main.getString(R.string.actionDownloadSuccessF, "readme.txt");
            // The save counts as done only when the latest toast equals the success text formatted
            // with the file name, checked after queued work is released.
            StandInRun.waitFor(() -> runTransfers(main) && done.equals(String.valueOf(ShadowToast.getTextOfLatestToast())), "the download to be saved");
            // Only non-empty content is required, not the server's exact bytes.
            assertTrue(new String(Files.readAllBytes(saved.toPath())).length() > 0);
        }
    }

    /**
     * Taps an image in Photos and expects the gallery preview to show it.
     */
    @Test
    public void tappingAnImageOpensItsPreview() throws Exception {
        try (StandInRun run = new StandInRun()) {
            View list = openFolder(run, "Photos", "sample.jpg");
            Activity main = (Activity) list.getContext();
            click(list, "sample.jpg");
            StandInRun.waitFor(() -> {
                app.files.preview.CloudGalleryFragment gallery = StandInRun.fragment(main, app.files.preview.CloudGalleryFragment.class);
                // The preview counts as shown once the gallery's view holds an ImageView with id
                // image_view that has a drawable.
                return gallery != null && gallery.getView() != null && shownImage(gallery.getView()) != null;
            }, "the image preview");
        }
    }

    /**
     * Keeps readme.txt offline and checks the server's flag and a copy in the app's files
     * directory.
     */
    @Test
    public void keepAFileOfflineStoresItOnTheDevice() throws Exception {
        try (StandInRun run = new StandInRun()) {
            View list = openFolder(run, "Documents", "readme.txt");
            Activity main = (Activity) list.getContext();
            sheetAction(list, "readme.txt", R.string.actionEnableOffline);
            // The server must record isOffline as Boolean TRUE on the file's record; a string or a
            // missing key does not count.
            StandInRun.waitFor(() -> Boolean.TRUE.equals(serverFile(run, "readme.txt").get("isOffline")), "the server to mark the file offline");
            File dir = main.getFilesDir();
            // The copy may be stored under any subdirectory, and its name need only end with
            // readme.txt, as stored checks.
            StandInRun.waitFor(() -> runTransfers(main) && stored(dir, "readme.txt"), "the offline copy on the device");
        }
    }

    /**
     * Opens the share list from the sheet, creates a link share, and expects it on the server and
     * in the list.
     */
    @Test
    public void shareAFileByLinkListsTheShare() throws Exception {
        try (StandInRun run = new StandInRun()) {
            View list = openFolder(run, "Documents", "readme.txt");
            Activity main = (Activity) list.getContext();
            sheetAction(list, "readme.txt", R.string.actionShareLinkFile);
            StandInRun.waitFor(() -> shown(main, app.cloud.share.CloudShareListFragment.class) != null, "the share list");
            // btn_create on the share list screen creates the share.
            shown(main, app.cloud.share.CloudShareListFragment.class).findViewById(R.id.btn_create).performClick();
            // shareList must be a non-empty List on the server's record before the screen's list
            // is checked.
            StandInRun.waitFor(() -> serverFile(run, "readme.txt").get("shareList") instanceof List
                    && !((List<?>) serverFile(run, "readme.txt").get("shareList")).isEmpty(), "the server to hold the share");
            StandInRun.waitFor(() -> ((RecyclerView) shown(main, app.cloud.share.CloudShareListFragment.class).findViewById(R.id.recycler_view)).getAdapter().getItemCount() > 0, "the share listed");
        }
    }

    /**
     * Opens a tagged file's activity screen, checks its upload entry, and swipes away its tag,
     * which the server must then drop.
     */
    @Test
    public void aFilesActivityListsWhatHappenedToIt() throws Exception {
        try (StandInRun run = new StandInRun()) {
            // Starts readme.txt with bit 1024 set in status; the final wait expects the swipe to
            // clear that bit.
            synchronized (run.server.store()) { serverFile(run, "readme.txt").put("status", 1024L); }
            View list = openFolder(run, "Documents", "readme.txt");
            Activity main = (Activity) list.getContext();
            // the tag screen, once seen, names the file's tags
            sheetAction(list, "readme.txt", R.string.actionAssignTags);
            StandInRun.waitFor(() -> shown(main, app.pritara.ui.TagSelectFragment.class) != null && tagRow(main) != null, "the tag list");
            // Back closes the tag screen and returns to the folder, so the next sheet action runs
            // from the list.
            main.onBackPressed();
            StandInRun.waitFor(() -> shown(main, app.pritara.ui.TagSelectFragment.class) == null, "back in the folder");
            sheetAction(list, "readme.txt", R.string.actionActivitiesAndDetails);
            StandInRun.waitFor(() -> {
                View screen = shown(main, app.cloud.activity.CloudFileActivityFragment.class);
                // The activity list is laid out by hand, since its rows become children only once
                // laid out.
                return screen != null && StandInRun.textOf(laidOut(screen.findViewById(R.id.recycler_view))).contains("readme.txt was uploaded");
            }, "the file's activity");
            // A swiped tag asks first; confirmed, the server drops it from the file.
            RecyclerView rows = laidOut((RecyclerView) shown(main, app.cloud.activity.CloudFileActivityFragment.class).findViewById(R.id.recycler_view));
            // laidOut is called again on each check so rows bound after the first layout appear.
            StandInRun.waitFor(() -> rowStarting(laidOut(rows), "Important") != null, "the file's tag");
            // swipeToStart comes from accounts.AccountsJobsTest and swipes the Important row
            // toward the start.
            accounts.AccountsJobsTest.swipeToStart(rows, rowStarting(rows, "Important"));
            // The swipe asks for confirmation, and the dialog's positive button gives it.
            latestDialog().findViewById(R.id.btn_positive).performClick();
            // getOrDefault with 0L covers a record with no status key, and the bit test then reads
            // zero.
            StandInRun.waitFor(() -> (((Number) serverFile(run, "readme.txt").getOrDefault("status", 0L)).longValue() & 1024L) == 0, "the server to untag the file");
        }
    }

    /**
     * Searches by name from the folder's toolbar and expects readme.txt among the results.
     */
    @Test
    public void searchByNameFindsTheFileInTheFolder() throws Exception {
        try (StandInRun run = new StandInRun()) {
            View list = openFolder(run, "Documents", "readme.txt");
            Activity main = (Activity) list.getContext();
            // The master fragment's toolbar menu opens the search screen.
            StandInRun.fragment(main, CloudMasterFragment.class).getToolbarView().getMenu().performIdentifierAction(R.id.menu_search, 0);
            StandInRun.waitFor(() -> shown(main, app.cloud.list.CloudSearchFilterFragment.class) != null, "the search screen");
            View search = shown(main, app.cloud.list.CloudSearchFilterFragment.class);
            TextView input = search.findViewById(R.id.tfd_search);
            input.setText("readme");
            // onEditorAction with IME_ACTION_SEARCH acts like the keyboard's search key, which
            // starts the query.
            input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            StandInRun.waitFor(() -> StandInRun.textOf(laidOut(search.findViewById(R.id.recycler_view))).contains("readme.txt"), "the search result");
        }
    }

    /**
     * Tags readme.txt from the sheet, checks how hidden tags are labelled, then creates a new tag
     * through the tag editor.
     */
    @Test
    public void tagAFileFromTheActionsSheet() throws Exception {
        try (StandInRun run = new StandInRun()) {
            View list = openFolder(run, "Documents", "readme.txt");
            Activity main = (Activity) list.getContext();
            sheetAction(list, "readme.txt", R.string.actionAssignTags);
            StandInRun.waitFor(() -> shown(main, app.pritara.ui.TagSelectFragment.class) != null
                    && tagRow(main) != null, "the tag list");
            // The server lists Important as shown and Archived as hidden.
            assertFalse(StandInRun.textOf(tagRow(main)).contains(main.getString(R.string.lblTagsDisabledF, "")));
            // Archived's row must carry the hidden-tag label formatted with its own name, while
            // the check above requires Important's row to lack that label.
            assertTrue(StandInRun.textOf(rowStarting(shown(main, app.pritara.ui.TagSelectFragment.class).findViewById(R.id.recycler_view), "Archived")).contains(main.getString(R.string.lblTagsDisabledF, "Archived")));
            // Tapping Important assigns it, which the server shows by setting bit 1024 in the
            // file's status.
            tagRow(main).performClick();
            StandInRun.waitFor(() -> (((Number) serverFile(run, "readme.txt").getOrDefault("status", 0L)).longValue() & 1024L) != 0, "the server to tag the file");
            // The toast shows that the app received the server's answer, not only that the request
            // was sent.
            StandInRun.waitFor(() -> main.getString(R.string.actionAssignTagsSuccess).equals(ShadowToast.getTextOfLatestToast()), "the tag's assigned message");
            // The list's last row creates a tag.
            rowStarting(laidOut((RecyclerView) shown(main, app.pritara.ui.TagSelectFragment.class).findViewById(R.id.recycler_view)), main.getString(R.string.actionCreateTag)).performClick();
            // The tag editor opens from the tag list's last row.
            StandInRun.waitFor(() -> shown(main, app.pritara.ui.TagEditFragment.class) != null, "the tag editor");
            ((TextInputLayout) shown(main, app.pritara.ui.TagEditFragment.class).findViewById(R.id.tfd_1)).getEditText().setText("Urgent");
            // menu_save in the editor's toolbar sends the new tag.
            StandInRun.fragment(main, app.pritara.ui.TagEditFragment.class).getToolbarView().getMenu().performIdentifierAction(R.id.menu_save, 0);
            // The new tag is looked up in the account's tags under the store lock.
            StandInRun.waitFor(() -> { synchronized (run.server.store()) { return Store.find(run.server.store().byEmail(StandInRun.USER).tags, "name", "Urgent") != null; } }, "the server to hold the new tag");
        }
    }

    /** The row of the seeded tag "Important" in the tag list (its row may add its state to the name). */
    static View tagRow(Activity main) {
        // Lays out the tag list first, because only laid-out rows are children. The first row
        // whose text starts with Important is returned, or null if none is laid out yet.
        RecyclerView tags = laidOut((RecyclerView) shown(main, app.pritara.ui.TagSelectFragment.class).findViewById(R.id.recycler_view));
        for (int i = 0; i < tags.getChildCount(); i++) {
            if (StandInRun.textOf(tags.getChildAt(i)).startsWith("Important")) return tags.getChildAt(i);
        }
        return null;
    }

    /** The view of the fragment of this type the app added under its class name, once it has one. */
    static View shown(Activity main, Class<? extends androidx.fragment.app.Fragment> type) {
        // Returns null both when no fragment is found and when it has no view yet, so callers can
        // use it inside a wait.
        androidx.fragment.app.Fragment f = StandInRun.fragment(main, type);
        return f == null ? null : f.getView();
    }

    /**
     * Measures the view at exactly 1080 by 1920 pixels and lays it out in that box, so a
     * RecyclerView adds the rows that fit. The same view is returned so calls can be chained.
     */
    static <V extends View> V laidOut(V view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    /**
     * Moves readme.txt into Photos through the compose move sheet and checks both the server and
     * the list.
     */
    @Test
    public void moveAFileToAnotherFolder() throws Exception {
        try (StandInRun run = new StandInRun()) {
            View list = openFolder(run, "Documents", "readme.txt");
            Activity main = (Activity) list.getContext();
            sheetAction(list, "readme.txt", R.string.actionMove);
            CloudMasterFragment master = StandInRun.fragment(main, CloudMasterFragment.class);
            // composeClick returns false until the sheet and its Photos row exist, so the wait
            // retries until the tap happens.
            StandInRun.waitFor(() -> composeClick(master, "Photos"), "the folder Photos in the move sheet");
            StandInRun.waitFor(() -> cloudFileNames(run, "Photos").contains("readme.txt"), "the server to move the file");
            StandInRun.waitFor(() -> !listed(list).contains("readme.txt"), "the file gone from Documents");
        }
    }

    /** A move the server refuses (its target folder is gone), or that fails (the server is gone), puts the file back in its folder. */
    @Test
    public void aRefusedOrFailedMoveLeavesTheFileInItsFolder() throws Exception {
        try (StandInRun run = new StandInRun()) {
            View list = openFolder(run, "Documents", "readme.txt");
            CloudMasterFragment master = StandInRun.fragment((Activity) list.getContext(), CloudMasterFragment.class);
            Store store = run.server.store();
            // Two failures in turn: first Photos is removed from the account so the server refuses
            // the move, then the server is stopped so the request fails.
            for (Runnable failure : new Runnable[] {
                    () -> store.byEmail(StandInRun.USER).cloudFolders.removeIf(f -> "Photos".equals(f.get("name"))),
                    run.server::stop }) {
                // The same sheet action starts each round, so the second round also begins from a
                // list that shows readme.txt.
                sheetAction(list, "readme.txt", R.string.actionMove);
                // Holding the store holds the server's answer until the failure is in place.
                synchronized (store) {
                    // Inside the lock the move is chosen, and the list drops readme.txt before any
                    // server answer.
                    StandInRun.waitFor(() -> composeClick(master, "Photos"), "the folder Photos in the move sheet");
                    StandInRun.waitFor(() -> !listed(list).contains("readme.txt"), "the file moved in the cache");
                    failure.run();
                }
                // Once the lock is released the refused or failed answer arrives, and the file
                // must reappear in Documents.
                StandInRun.waitFor(() -> listed(list).contains("readme.txt"), "the file back in Documents");
            }
        }
    }

    @Test
    public void pickerHandsBackThePickedCloudFile() throws Exception {
        // Opens the picker activity with multiple selection allowed, and expects a single tap to
        // hand back readme.txt's server id.
        try (StandInRun run = new StandInRun()) {
            synchronized (run.server.store()) {
                Store.Account a = run.server.store().byEmail(StandInRun.USER);
                // Adds LICENSE as a second file, so the selection that is closed has a file of its
                // own.
                run.server.store().cloudFile(a, String.valueOf(Store.find(a.cloudFolders, "name", "Documents").get("id")), "LICENSE", "text/plain", "terms".getBytes());
            }
            // Signs in and loads Documents on the main screen before the picker is built.
            openFolder(run, "Documents", "readme.txt");
            Intent intent = new Intent(run.context, de.almelor.project.android.xworks.components.cloud.list.XwCloudPickerActivity.class).putExtra("allowMultiple", true);
            // setup takes the picker through create, start and resume, so its list fragment can
            // attach.
            Activity picker = Robolectric.buildActivity(de.almelor.project.android.xworks.components.cloud.list.XwCloudPickerActivity.class, intent).setup().get();
            StandInRun.waitFor(() -> shown(picker, app.cloud.CloudListFragment.class) != null, "the picker's list");
            View list = shown(picker, app.cloud.CloudListFragment.class).findViewById(R.id.recycler_view);
            StandInRun.waitFor(() -> listed(list).contains("Documents"), "the picker's root folders");
            click(list, "Documents");
            StandInRun.waitFor(() -> listed(list).contains("readme.txt") && listed(list).contains("LICENSE"), "the picker's Documents");
            // a selection closed unused picks nothing; the tap then picks readme.txt alone
            row((RecyclerView) list, "LICENSE").performLongClick();
            app.cloud.CloudListFragment picking = StandInRun.fragment(picker, app.cloud.CloudListFragment.class);
            StandInRun.waitFor(() -> picking.actionMode != null, "the selection bar");
            // Finishing the action mode closes the selection without picking anything.
            picking.actionMode.finish();
            click(list, "readme.txt");
            // The tap must close the picker by itself, with no confirm step.
            StandInRun.waitFor(picker::isFinishing, "the picker to close");
            assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
            // The files extra must equal a one-element list holding readme.txt's id from the
            // Store.
            assertEquals(List.of(serverFile(run, "readme.txt").get("id")), List.of(shadowOf(picker).getResultIntent().getStringArrayExtra("files")));
        }
    }

    /** Taps the row of the move sheet (a composed list) that shows this text; false while it is not shown. */
    static boolean composeClick(CloudMasterFragment master, String text) {
        // Finds the move sheet by its class-name tag among the master's child fragments. A missing
        // sheet, dialog or compose view, or a compose view with no child yet, returns false so the
        // wait keeps trying.
        androidx.fragment.app.DialogFragment sheet = (androidx.fragment.app.DialogFragment) master.getChildFragmentManager().findFragmentByTag(app.filemove.FileMoveBottomSheet.class.getName());
        View compose = sheet == null || sheet.getDialog() == null ? null : sheet.getDialog().findViewById(R.id.compose_view);
        if (!(compose instanceof ViewGroup) || ((ViewGroup) compose).getChildCount() == 0) return false;
        View root = ((ViewGroup) compose).getChildAt(0);
        // Only a root that implements RootForTest exposes the semantics tree used to find and
        // click the row.
        if (!(root instanceof androidx.compose.ui.node.RootForTest)) return false;
        return clickNode(((androidx.compose.ui.node.RootForTest) root).getSemanticsOwner().getRootSemanticsNode(), text);
    }

    @SuppressWarnings("unchecked")
    static boolean clickNode(androidx.compose.ui.semantics.SemanticsNode node, String text) {
        Object click = null;
        boolean shows = false;
        // Keys are compared by name, so the search needs no reference to the semantics property
        // objects.
        for (Map.Entry<? extends androidx.compose.ui.semantics.SemanticsPropertyKey<?>, ?> e : node.getConfig()) {
            if (e.getKey().getName().equals("OnClick")) click = e.getValue();
            if (e.getKey().getName().equals("Text") && String.valueOf(e.getValue()).contains(text)) shows = true;
        }
        if (click != null && shows) {
            ((kotlin.jvm.functions.Function0<Boolean>) ((androidx.compose.ui.semantics.AccessibilityAction<?>) click).getAction()).invoke();
            return true;
        }
        for (androidx.compose.ui.semantics.SemanticsNode child : node.getChildren()) {
            if (clickNode(child, text)) return true;
        }
        return false;
    }


    /**
     * Filters a search by the tag Important and expects only the tagged readme.txt, not the
     * untagged plain.txt.
     */
    @Test
    public void searchFilteredByTagFindsOnlyTheTaggedFile() throws Exception {
        try (StandInRun run = new StandInRun()) {
            Store store = run.server.store();
            synchronized (store) {
                Store.Account a = store.byEmail(StandInRun.USER);
                // readme.txt gets bit 1024 in status, the bit the other tests see set by tagging;
                // plain.txt is added with no status.
                Store.find(a.cloudFiles, "name", "readme.txt").put("status", 1024L);
                store.cloudFile(a, String.valueOf(Store.find(a.cloudFolders, "name", "Documents").get("id")), "plain.txt", "text/plain", "no tag".getBytes());
            }
            // Waiting for plain.txt shows that the seeded files are loaded.
            View list = openFolder(run, "Documents", "plain.txt");
            Activity main = (Activity) list.getContext();
            StandInRun.fragment(main, CloudMasterFragment.class).getToolbarView().getMenu().performIdentifierAction(R.id.menu_search, 0);
            StandInRun.waitFor(() -> shown(main, app.cloud.list.CloudSearchFilterFragment.class) != null, "the search screen");
            app.cloud.list.CloudSearchFilterFragment search = StandInRun.fragment(main, app.cloud.list.CloudSearchFilterFragment.class);
            // menu_filter on the search screen's toolbar opens the options list with its tag
            // filter.
            search.getToolbarView().getMenu().performIdentifierAction(R.id.menu_filter, 0);
            StandInRun.waitFor(() -> shown(main, app.cloud.list.CloudSearchOptionsFragment.class) != null
                    && rowStarting(laidOut((RecyclerView) shown(main, app.cloud.list.CloudSearchOptionsFragment.class).findViewById(R.id.recycler_view)), "Important") != null, "the tag filter");
            View important = rowStarting(shown(main, app.cloud.list.CloudSearchOptionsFragment.class).findViewById(R.id.recycler_view), "Important");
            assertFalse(StandInRun.textOf(important).contains(main.getString(R.string.lblTagsDisabledF, "")));
            // Selecting Important and then applying with menu_apply limits the results to files
            // carrying that tag.
            important.performClick();
            ((androidx.appcompat.widget.Toolbar) StandInRun.fragment(main, app.cloud.list.CloudSearchOptionsFragment.class).getToolbarView()).getMenu().performIdentifierAction(R.id.menu_apply, 0);
            View results = search.requireView().findViewById(R.id.recycler_view);
            StandInRun.waitFor(() -> StandInRun.textOf(laidOut(results)).contains("readme.txt"), "the tagged file found");
            // plain.txt must be missing from the same laid-out results.
            assertFalse(StandInRun.textOf(laidOut(results)).contains("plain.txt"));
        }
    }

    /**
     * Searches only rows already laid out as children, and returns the first whose
     * StandInRun.textOf starts with the text, or null.
     */
    static View rowStarting(RecyclerView recycler, String text) {
        for (int i = 0; i < recycler.getChildCount(); i++) {
            if (StandInRun.textOf(recycler.getChildAt(i)).startsWith(text)) return recycler.getChildAt(i);
        }
        return null;
    }


    /**
     * Filters a search by the image type and expects scan.jpg but not readme.txt.
     */
    @Test
    public void searchFilteredByTypeFindsOnlyImages() throws Exception {
        try (StandInRun run = new StandInRun()) {
            Store store = run.server.store();
            synchronized (store) {
                Store.Account a = store.byEmail(StandInRun.USER);
                // scan.jpg is stored with the image/jpeg type and bytes from Images.label, so the
                // type filter has an image to find.
                store.cloudFile(a, String.valueOf(Store.find(a.cloudFolders, "name", "Documents").get("id")), "scan.jpg", "image/jpeg", stubs.server.Images.label(64, 0x43A047, "Scan", "jpg"));
            }
            View list = openFolder(run, "Documents", "scan.jpg");
            Activity main = (Activity) list.getContext();
            StandInRun.fragment(main, CloudMasterFragment.class).getToolbarView().getMenu().performIdentifierAction(R.id.menu_search, 0);
            StandInRun.waitFor(() -> shown(main, app.cloud.list.CloudSearchFilterFragment.class) != null, "the search screen");
            app.cloud.list.CloudSearchFilterFragment search = StandInRun.fragment(main, app.cloud.list.CloudSearchFilterFragment.class);
            search.getToolbarView().getMenu().performIdentifierAction(R.id.menu_filter, 0);
            // The filter row is found by its visible label string, read from resources.
            String images = main.getString(R.string.filterImage);
            StandInRun.waitFor(() -> shown(main, app.cloud.list.CloudSearchOptionsFragment.class) != null
                    && withText(laidOut(shown(main, app.cloud.list.CloudSearchOptionsFragment.class)), images) != null, "the type filter");
            // withText finds the TextView itself, and the click lands on it.
            withText(shown(main, app.cloud.list.CloudSearchOptionsFragment.class), images).performClick();
            ((androidx.appcompat.widget.Toolbar) StandInRun.fragment(main, app.cloud.list.CloudSearchOptionsFragment.class).getToolbarView()).getMenu().performIdentifierAction(R.id.menu_apply, 0);
            View results = search.requireView().findViewById(R.id.recycler_view);
            StandInRun.waitFor(() -> StandInRun.textOf(laidOut(results)).contains("scan.jpg"), "the image found");
            // readme.txt must be missing from the same results.
            assertFalse(StandInRun.textOf(laidOut(results)).contains("readme.txt"));
        }
    }

    /**
     * Returns the first TextView whose whole text equals the given text, checking a view before
     * its children, depth first. contentEquals compares characters only, so styled text still
     * matches.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }


    /** The device's Downloads collection: the one item the app inserts there (its content goes to a file). */
    public static class Downloads extends ContentProvider {
        /**
         * Item 1 of the external Downloads collection. It is both the answer to every insert and
         * the key of the output stream registered in the download test.
         */
        static final Uri ITEM = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1");
        @Override public boolean onCreate() { return true; }
        /**
         * Every insert answers ITEM whatever its values, so each download writes to the same
         * registered stream.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ITEM; }
        /**
         * Queries return no cursor, and the methods below report nothing deleted or updated.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Lets the queued transfers run as they would once the device is online. */
    public static boolean runTransfers(Context context) {
        try {
            // Blocks on the query for all ENQUEUED work and marks each item's constraints met so
            // the test driver runs it. Work that is running or finished is not touched.
            for (WorkInfo work : WorkManager.getInstance(context).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
                WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(work.getId());
            }
        } catch (Exception e) {
            // A failed query becomes an AssertionError, so the test fails instead of the error
            // being lost inside a wait condition.
            throw new AssertionError(e);
        }
        // Always true, so it can be chained with && inside waitFor conditions for its side effect.
        return true;
    }

    /**
     * Recurses into directories and matches any file whose name ends with the given name, so a
     * stored name such as 12_readme.txt still counts. A null from listFiles ends the loop.
     */
    static boolean stored(File dir, String name) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory() ? stored(files[i], name) : files[i].getName().endsWith(name)) return true;
        }
        return false;
    }

    /**
     * Returns the first ImageView with id image_view that has a drawable, checking a view before
     * its children, depth first.
     */
    static ImageView shownImage(View view) {
        if (view instanceof ImageView && view.getId() == R.id.image_view && ((ImageView) view).getDrawable() != null) return (ImageView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ImageView found = shownImage(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Looks up the user's file record by name under the store lock. The lock covers only the
     * lookup, so callers that change the record take it again, as the activity test does.
     */
    static Map<String, Object> serverFile(StandInRun run, String name) {
        Store store = run.server.store();
        synchronized (store) {
            return Store.find(store.byEmail(StandInRun.USER).cloudFiles, "name", name);
        }
    }

    /** Opens the cloud screen, then the root folder with this name, and waits for the file. */
    static View openFolder(StandInRun run, String folder, String file) {
        // Opens the cloud screen, waits for the folder in the root, then opens it.
        View list = openCloud(run);
        StandInRun.waitFor(() -> listed(list).contains(folder), "the cloud root's folders");
        click(list, folder);
        // The wait names both file and folder, so a timeout says which one was missing.
        StandInRun.waitFor(() -> listed(list).contains(file), file + " in " + folder);
        return list;
    }

    /** Long-presses the row, opens "more" in the selection bar and taps the action with this label in the sheet. */
    static void sheetAction(View list, String name, int label) {
        // The list passed in must be the cloud list's RecyclerView.
        RecyclerView recycler = (RecyclerView) list;
        StandInRun.waitFor(() -> row(recycler, name) != null, "the row " + name);
        // A long press starts the selection whose action mode carries the menu.
        row(recycler, name).performLongClick();
        Activity main = (Activity) list.getContext();
        CloudMasterFragment master = StandInRun.fragment(main, CloudMasterFragment.class);
        StandInRun.waitFor(() -> master.actionMode != null, "the selection bar");
        // Menu item 242 opens the file actions sheet for the selected row.
        master.actionMode.getMenu().performIdentifierAction(242, 0);
        String text = main.getString(label);
        // The sheet's label is read from resources, and the wait lasts until a row shows it
        // exactly.
        StandInRun.waitFor(() -> row(sheetList(master), text) != null, "the actions sheet with " + text);
        row(sheetList(master), text).performClick();
    }

    /** The action list of the file actions sheet, laid out (a dialog's list is not laid out by itself here). */
    static RecyclerView sheetList(CloudMasterFragment master) {
        // Returns null while the sheet or its dialog is missing, so callers can poll through row.
        androidx.fragment.app.DialogFragment sheet = (androidx.fragment.app.DialogFragment) master.getChildFragmentManager().findFragmentByTag(app.adapter.FileActionsSheet.class.getName());
        RecyclerView actions = sheet == null || sheet.getDialog() == null ? null : sheet.getDialog().findViewById(R.id.recycler_view);
        if (actions != null) {
            // AT_MOST lets the list take only its content height, up to 1920 px, and the layout
            // then uses that measured height.
            actions.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            actions.layout(0, 0, 1080, actions.getMeasuredHeight());
        }
        return actions;
    }

    /**
     * Matches a row when any shown TextView in it equals the text exactly. A null recycler gives
     * null, so row accepts sheetList's null while the sheet is not up.
     */
    static View row(RecyclerView recycler, String text) {
        for (int i = 0; recycler != null && i < recycler.getChildCount(); i++) {
            if (texts(recycler.getChildAt(i)).contains(text)) return recycler.getChildAt(i);
        }
        return null;
    }

    static Dialog latestDialog() {
        // Waits for the latest dialog to be showing, not just created, before returning it.
        StandInRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), "a dialog");
        return ShadowDialog.getLatestDialog();
    }

    /** The names of the files the server holds in the folder with this name. */
    public static List<String> cloudFileNames(StandInRun run, String folder) {
        // Keeps only USER's account and collects every file from each folder with this name. Ids
        // are compared as strings, so a numeric id 7 matches a folderId of "7". The list is empty
        // if the folder is absent.
        List<String> names = new ArrayList<>();
        Store store = run.server.store();
        synchronized (store) {
            for (Store.Account a : store.accounts.values()) {
                if (!StandInRun.USER.equals(a.email)) continue;
                for (Map<String, Object> d : a.cloudFolders) {
                    if (!folder.equals(d.get("name"))) continue;
                    for (Map<String, Object> f : a.cloudFiles) {
                        if (String.valueOf(d.get("id")).equals(String.valueOf(f.get("folderId")))) names.add(String.valueOf(f.get("name")));
                    }
                }
            }
        }
        return names;
    }

    /** Signs in, taps the cloud module on the home grid and returns the cloud screen's list. */
    static View openCloud(StandInRun run) {
        // signedIn gives the main activity, and module 6 is tapped on its home grid.
        Activity main = run.signedIn();
        StandInRun.openModule(main, 6);
        StandInRun.waitFor(() -> main.findViewById(R.id.cloud_header) != null, "the cloud screen");
        // The master fragment is found by its class-name tag; requireView throws if it has no
        // view.
        View screen = ((MainActivityBase) main).getSupportFragmentManager().findFragmentByTag(CloudMasterFragment.class.getName()).requireView();
        return screen.findViewById(R.id.recycler_view);
    }

    /**
     * Collects the names of all of USER's folders, whatever folder holds them, under the store
     * lock.
     */
    static List<String> cloudFolderNames(StandInRun run) {
        List<String> names = new ArrayList<>();
        Store store = run.server.store();
        synchronized (store) {
            for (Store.Account a : store.accounts.values()) {
                if (StandInRun.USER.equals(a.email)) {
                    for (Map<String, Object> f : a.cloudFolders) {
                        names.add(String.valueOf(f.get("name")));
                    }
                }
            }
        }
        return names;
    }

    /** The names of the rows the cloud list holds (the list scrolls; a small window lays out only the first). */
    static List<String> listed(View list) {
        // Reads names from the adapter's items rather than the rows, so items scrolled out of view
        // count. Items that are not XwCloudFile, or an adapter of another type, add nothing.
        List<String> out = new ArrayList<>();
        RecyclerView.Adapter<?> adapter = ((RecyclerView) list).getAdapter();
        if (adapter instanceof SelectableListAdapter) {
            for (Object item : ((SelectableListAdapter) adapter).getItems()) {
                if (item instanceof XwCloudFile) {
                    out.add(((XwCloudFile) item).getName());
                }
            }
        }
        return out;
    }

    /**
     * Collects the text of every shown TextView, depth first; hidden ones are skipped so their
     * labels never match.
     */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    static void click(View list, String text) {
        RecyclerView recycler = (RecyclerView) list;
        // Scrolls to the item's adapter position so its row is laid out, because row only searches
        // child views.
        recycler.scrollToPosition(listed(list).indexOf(text));
        StandInRun.waitFor(() -> row(recycler, text) != null, "the row " + text);
        // Clicks the first row that shows the text; if none does by now, the test fails with
        // AssertionError.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            if (texts(recycler.getChildAt(i)).contains(text)) {
                recycler.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }
}

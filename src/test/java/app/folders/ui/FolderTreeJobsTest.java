/*
 * Drives folder jobs through the drawer UI of the mail (1), contacts (2) and notes (3) modules and
 * checks each result against the server's Store. Each test signs in on a StandInRun opened in
 * try-with-resources and seeds folders on the store where it needs them. Most then open a module's
 * drawer with drawer() or mailDrawer(), enter the folder menu with editMode(), tap add, edit, move
 * or trash, and answer the dialog with nameDialog() or its confirm button. Each outcome is awaited
 * twice: first the store holds the change (held, heldDir), then the drawer's rows show it (rows).
 */
package app.folders.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.FolderSelectDialog;

import app.auth2.SessionManager;

import com.google.android.material.textfield.TextInputLayout;
import com.melrolix.directbox.R;
import com.melrolix.directbox.StandInRun;


import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.Store;

/** J06 folder trees, run as a user runs them: the left drawer of the mail module (id 1) from the home grid. */
@RunWith(RobolectricTestRunner.class)
public class FolderTreeJobsTest {

    @Test
    public void mailDrawerListsTheServersMailFolders() throws Exception {
        // The run is closed when the test ends, whether it passes or fails.
        try (StandInRun run = new StandInRun()) {
            Activity main = run.signedIn();
            StandInRun.openModule(main, 1);

            // Collects the name of every mail folder the store holds for the test user, read while
            // holding the store's monitor as the other store reads here do.
            List<String> names = new ArrayList<>();
            Store store = run.server.store();
            synchronized (store) {
                for (Store.Account a : store.accounts.values()) {
                    if (StandInRun.USER.equals(a.email)) {
                        for (Map<String, Object> f : a.mailFolders) {
                            names.add(String.valueOf(f.get("name")));
                        }
                    }
                }
            }
            // Passes once every collected name is the text of some view under the drawer
            // container; order and extra rows do not matter, and an empty name list passes as soon
            // as the container exists.
            StandInRun.waitFor(() -> {
                View drawer = main.findViewById(R.id.left_drawer_layout_container);
                return drawer != null && texts(drawer).containsAll(names);
            }, "the drawer to list the mail folders " + names);
        }
    }

    /**
     * Gathers the text of every TextView in the subtree depth first, the parent before its
     * children; a view that is both a TextView and a ViewGroup gives its own text and its
     * children's.
     */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** Opens a module and its drawer's folder list, once it lists this folder of the server. */
    private static app.folders2.FolderListFragment drawer(Activity main, long module, String folder) {
        StandInRun.openModule(main, module);
        // Looks the fragment up afresh on each poll instead of keeping one found earlier. The row
        // must contain folder followed by a newline, so a row reading Projects does not count when
        // folder is Proj.
        StandInRun.waitFor(() -> drawer(main) != null && drawer(main).folderAdapter != null
                && rows(drawer(main)).contains(folder + "\n"), "the drawer to list " + folder);
        return drawer(main);
    }

    /**
     * Mail is module 1; the drawer is cast to the FolderListFragment of this package, the type the
     * mail tests use.
     */
    private static FolderListFragment mailDrawer(Activity main, String folder) {
        return (FolderListFragment) drawer(main, 1, folder);
    }

    /**
     * Returns null instead of throwing while the container holds no fragment or one of another
     * type, so the waits keep polling.
     */
    private static app.folders2.FolderListFragment drawer(Activity main) {
        Object f = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.left_drawer_layout_container);
        return f instanceof app.folders2.FolderListFragment ? (app.folders2.FolderListFragment) f : null;
    }

    /**
     * Lays the list out first so that its rows are bound, then reads their joined text; the
     * callers expect each folder name to be followed by a newline.
     */
    private static String rows(app.folders2.FolderListFragment drawer) {
        layout(drawer.folderRecycler);
        return StandInRun.textOf(drawer.folderRecycler);
    }

    /**
     * Measures and lays out at a fixed 1080 by 1920 px; a RecyclerView binds only the rows that
     * fit that area.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** The row of a list showing this name. */
    private static View row(RecyclerView list, String name) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches the start of a row's text up to its first line break, so Plans picks a row
            // reading Plans followed by more lines but not a row reading Plans archive.
            if (StandInRun.textOf(list.getChildAt(i)).startsWith(name + "\n")) return list.getChildAt(i);
        }
        // Fails the test with the missing name instead of returning null.
        throw new AssertionError("no row " + name);
    }

    /** Taps the section row's Edit button (the folder menu) and then the named folder, if any. */
    private static void editMode(app.folders2.FolderListFragment drawer, String folder) {
        layout(drawer.folderRecycler);
        // The loop ends as soon as moveMode is set, so no further section button is tapped after
        // the one that opened the menu.
        for (int i = 0; i < drawer.folderRecycler.getChildCount() && !drawer.moveMode; i++) {
            View edit = drawer.folderRecycler.getChildAt(i).findViewById(R.id.btn_section);
            if (edit != null && edit.getVisibility() == View.VISIBLE) edit.performClick();
        }
        // The wait also covers a click whose effect on moveMode lands only after queued work runs.
        StandInRun.waitFor(() -> drawer.moveMode, "the folder menu");
        // A folder name taps the row starting with it; null taps no row, which the add and the
        // blank-name tests use.
        if (folder != null) row(drawer.folderRecycler, folder).performClick();
    }

    /**
     * The test user's account in the server's store, looked up by its email.
     */
    private static Store.Account demo(StandInRun run) {
        return run.server.store().byEmail(StandInRun.USER);
    }

    /**
     * True when the user's mail folders include one whose name is exactly this, read under the
     * store's lock.
     */
    private static boolean held(StandInRun run, String name) {
        synchronized (run.server.store()) {
            return Store.find(demo(run).mailFolders, "name", name) != null;
        }
    }

    /** Types a name into the open folder dialog and confirms it. */
    private static Dialog nameDialog(String name) {
        // Uses the latest dialog Robolectric has tracked, so the folder dialog must be the last
        // one opened.
        StandInRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), "the folder dialog");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextInputLayout) dialog.findViewById(R.id.tfd_1)).getEditText().setText(name);
        dialog.findViewById(R.id.btn_positive).performClick();
        // Returns the dialog so that a caller can check it is still open, as the blank-name test
        // does.
        return dialog;
    }

    @Test
    public void mailFolderCreatedFromTheDrawer() throws Exception {
        try (StandInRun run = new StandInRun()) {
            FolderListFragment drawer = mailDrawer(run.signedIn(), "Inbox");
            // No folder row is tapped: the add button needs only the open menu.
            editMode(drawer, null);
            drawer.addButton.performClick();
            nameDialog("Projects");
            // Store first, drawer second; two separate waits make the failure message say which
            // side never showed the folder.
            StandInRun.waitFor(() -> held(run, "Projects"), "the server to hold the new folder");
            StandInRun.waitFor(() -> rows(drawer).contains("Projects\n"), "the drawer to list the new folder");
        }
    }

    @Test
    public void mailFolderRenamedFromTheDrawer() throws Exception {
        try (StandInRun run = new StandInRun()) {
            // Adds the custom folder to the server's store before signing in; the drawer wait in
            // mailDrawer confirms it arrived.
            run.server.store().addMailFolder(demo(run), "Projects", Store.CUSTOM, 0);
            FolderListFragment drawer = mailDrawer(run.signedIn(), "Projects");
            editMode(drawer, "Projects");
            drawer.editButton.performClick();
            nameDialog("Plans");
            // A rename passes only when the new name is present and the old one gone, so a copy
            // under the new name would not pass.
            StandInRun.waitFor(() -> held(run, "Plans") && !held(run, "Projects"), "the server to rename the folder");
            StandInRun.waitFor(() -> rows(drawer).contains("Plans\n"), "the drawer to list the new name");
        }
    }

    @Test
    public void mailFolderMovedWithTheFolderPicker() throws Exception {
        try (StandInRun run = new StandInRun()) {
            // Two sibling custom folders at the same level; the test later reads parentId from the
            // projects map itself, so the move has to be visible in that map.
            Map<String, Object> plans = run.server.store().addMailFolder(demo(run), "Plans", Store.CUSTOM, 0);
            Map<String, Object> projects = run.server.store().addMailFolder(demo(run), "Projects", Store.CUSTOM, 0);
            FolderListFragment drawer = mailDrawer(run.signedIn(), "Projects");
            editMode(drawer, "Projects");
            drawer.moveButton.performClick();
            StandInRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof FolderSelectDialog, "the folder picker");
            FolderSelectDialog picker = (FolderSelectDialog) ShadowDialog.getLatestDialog();
            // The picker's list is the first RecyclerView found depth first in its window.
            RecyclerView targets = find(picker.getWindow().getDecorView());
            layout(targets);
            // The folder being moved must not be offered as its own target.
            assertFalse("the moved folder is no target", StandInRun.textOf(targets).contains("Projects\n"));
            row(targets, "Plans").performClick();
            StandInRun.waitFor(() -> {
                synchronized (run.server.store()) {
                    // Done when the parentId of Projects and the id of Plans are the same by
                    // Store.same, read under the store's lock.
                    return Store.same(projects.get("parentId"), plans.get("id"));
                }
            }, "the server to move the folder into Plans");
        }
    }

    @Test
    public void mailFolderDeletedFromTheDrawer() throws Exception {
        try (StandInRun run = new StandInRun()) {
            run.server.store().addMailFolder(demo(run), "Projects", Store.CUSTOM, 0);
            FolderListFragment drawer = mailDrawer(run.signedIn(), "Projects");
            editMode(drawer, "Projects");
            drawer.trashButton.performClick();
            // Unlike the contacts and notes deletes, this waits for the confirm dialog to show
            // before tapping it.
            StandInRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), "the confirm dialog");
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
            // The store must drop the folder before the drawer is checked to drop its row.
            StandInRun.waitFor(() -> !held(run, "Projects"), "the server to delete the folder");
            StandInRun.waitFor(() -> !rows(drawer).contains("Projects\n"), "the drawer to drop the folder");
        }
    }


    /** A contacts folder (directory folder of module 2) under the contacts root, as the server holds it. */
    private static Map<String, Object> contactsFolder(StandInRun run, String name) {
        // The first directory folder is taken as the parent; the new folder has moduleId 2, typeId
        // 1 and a fresh id from the store. An empty dirFolders list makes get(0) throw
        // IndexOutOfBoundsException.
        Map<String, Object> root = demo(run).dirFolders.get(0);
        Map<String, Object> f = stubs.server.Json.obj("id", run.server.store().nextId(), "moduleId", 2L, "typeId", 1L,
                "parentId", root.get("id"), "name", name, "isProtected", false, "isPop3", false);
        demo(run).dirFolders.add(f);
        return f;
    }

    /**
     * Like held, but over the account's directory folders, which hold the contacts and notes
     * folders these tests create.
     */
    private static boolean heldDir(StandInRun run, String name) {
        synchronized (run.server.store()) {
            return Store.find(demo(run).dirFolders, "name", name) != null;
        }
    }

    @Test
    public void contactsFolderListedAndCreatedInTheDrawer() throws Exception {
        try (StandInRun run = new StandInRun()) {
            // Seeds Friends so the drawer has a row for editMode to select.
            contactsFolder(run, "Friends");
            app.folders2.FolderListFragment drawer = drawer(run.signedIn(), 2, "Friends");
            editMode(drawer, "Friends");
            drawer.addButton.performClick();
            nameDialog("Family");
            StandInRun.waitFor(() -> heldDir(run, "Family"), "the server to hold the new folder");
            StandInRun.waitFor(() -> rows(drawer).contains("Family\n"), "the drawer to list the new folder");
        }
    }

    @Test
    public void contactsFolderRenamedInTheDrawer() throws Exception {
        try (StandInRun run = new StandInRun()) {
            contactsFolder(run, "Friends");
            app.folders2.FolderListFragment drawer = drawer(run.signedIn(), 2, "Friends");
            editMode(drawer, "Friends");
            drawer.editButton.performClick();
            nameDialog("Pals");
            StandInRun.waitFor(() -> heldDir(run, "Pals") && !heldDir(run, "Friends"), "the server to rename the folder");
            StandInRun.waitFor(() -> rows(drawer).contains("Pals\n"), "the drawer to list the new name");
        }
    }

    @Test
    public void contactsFolderDeletedInTheDrawer() throws Exception {
        try (StandInRun run = new StandInRun()) {
            contactsFolder(run, "Friends");
            app.folders2.FolderListFragment drawer = drawer(run.signedIn(), 2, "Friends");
            editMode(drawer, "Friends");
            drawer.trashButton.performClick();
            // Taps the positive button of the latest dialog at once, without waiting for it to
            // show.
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
            StandInRun.waitFor(() -> !heldDir(run, "Friends"), "the server to delete the folder");
            StandInRun.waitFor(() -> !rows(drawer).contains("Friends\n"), "the drawer to drop the folder");
        }
    }

    /** J11: a notes folder is created, renamed and deleted through the notes drawer's section row. */
    @Test
    public void notesFolderCreatedRenamedAndDeletedInTheDrawer() throws Exception {
        try (StandInRun run = new StandInRun()) {
            // Notes is module 3; the drawer must list My notes before any job starts.
            app.folders2.FolderListFragment drawer = drawer(run.signedIn(), 3, "My notes");
            editMode(drawer, null);
            drawer.addButton.performClick();
            nameDialog("Ideas");
            // One wait checks server and drawer together; the rename and delete below do the same.
            StandInRun.waitFor(() -> heldDir(run, "Ideas") && rows(drawer).contains("Ideas\n"), "the new folder on the server and in the drawer");
            editMode(drawer, "Ideas");
            drawer.editButton.performClick();
            nameDialog("Plans");
            StandInRun.waitFor(() -> heldDir(run, "Plans") && !heldDir(run, "Ideas") && rows(drawer).contains("Plans\n"), "the renamed folder");
            editMode(drawer, "Plans");
            drawer.trashButton.performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
            StandInRun.waitFor(() -> !heldDir(run, "Plans") && !rows(drawer).contains("Plans\n"), "the folder deleted");
        }
    }

    /** The folder rules: a blank name is refused by the dialog, a folder holding messages is not deleted. */
    @Test
    public void blankNamesAndFullFoldersAreRefused() throws Exception {
        try (StandInRun run = new StandInRun()) {
            Activity main = run.signedIn();
            FolderListFragment drawer = mailDrawer(main, "Inbox");
            // Waits until the local message table counts messages in the server inbox's folder for
            // the current user, so the delete below meets a folder that is not empty.
            StandInRun.waitFor(() -> app.db.message.MessageTable.countInFolder(
                    (Long) demo(run).folderOfType(Store.INBOX).get("id"), SessionManager.getCurrentUser().getId()) > 0, "the inbox's messages");
            // The server's folder count before the attempted delete, compared at the end.
            int folders = demo(run).mailFolders.size();
            editMode(drawer, null);
            drawer.addButton.performClick();
            // Three spaces make a blank name.
            Dialog dialog = nameDialog("   ");
            // The positive button is disabled for the blank name, so the click inside nameDialog
            // did not close the dialog.
            assertFalse(dialog.findViewById(R.id.btn_positive).isEnabled());
            assertTrue("the dialog stays open", dialog.isShowing());

            dialog.dismiss();
            drawer.trashButton.performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
            StandInRun.waitFor(() -> true, "the delete");
            // The latest toast must carry the folder-not-empty text.
            assertTrue(main.getString(R.string.STR_FolderNotEmtpy).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
            // The server still holds as many mail folders as before.
            assertTrue(demo(run).mailFolders.size() == folders);
        }
    }

    /**
     * Depth-first search returning the first RecyclerView, or null when the subtree holds none.
     */
    private static RecyclerView find(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}

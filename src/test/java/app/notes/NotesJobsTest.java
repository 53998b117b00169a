/*
 * Runs the notes module (id 3) against the server's Store of a signed-in StandInRun: listing,
 * creating, editing in Markdown, deleting, moving to a folder and searching notes. openNotes
 * brings up the note list and waits for rows; openFirstNote taps the first row and waits for the
 * note screen to be loaded. Each test then drives a toolbar menu by item id, as a tap would, and
 * waits for the account's widgets list, where the store keeps notes, to show the change. body()
 * decodes a stored note body for comparison.
 */
package app.notes;

import static com.melrolix.directbox.StandInRun.fragment;
import static com.melrolix.directbox.StandInRun.textOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Spanned;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.dialog.FolderSelectDialog;

import com.melrolix.directbox.R;
import io.noties.markwon.core.spans.StrongEmphasisSpan;
import com.melrolix.directbox.StandInRun;

import de.almelor.project.android.xworks.components.folder.IXwFolder;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.Json;


import stubs.server.Store;

/** J11 notes as a user runs them: the server's note in the list, and a note created on it. */
@RunWith(RobolectricTestRunner.class)
public class NotesJobsTest {

    /** Opens the notes module from the home grid and waits for its list. */
    private static NoteListFragment openNotes(Activity main) {
        StandInRun.openModule(main, 3);
        // Waits for a non-empty adapter, so callers may rely on a first row existing.
        StandInRun.waitFor(() -> fragment(main, NoteListFragment.class) != null
                && fragment(main, NoteListFragment.class).adapter != null
                && fragment(main, NoteListFragment.class).adapter.getItemCount() > 0, "the note list");
        return fragment(main, NoteListFragment.class);
    }


    /**
     * The test user's account in the server's store, looked up by its email.
     */
    private static Store.Account demo(StandInRun run) {
        return run.server.store().byEmail(StandInRun.USER);
    }

    @Test
    public void notesShowTheServersNote() throws Exception {
        try (StandInRun run = new StandInRun()) {
            NoteListFragment list = openNotes(run.signedIn());
            RecyclerView view = list.recyclerView;
            // A fixed 1080 by 1920 px layout makes the RecyclerView bind its rows before textOf
            // reads them.
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1080, 1920);
            // The list's whole text is the failure message when the title is missing.
            assertTrue(textOf(view), textOf(view).contains("Welcome note"));
        }
    }

    @Test
    public void createdNoteIsHeldByTheServer() throws Exception {
        try (StandInRun run = new StandInRun()) {
            Activity main = run.signedIn();
            NoteListFragment list = openNotes(main);
            // Notes are counted in the account's widgets list; the new note is expected at index
            // before, the end of that list.
            int before = demo(run).widgets.size();
            list.createButton.performClick();
            StandInRun.waitFor(() -> fragment(main, NoteDetailFragment.class) != null
                    && fragment(main, NoteDetailFragment.class).bodyEdit != null, "the note editor");
            NoteDetailFragment note = fragment(main, NoteDetailFragment.class);
            note.titleEdit.setText("Shopping");
            note.bodyEdit.setText("Milk and bread");
            // Saves through the menu item's id, as a tap on the save item would.
            note.toolbar.getMenu().performIdentifierAction(R.id.menu_dashboard_detail_create_save, 0);
            StandInRun.waitFor(() -> demo(run).widgets.size() == before + 1, "the server to hold the new note");
            Map<String, Object> created = demo(run).widgets.get(before);
            // The store keeps the title under subject.
            assertTrue(String.valueOf(created), "Shopping".equals(created.get("subject")));
        }
    }

    /** Taps the list's first note and waits for the note screen to show it from the server. */
    private static NoteDetailFragment openFirstNote(Activity main, NoteListFragment list) {
        RecyclerView view = list.recyclerView;
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        // findViewHolderForAdapterPosition finds only bound rows, which the layout above provides,
        // so row 0 must fit the 1920 px area.
        view.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Ready once the screen holds its widget and bodyLabel, the read view the tests check, is
        // visible.
        StandInRun.waitFor(() -> fragment(main, NoteDetailFragment.class) != null
                && fragment(main, NoteDetailFragment.class).widget != null
                && fragment(main, NoteDetailFragment.class).bodyLabel.getVisibility() == View.VISIBLE, "the note");
        return fragment(main, NoteDetailFragment.class);
    }

    /** J11: a note edited in Markdown is saved on the server and shown rendered. */
    @Test
    public void editedNoteIsSavedAndRendered() throws Exception {
        try (StandInRun run = new StandInRun()) {
            Activity main = run.signedIn();
            NoteDetailFragment note = openFirstNote(main, openNotes(main));
            // Switches the screen to editing before the body text is replaced.
            note.toolbar.getMenu().performIdentifierAction(R.id.menu_dashboard_detail_edit, 0);
            note.bodyEdit.setText("Buy **milk** today");
            note.toolbar.getMenu().performIdentifierAction(R.id.menu_dashboard_detail_create_save, 0);
            // The wait polls this map, so the save has to update the store's first widget in
            // place.
            Map<String, Object> stored = demo(run).widgets.get(0);
            // Passes when the stored body decodes to the Markdown source and the screen has left
            // editing.
            StandInRun.waitFor(() -> "Buy **milk** today".equals(body(stored)) && !note.editing, "the server to hold the edit");
            CharSequence shown = note.bodyLabel.getText();
            // The label shows the rendered text: for Buy **milk** today the asterisks are gone,
            // leaving Buy milk today, and milk carries exactly one StrongEmphasisSpan.
            assertEquals("Buy milk today", shown.toString().trim());
            assertEquals(1, ((Spanned) shown).getSpans(0, shown.length(), StrongEmphasisSpan.class).length);
        }
    }

    /** J11: a note deleted from its screen, once confirmed, is gone from the server. */
    @Test
    public void deletedNoteIsGoneFromTheServer() throws Exception {
        try (StandInRun run = new StandInRun()) {
            Activity main = run.signedIn();
            NoteDetailFragment note = openFirstNote(main, openNotes(main));
            note.toolbar.getMenu().performIdentifierAction(R.id.menu_dashboard_detail_edit_delete, 0);
            StandInRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), "the confirmation");
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
            // isEmpty holds only if the deleted note was the account's only widget.
            StandInRun.waitFor(() -> demo(run).widgets.isEmpty(), "the server to drop the note");
        }
    }

    /** J11: a note moved to another folder is held there by the server. */
    @Test
    public void movedNoteIsInTheChosenFolder() throws Exception {
        try (StandInRun run = new StandInRun()) {
            // An Archive notes folder (moduleId 3, typeId 4) at the top level with parentId 0,
            // added to the server before sign-in.
            Map<String, Object> archive = Json.obj("id", run.server.store().nextId(), "moduleId", 3L, "typeId", 4L,
                    "parentId", 0L, "name", "Archive", "isProtected", false, "isPop3", false);
            demo(run).dirFolders.add(archive);
            Activity main = run.signedIn();
            NoteListFragment list = openNotes(main);
            // A picker is built only to query its folders; the wait passes once module 3 has more
            // than one folder loaded, so Archive can be offered.
            StandInRun.waitFor(() -> new FolderSelectDialog(main, "", 3L, null).loadFolders().size() > 1, "the notes folders");
            NoteDetailFragment note = openFirstNote(main, list);
            note.toolbar.getMenu().performIdentifierAction(R.id.menu_dashboard_detail_edit_move, 0);
            StandInRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof FolderSelectDialog, "the folder picker");
            FolderSelectDialog picker = (FolderSelectDialog) ShadowDialog.getLatestDialog();
            // Selects Archive by calling the picker's click handler directly, passing a null view.
            for (int i = 0; i < picker.adapter.getItemCount(); i++) {
                IXwFolder folder = (IXwFolder) picker.adapter.getItem(i);
                if ("Archive".equals(folder.getName())) picker.onItemClicked(null, folder, i);
            }
            // Done when the first widget's folderId and the Archive id are the same by Store.same.
            StandInRun.waitFor(() -> Store.same(archive.get("id"), demo(run).widgets.get(0).get("folderId")), "the note in Archive");
        }
    }

    /** J11: searching notes finds a note by a word of its body and opens it. */
    @Test
    public void searchFindsNoteByItsBody() throws Exception {
        try (StandInRun run = new StandInRun()) {
            Activity main = run.signedIn();
            NoteListFragment list = openNotes(main);
            list.toolbar.getMenu().performIdentifierAction(R.id.menu_search, 0);
            StandInRun.waitFor(() -> fragment(main, NoteSearchFragment.class) != null
                    && fragment(main, NoteSearchFragment.class).searchInput != null, "the note search");
            NoteSearchFragment search = fragment(main, NoteSearchFragment.class);
            // markdown is a word of the note's body; the match is expected on the body.
            search.searchInput.setText("markdown");
            // Exactly one note must match.
            StandInRun.waitFor(() -> search.adapter != null && search.adapter.getItemCount() == 1, "the search result");
            assertTrue(StandInRun.textOf(search.resultsView), StandInRun.textOf(search.resultsView).contains("Welcome note"));
        }
    }

    private static String body(Map<String, Object> widget) {
        Object body = widget.get("body");
        // The stored body is Base64 and is decoded with the MIME decoder, which skips line breaks
        // and other characters outside the alphabet, then read as UTF-8; a missing body gives
        // null.
        return body == null ? null : new String(java.util.Base64.getMimeDecoder().decode((String) body), java.nio.charset.StandardCharsets.UTF_8);
    }

}

package app.notes;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.auth2.KeyChain;
import app.auth2.MainActivityBase;
import app.auth2.SessionManager;
import app.database.XworksDatabase;
import app.modules.BaseModuleAdapter;

import com.melrolix.directbox.R;
import com.melrolix.directbox.StandInRun;

import de.almelor.project.android.xworks.components.modules.cache.XwModule;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.Store;

/** J11 notes as a user runs them: the server's note in the list, and a note created on it. */
@RunWith(RobolectricTestRunner.class)
public class NotesJobsTest {

    /** Opens the notes module from the home grid and waits for its list. */
    private static NoteListFragment openNotes(Activity main) {
        StandInRun.waitFor(() -> {
            RecyclerView grid = main.findViewById(R.id.recycler_view);
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0;
        }, "the home screen's modules");
        BaseModuleAdapter modules = (BaseModuleAdapter) ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter();
        XwModule notes = null;
        for (int i = 0; i < modules.getItemCount(); i++) {
            if (modules.getModule(i).getId() == 3) notes = modules.getModule(i);
        }
        ((MainActivityBase) main).openModule(notes, null, null);
        StandInRun.waitFor(() -> fragment(main, NoteListFragment.class) != null
                && fragment(main, NoteListFragment.class).adapter != null
                && fragment(main, NoteListFragment.class).adapter.getItemCount() > 0, "the note list");
        return fragment(main, NoteListFragment.class);
    }

    private static <T> T fragment(Activity main, Class<T> type) {
        return type.cast(((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(type.getName()));
    }

    private static Store.Account demo(StandInRun run) {
        return run.server.store().byEmail(StandInRun.USER);
    }

    @Test
    public void notesShowTheServersNote() throws Exception {
        try (StandInRun run = new StandInRun()) {
            NoteListFragment list = openNotes(run.signedIn());
            RecyclerView view = list.recyclerView;
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1080, 1920);
            assertTrue(textOf(view), textOf(view).contains("Welcome note"));
        }
    }

    @Test
    public void createdNoteIsHeldByTheServer() throws Exception {
        try (StandInRun run = new StandInRun()) {
            Activity main = run.signedIn();
            NoteListFragment list = openNotes(main);
            int before = demo(run).widgets.size();
            list.createButton.performClick();
            StandInRun.waitFor(() -> fragment(main, NoteDetailFragment.class) != null
                    && fragment(main, NoteDetailFragment.class).bodyEdit != null, "the note editor");
            NoteDetailFragment note = fragment(main, NoteDetailFragment.class);
            note.titleEdit.setText("Shopping");
            note.bodyEdit.setText("Milk and bread");
            note.toolbar.getMenu().performIdentifierAction(R.id.menu_dashboard_detail_create_save, 0);
            StandInRun.waitFor(() -> demo(run).widgets.size() == before + 1, "the server to hold the new note");
            Map<String, Object> created = demo(run).widgets.get(before);
            assertTrue(String.valueOf(created), "Shopping".equals(created.get("subject")));
        }
    }

    private static String textOf(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(textOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}

package app.contacts2;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.auth2.KeyChain;
import app.auth2.MainActivityBase;
import app.auth2.SessionManager;
import app.database.XworksDatabase;
import app.contact.ContactEditFragment;
import app.modules.BaseModuleAdapter;

import com.google.android.material.textfield.TextInputLayout;
import com.melrolix.directbox.R;
import com.melrolix.directbox.StandInRun;

import de.almelor.project.android.xworks.components.modules.cache.XwModule;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.Store;

/** J09 contacts as a user runs them: the list from the server, and a contact created on it. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {

    /** Opens the contacts module from the home grid and waits for its list. */
    private static ContactListFragment openContacts(Activity main) {
        StandInRun.waitFor(() -> {
            RecyclerView grid = main.findViewById(R.id.recycler_view);
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0;
        }, "the home screen's modules");
        BaseModuleAdapter modules = (BaseModuleAdapter) ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter();
        XwModule contacts = null;
        for (int i = 0; i < modules.getItemCount(); i++) {
            if (modules.getModule(i).getId() == 2) contacts = modules.getModule(i);
        }
        ((MainActivityBase) main).openModule(contacts, null, null);
        StandInRun.waitFor(() -> fragment(main, ContactListFragment.class) != null
                && fragment(main, ContactListFragment.class).adapter != null
                && fragment(main, ContactListFragment.class).adapter.getItemCount() > 0, "the contact list");
        return fragment(main, ContactListFragment.class);
    }

    private static <T> T fragment(Activity main, Class<T> type) {
        return type.cast(((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(type.getName()));
    }

    private static Store.Account demo(StandInRun run) {
        return run.server.store().byEmail(StandInRun.USER);
    }

    @Test
    public void contactsShowTheServersList() throws Exception {
        try (StandInRun run = new StandInRun()) {
            ContactListFragment list = openContacts(run.signedIn());
            RecyclerView view = list.recyclerView;
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1080, 1920);
            assertTrue(list.adapter.getItemCount() == demo(run).contacts.size());
            assertTrue(StandInRun.USER + " listed", textOf(view).contains("Demo"));
        }
    }

    @Test
    public void createdContactIsHeldByTheServer() throws Exception {
        try (StandInRun run = new StandInRun()) {
            Activity main = run.signedIn();
            ContactListFragment list = openContacts(main);
            int before = demo(run).contacts.size();
            list.createButton.performClick();
            StandInRun.waitFor(() -> fragment(main, ContactEditFragment.class) != null
                    && fragment(main, ContactEditFragment.class).recyclerView.getChildCount() > 0, "the contact editor");
            ContactEditFragment edit = fragment(main, ContactEditFragment.class);
            EditText first = nameField(edit.recyclerView);
            first.requestFocus();
            first.setText("Robin");
            edit.toolbar.getMenu().performIdentifierAction(R.id.menu_save, 0);
            StandInRun.waitFor(() -> demo(run).contacts.size() == before + 1, "the server to hold the new contact");
            Map<String, Object> created = demo(run).contacts.get(before);
            assertTrue(String.valueOf(created), "Robin".equals(created.get("firstName")));
        }
    }

    private static EditText nameField(RecyclerView rows) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextInputLayout first = rows.getChildAt(i).findViewById(R.id.tfd_1);
            if (first != null && first.getEditText() != null) return first.getEditText();
        }
        throw new AssertionError("no name row");
    }

    private static String textOf(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof android.widget.TextView) text.append(((android.widget.TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                text.append(textOf(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}

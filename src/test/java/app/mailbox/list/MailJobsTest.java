package app.mailbox.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.auth2.KeyChain;
import app.auth2.MainActivityBase;
import app.auth2.SessionManager;
import app.compose.MailboxComposeFragment;
import app.database.XworksDatabase;
import app.modules.ModuleGridFragment;

import com.melrolix.directbox.R;
import com.melrolix.directbox.StandInRun;

import de.almelor.project.android.xworks.components.message.cache.XwMessage;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.components.modules.cache.XwModuleArgs;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import mailbox.detail.MessageContentFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.Store;

/** Mail as a user runs it from the home screen: the Inbox list, delete with undo, a message's detail, compose. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MailJobsTest {

    private static final String WELCOME = "Welcome to your mailbox";


    /** J03: the Inbox from the server is listed; a swiped-away message goes to Trash and undo brings it back. */
    @Test
    public void inboxListsServerMailAndDeleteCanBeUndone() throws Exception {
        try (StandInRun run = new StandInRun()) {
            MainActivityBase main = (MainActivityBase) run.signedIn();
            MessageListFragment list = openMail(main);
            XwMessage welcome = waitForMessage(list, WELCOME);

            Store.Account account = run.server.store().byEmail(StandInRun.USER);
            Map<String, Object> onServer = Store.find(account.messages, "subject", WELCOME);
            Object inbox = onServer.get("folderId");

            // What SwipeDeleteCallback.onSwiped does when the user swipes the row to the left.
            list.messageAdapter.performSwipe(list.messageAdapter.getItems().indexOf(welcome), -1);
            StandInRun.waitFor(() -> !inbox.equals(onServer.get("folderId")), "the server to move the message");
            assertEquals(account.folderOfType(Store.TRASH).get("id"), onServer.get("folderId"));
            StandInRun.waitFor(() -> findMessage(list, WELCOME) == null, "the message to leave the list");

            View undo = main.findViewById(com.google.android.material.R.id.snackbar_action);
            assertNotNull("an undo action", undo);
            undo.performClick();
            StandInRun.waitFor(() -> inbox.equals(onServer.get("folderId")), "the server to move the message back");
            waitForMessage(list, WELCOME);
        }
    }

    /** J04: tapping a message shows its subject, its body from the server and its attachment. */
    @Test
    public void openedMessageShowsBodyAndAttachment() throws Exception {
        try (StandInRun run = new StandInRun()) {
            MainActivityBase main = (MainActivityBase) run.signedIn();
            MessageListFragment list = openMail(main);
            XwMessage welcome = waitForMessage(list, WELCOME);

            list.onItemClicked(list.getView(), welcome, list.messageAdapter.getPositionOf(welcome));
            MessageContentFragment[] page = new MessageContentFragment[1];
            StandInRun.waitFor(() -> (page[0] = find(main, MessageContentFragment.class)) != null
                    && page[0].getView() != null, "the message page");
            View view = page[0].getView();
            WebView body = findView(view, WebView.class, v -> true);
            StandInRun.waitFor(() -> {
                var data = shadowOf(body).getLastLoadDataWithBaseURL();
                return data != null && data.data.contains("put here by the stand-in server");
            }, "the message body from the server");
            assertNotNull(findView(view, TextView.class, t -> WELCOME.contentEquals(t.getText())));
            RecyclerView attachments = findView(view, RecyclerView.class, v -> true);
            StandInRun.waitFor(() -> attachments.getVisibility() == View.VISIBLE && attachments.getAdapter() != null
                    && attachments.getAdapter().getItemCount() == 1, "the attachment");
        }
    }

    /** J05: a mail written to a recipient lands in Sent on the server; without a recipient it is refused. */
    @Test
    public void composedMailIsSentAndEmptyRecipientRefused() throws Exception {
        try (StandInRun run = new StandInRun()) {
            MainActivityBase main = (MainActivityBase) run.signedIn();
            Store.Account account = run.server.store().byEmail(StandInRun.USER);
            Object sent = account.folderOfType(Store.SENT).get("id");

            MailboxComposeFragment empty = openCompose(main, null);
            typeInto(empty, 32, "Nobody");
            clickMenu(empty, R.id.menu_send);
            StandInRun.waitFor(() -> ShadowDialog.getLatestDialog() != null, "the refusal");
            TextView hint = ShadowDialog.getLatestDialog().findViewById(R.id.lbl_message);
            assertTrue(hint.getText().toString().contains(main.getString(R.string.lblHintSendMessageMissingRecipient)));
            ShadowDialog.getLatestDialog().dismiss();
            assertTrue(account.messages.stream().noneMatch(m -> sent.equals(m.get("folderId")) && "Nobody".equals(m.get("subject"))));
            main.getSupportFragmentManager().beginTransaction().remove(empty).commitNow();

            MailboxComposeFragment compose = openCompose(main, "alex@example.com");
            typeInto(compose, 32, "Lunch");
            typeInto(compose, 48, "See you at noon");
            clickMenu(compose, R.id.menu_send);
            StandInRun.waitFor(() -> account.messages.stream().anyMatch(m -> sent.equals(m.get("folderId"))
                    && "Lunch".equals(m.get("subject"))), "the mail in Sent on the server");
            Map<String, Object> mail = Store.find(account.messages, "subject", "Lunch");
            assertTrue(String.valueOf(mail.get("to")).contains("alex@example.com"));
            assertTrue(String.valueOf(mail.get("body")).contains("See you at noon"));
        }
    }

    // ---- helpers

    /** Opens the Mail module from the home grid and waits for its list. */
    private static MessageListFragment openMail(MainActivityBase main) {
        ModuleGridFragment[] grid = new ModuleGridFragment[1];
        StandInRun.waitFor(() -> (grid[0] = find(main, ModuleGridFragment.class)) != null
                && grid[0].adapter != null && grid[0].adapter.getItemCount() > 0, "the home grid");
        XwModule mail = grid[0].adapter.modules.stream().filter(m -> m.getId() == 1).findFirst().orElse(null);
        assertNotNull("a Mail module on the home grid", mail);
        grid[0].onModuleClick(mail, grid[0].adapter.modules.indexOf(mail));
        MessageListFragment[] list = new MessageListFragment[1];
        StandInRun.waitFor(() -> (list[0] = find(main, MessageListFragment.class)) != null
                && list[0].getView() != null, "the mail list");
        return list[0];
    }

    /** Opens the composer as a mailto: link or the compose module does (module -4). */
    private static MailboxComposeFragment openCompose(MainActivityBase main, String address) {
        XwModule compose = new XwModule();
        compose.setModuleId(-4);
        XwModuleArgs args = address == null ? null : XwModuleArgs.fromSegments(Arrays.asList("mailbox", "compose", address));
        main.openModule(compose, args, null);
        MailboxComposeFragment[] fragment = new MailboxComposeFragment[1];
        StandInRun.waitFor(() -> (fragment[0] = find(main, MailboxComposeFragment.class)) != null
                && fragment[0].getView() != null && composeField(fragment[0], 32) != null, "the composer");
        return fragment[0];
    }

    private static EditText composeField(MailboxComposeFragment fragment, int viewType) {
        RecyclerView items = fragment.getView().findViewById(R.id.recycler_view);
        for (int i = 0; i < items.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = items.getChildViewHolder(items.getChildAt(i));
            if (holder.getItemViewType() == viewType) {
                return holder.itemView.findViewById(R.id.tfd_compose);
            }
        }
        return null;
    }

    private static void typeInto(MailboxComposeFragment fragment, int viewType, String text) {
        EditText field = composeField(fragment, viewType);
        assertNotNull("compose field " + viewType, field);
        field.requestFocus();
        field.setText(text);
        StandInRun.waitFor(() -> true, "typing");
    }

    private static void clickMenu(Fragment fragment, int id) {
        Toolbar toolbar = fragment.getView().findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
    }

    private static XwMessage waitForMessage(MessageListFragment list, String subject) {
        StandInRun.waitFor(() -> findMessage(list, subject) != null, "\"" + subject + "\" in the list");
        return findMessage(list, subject);
    }

    private static XwMessage findMessage(MessageListFragment list, String subject) {
        MessageAdapter adapter = list.messageAdapter;
        if (adapter == null) return null;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof XwMessage && subject.equals(((XwMessage) item).getSubject())) return (XwMessage) item;
        }
        return null;
    }

    private static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        return find(activity.getSupportFragmentManager().getFragments(), type);
    }

    private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            if (type.isInstance(f)) return type.cast(f);
            T child = f.isAdded() ? find(f.getChildFragmentManager().getFragments(), type) : null;
            if (child != null) return child;
        }
        return null;
    }

    private static <T extends View> T findView(View root, Class<T> type, Predicate<T> test) {
        if (type.isInstance(root) && test.test(type.cast(root))) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = findView(((ViewGroup) root).getChildAt(i), type, test);
                if (found != null) return found;
            }
        }
        return null;
    }
}

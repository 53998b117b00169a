/*
 * Drives the mail screens end to end in a Robolectric activity that is signed in against a local
 * server, and checks each user action by reading that server's store. Every test opens a run in
 * try-with-resources, gets the main activity from it, and reaches screens through the helpers at
 * the bottom: openMail taps a module on the home grid, openDetail taps a list row, openCompose
 * opens the composer module, and clickMenu fires toolbar items. Most assertions are waits because
 * the app loads and sends on its own threads. The waits poll until a condition holds on the UI or
 * on the server's message maps. Those maps are live, so a change to a message's folder, flags or
 * content shows up on the map the test already holds.
 */
package app.mailbox.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.compose.ui.node.RootForTest;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.auth2.KeyChain;
import app.auth2.MainActivityBase;
import app.auth2.SessionManager;
import app.compose.MailboxComposeFragment;
import app.database.XworksDatabase;
import app.modules.ModuleGridFragment;
import app.ui.messages.MessageFilter;
import app.ui.messages.SearchFragment;

import com.google.android.material.chip.Chip;
import com.melrolix.directbox.R;
import com.melrolix.directbox.StandInRun;

import components.message.move.MessageMoveBottomSheet;

import de.almelor.project.android.xworks.components.message.cache.XwMessage;
import de.almelor.project.android.xworks.components.message.cache.XwMessageAttachment;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.components.modules.cache.XwModuleArgs;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import mailbox.detail.AttachmentAdapter;
import mailbox.detail.MessageContentFragment;
import mailbox.detail.MessageDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.Store;

/** Mail as a user runs it from the home screen: the Inbox list, delete with undo, move, search, flags, a message's detail
 *  and attachment, compose, reply, forward and drafts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MailJobsTest {

    /**
     * Subject of the message the server puts in the Inbox at the start. Most tests find that
     * message in the list or on the server by this exact subject.
     */
    private static final String WELCOME = "Welcome to your mailbox";


    /** J03: the Inbox from the server is listed; a swiped-away message goes to Trash and undo brings it back. */
    @Test
    public void inboxListsServerMailAndDeleteCanBeUndone() throws Exception {
        // Closing the run at the end of the block shuts down the run's server and activity before
        // the next test.
        try (StandInRun run = new StandInRun()) {
            MainActivityBase main = (MainActivityBase) run.signedIn();
            MessageListFragment list = openMail(main);
            XwMessage welcome = waitForMessage(list, WELCOME);

            // The account and message maps come straight from the server's store. Later reads of
            // onServer see the server's current folder without another lookup.
            Store.Account account = run.server.store().byEmail(StandInRun.USER);
            Map<String, Object> onServer = Store.find(account.messages, "subject", WELCOME);
            // The Inbox folder id is kept before the swipe, so the waits below can tell "moved
            // away" from "moved back".
            Object inbox = onServer.get("folderId");

            // What SwipeDeleteCallback.onSwiped does when the user swipes the row to the left.
            list.messageAdapter.performSwipe(list.messageAdapter.getItems().indexOf(welcome), -1);
            // Each waitFor polls its condition until it is true. The text names what was awaited
            // when it never is.
            StandInRun.waitFor(() -> !inbox.equals(onServer.get("folderId")), "the server to move the message");
            assertEquals(account.folderOfType(Store.TRASH).get("id"), onServer.get("folderId"));
            StandInRun.waitFor(() -> findMessage(list, WELCOME) == null, "the message to leave the list");

            // The undo button is the action view of the Material snackbar, found by that library's
            // id in the whole activity.
            View undo = main.findViewById(com.google.android.material.R.id.snackbar_action);
            assertNotNull("an undo action", undo);
            undo.performClick();
            StandInRun.waitFor(() -> inbox.equals(onServer.get("folderId")), "the server to move the message back");
            waitForMessage(list, WELCOME);

            // A delete that doesn't reach the server is reported.
            run.server.stop();
            list.messageAdapter.performSwipe(list.messageAdapter.getItems().indexOf(findMessage(list, WELCOME)), -1);
            // ShadowToast keeps only the text of the most recent toast, so an earlier toast can't
            // satisfy this check once a newer one is shown.
            StandInRun.waitFor(() -> main.getString(R.string.lblActionError).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), "the delete's error");
        }
    }

    /** J04: tapping a message shows its subject, its body from the server and its attachment. */
    @Test
    public void openedMessageShowsBodyAndAttachment() throws Exception {
        try (StandInRun run = new StandInRun()) {
            MainActivityBase main = (MainActivityBase) run.signedIn();
            MessageListFragment list = openMail(main);
            XwMessage welcome = waitForMessage(list, WELCOME);

            // The click is fed straight to the list's item handler, with the row's view and the
            // position the adapter reports for the message.
            list.onItemClicked(list.getView(), welcome, list.messageAdapter.getPositionOf(welcome));
            // One-element arrays let the lambda store the fragment it found, because a lambda can
            // only capture effectively final locals. The same pattern recurs in the helpers.
            MessageContentFragment[] page = new MessageContentFragment[1];
            StandInRun.waitFor(() -> (page[0] = find(main, MessageContentFragment.class)) != null
                    && page[0].getView() != null, "the message page");
            View view = page[0].getView();
            // The predicate accepts any view, so this is the first WebView in a depth-first walk
            // of the page.
            WebView body = findView(view, WebView.class, v -> true);
            StandInRun.waitFor(() -> {
                // Robolectric records the last loadDataWithBaseURL call on the WebView. It is null
                // until the page loads any HTML, which is why the null check comes first.
                var data = shadowOf(body).getLastLoadDataWithBaseURL();
                return data != null && data.data.contains("put here by the stand-in server");
            }, "the message body from the server");
            // contentEquals compares the CharSequence the TextView holds, spans included, without
            // turning it into a String first.
            assertNotNull(findView(view, TextView.class, t -> WELCOME.contentEquals(t.getText())));
            RecyclerView attachments = findView(view, RecyclerView.class, v -> true);
            // The list counts only once it is visible, has an adapter, and that adapter holds
            // exactly one item.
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
            // Sent is identified by the id of the account's folder of type SENT, not by its name.
            Object sent = account.folderOfType(Store.SENT).get("id");

            MailboxComposeFragment empty = openCompose(main, null);
            // The composer opened without an address gets text only in the field of view type 32.
            // Send must then show a dialog instead of sending.
            typeInto(empty, 32, "Nobody");
            clickMenu(empty, R.id.menu_send);
            StandInRun.waitFor(() -> ShadowDialog.getLatestDialog() != null, "the refusal");
            TextView hint = ShadowDialog.getLatestDialog().findViewById(R.id.lbl_message);
            assertTrue(hint.getText().toString().contains(main.getString(R.string.lblHintSendMessageMissingRecipient)));
            ShadowDialog.getLatestDialog().dismiss();
            // No mail with this text may reach Sent, which shows the refusal blocked the send.
            assertTrue(account.messages.stream().noneMatch(m -> sent.equals(m.get("folderId")) && "Nobody".equals(m.get("subject"))));
            // find returns the first matching fragment. The first composer is removed at once, so
            // the next openCompose can't pick it up again.
            main.getSupportFragmentManager().beginTransaction().remove(empty).commitNow();

            // The address travels as the third segment of the module arguments, as openCompose
            // builds them.
            MailboxComposeFragment compose = openCompose(main, "alex@example.com");
            typeInto(compose, 32, "Lunch");
            typeInto(compose, 48, "See you at noon");
            clickMenu(compose, R.id.menu_send);
            StandInRun.waitFor(() -> account.messages.stream().anyMatch(m -> sent.equals(m.get("folderId"))
                    && "Lunch".equals(m.get("subject"))), "the mail in Sent on the server");
            Map<String, Object> mail = Store.find(account.messages, "subject", "Lunch");
            // The store's fields are read through String.valueOf, so the check holds whether the
            // server stored them as a string, a list or null.
            assertTrue(String.valueOf(mail.get("to")).contains("alex@example.com"));
            assertTrue(String.valueOf(mail.get("body")).contains("See you at noon"));
        }
    }

    /** J05: reply and forward from the detail's menu prefill the composer; the sent mails land in Sent. */
    @Test
    public void replyAndForwardFromDetailLandInSent() throws Exception {
        try (StandInRun run = new StandInRun()) {
            MainActivityBase main = (MainActivityBase) run.signedIn();
            Store.Account account = run.server.store().byEmail(StandInRun.USER);
            Object sent = account.folderOfType(Store.SENT).get("id");
            MessageListFragment list = openMail(main);

            // openDetail returns only once the reply item is visible, so the menu action is ready
            // when clickMenu fires.
            clickMenu(openDetail(main, list, WELCOME), R.id.menu_mailbox_detail_reply);
            MailboxComposeFragment reply = waitForCompose(main);
            // A reply is expected to start with its subject field prefilled as "AW: " followed by
            // the original subject.
            assertEquals("AW: " + WELCOME, composeField(reply, 32).getText().toString());
            // textOf gathers the text under the composer's view, so the sender's address may
            // appear in any field.
            assertTrue(StandInRun.textOf(reply.getView()).contains("team@example.com"));
            typeInto(reply, 48, "Thanks!");
            clickMenu(reply, R.id.menu_send);
            // waitForMail matches on folder id and exact subject. The reply's prefix must
            // therefore be kept unchanged in Sent.
            Map<String, Object> answer = waitForMail(account, sent, "AW: " + WELCOME);
            assertTrue(String.valueOf(answer.get("to")).contains("team@example.com"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the composer closes half a second after sending
            // The second openDetail needs the first composer gone, or find could return it instead
            // of the new one.
            StandInRun.waitFor(() -> find(main, MailboxComposeFragment.class) == null, "the composer to close");

            clickMenu(openDetail(main, list, WELCOME), R.id.menu_mailbox_detail_forward);
            MailboxComposeFragment forward = waitForCompose(main);
            // A forward is expected to start with the subject prefixed "WG: ".
            assertEquals("WG: " + WELCOME, composeField(forward, 32).getText().toString());
            // The address typed into the field of view type 16 is the one later expected in the
            // forwarded mail's to value.
            typeInto(forward, 16, "alex@example.com");
            clickMenu(forward, R.id.menu_send);
            Map<String, Object> forwarded = waitForMail(account, sent, "WG: " + WELCOME);
            assertTrue(String.valueOf(forwarded.get("to")).contains("alex@example.com"));
            // The forwarded mail's bodyParts on the server must name the original's attachment
            // file.
            assertTrue("the forward carries the attachment", String.valueOf(forwarded.get("bodyParts")).contains("welcome.txt"));
        }
    }

    /** J05: reply all answers each addressee, Anna too, though her address is the end of Hanna's. */
    @Test
    public void replyAllAnswersEveryAddressee() throws Exception {
        try (StandInRun run = new StandInRun()) {
            MainActivityBase main = (MainActivityBase) run.signedIn();
            Store.Account account = run.server.store().byEmail(StandInRun.USER);
            // The message is added while holding the store's lock, so it can't interleave with
            // other code that synchronizes on the same store.
            synchronized (run.server.store()) {
                // The new message has two addressees, and the second address is the tail of the
                // first. A plain substring test for the second would pass even if only the first
                // were answered.
                run.server.store().addMessage(account, account.folderOfType(Store.INBOX), "team@example.com",
                        Store.address("Hanna", "hanna@example.com") + ", " + Store.address("Anna", "anna@example.com"), "", "",
                        "Team lunch", "<p>Who comes along?</p>", null, 0, "3");
            }
            MessageListFragment list = openMail(main);

            clickMenu(openDetail(main, list, "Team lunch"), R.id.menu_mailbox_detail_reply_all);
            MailboxComposeFragment reply = waitForCompose(main);
            typeInto(reply, 48, "Count me in");
            clickMenu(reply, R.id.menu_send);
            Map<String, Object> answer = waitForMail(account, account.folderOfType(Store.SENT).get("id"), "AW: Team lunch");
            String to = String.valueOf(answer.get("to"));
            // \b needs a non-word character or the start of the text before the second local part,
            // so the match inside the first address doesn't count. (?s) lets .* cross line breaks
            // in the to value.
            assertTrue(to, to.contains("hanna@example.com") && to.matches("(?s).*\\banna@example\\.com.*"));
            // the quoted header names the sender by the bare address it came from
            assertTrue(String.valueOf(answer.get("body")).contains("team@example.com"));
        }
    }

    /** J05: a draft saved from the composer lands in Drafts on the server. */
    @Test
    public void savedDraftLandsInDrafts() throws Exception {
        try (StandInRun run = new StandInRun()) {
            MainActivityBase main = (MainActivityBase) run.signedIn();
            Store.Account account = run.server.store().byEmail(StandInRun.USER);
            MailboxComposeFragment compose = openCompose(main, "alex@example.com");
            typeInto(compose, 32, "Plans");
            typeInto(compose, 48, "Not finished yet");
            clickMenu(compose, R.id.menu_save_draft);
            // The draft is looked up by the id of the folder of type DRAFTS, with the subject
            // typed into the field of view type 32.
            Map<String, Object> draft = waitForMail(account, account.folderOfType(Store.DRAFTS).get("id"), "Plans");
            assertTrue(String.valueOf(draft.get("body")).contains("Not finished yet"));
        }
    }

    /** J03: moving a message from its detail through the move sheet files it in the chosen folder on the server. */
    @Test
    public void movedMessageLandsInChosenFolder() throws Exception {
        try (StandInRun run = new StandInRun()) {
            MainActivityBase main = (MainActivityBase) run.signedIn();
            Store.Account account = run.server.store().byEmail(StandInRun.USER);
            // The map is fetched before the move, so the wait below sees its folderId change in
            // place.
            Map<String, Object> onServer = Store.find(account.messages, "subject", WELCOME);
            Object archive = account.folderOfType(Store.ARCHIVE).get("id");
            MessageListFragment list = openMail(main);

            clickMenu(openDetail(main, list, WELCOME), R.id.menu_mailbox_detail_move);
            MessageMoveBottomSheet[] sheet = new MessageMoveBottomSheet[1];
            // The tap happens inside the condition. clickComposeText returns false until the
            // dialog's Compose tree has a clickable "Archive" node, and returns true right after
            // tapping it, so the wait ends on that tap.
            StandInRun.waitFor(() -> (sheet[0] = find(main, MessageMoveBottomSheet.class)) != null && sheet[0].getDialog() != null
                    && clickComposeText(sheet[0].getDialog().getWindow().getDecorView(), "Archive"), "the Archive row in the move sheet");
            StandInRun.waitFor(() -> archive.equals(onServer.get("folderId")), "the server to move the message");
            // The moved message must also leave the Inbox list on screen, not just change folder
            // on the server.
            StandInRun.waitFor(() -> findMessage(list, WELCOME) == null, "the message to leave the Inbox list");
        }
    }

    /** J03: a search from the list's menu lists the server's matching message only; tapping it opens it. */
    @Test
    public void searchListsMatchingServerMessage() throws Exception {
        try (StandInRun run = new StandInRun()) {
            MainActivityBase main = (MainActivityBase) run.signedIn();
            MessageListFragment list = openMail(main);
            waitForMessage(list, WELCOME);
            // Ids other screens handed out before, so the search's chips don't get the ids 1 to 4.
            while (View.generateViewId() % 4 != 1) { }
            clickMenu(list, R.id.menu_search);
            SearchFragment[] search = new SearchFragment[1];
            StandInRun.waitFor(() -> (search[0] = find(main, SearchFragment.class)) != null && search[0].getView() != null, "the search screen");
            // Setting the text on the search input is what starts the search; no submit is sent.
            search[0].searchInput.setText("lunch");
            StandInRun.waitFor(() -> search[0].adapter.getItemCount() > 0, "search results");
            // Once any result shows, the count must be exactly one, so a second matching message
            // would fail the test.
            assertEquals(1, search[0].adapter.getItemCount());
            // The adapter's items are cast to XwMessage, so a result of another type would throw
            // here.
            assertEquals("Lunch on Friday?", ((XwMessage) search[0].adapter.getItem(0)).getSubject());

            // The first child of the results list is the first visible result row.
            search[0].resultsView.getChildAt(0).performClick();
            StandInRun.waitFor(() -> {
                MessageContentFragment page = find(main, MessageContentFragment.class);
                return page != null && page.getView() != null && StandInRun.textOf(page.getView()).contains("Lunch on Friday?");
            }, "the found message's detail");
            // The second filter chip asks for unread mail.
            ((Chip) ((ViewGroup) search[0].getView().findViewById(R.id.chip_group)).getChildAt(1)).setChecked(true);
            // Checking the chip must leave exactly one selected filter, UNREAD, in the fragment's
            // list.
            assertEquals(List.of(MessageFilter.UNREAD), search[0].selectedFilters);
        }
    }

    /** J03: after the folder status sync the Inbox row in the drawer shows the server's unread count for the Inbox. */
    @Test
    public void inboxRowShowsServersUnreadCount() throws Exception {
        try (StandInRun run = new StandInRun()) {
            MainActivityBase main = (MainActivityBase) run.signedIn();
            openMail(main);
            // The Welcome message is the Inbox's one unread message on the server.
            StandInRun.waitFor(() -> "1".equals(folderCount(main, "Inbox")), "the Inbox row to show 1 unread");
        }
    }

    /** J04: flag and read toggles in the detail's menu change the message's flags on the server. */
    @Test
    public void flagAndReadTogglesReachServer() throws Exception {
        try (StandInRun run = new StandInRun()) {
            MainActivityBase main = (MainActivityBase) run.signedIn();
            Store.Account account = run.server.store().byEmail(StandInRun.USER);
            // Status is read from this live map after each toggle. The flags are bits in one
            // number, tested with the store's masks.
            Map<String, Object> onServer = Store.find(account.messages, "subject", "Lunch on Friday?");
            MessageListFragment list = openMail(main);
            MessageDetailFragment detail = openDetail(main, list, "Lunch on Friday?");

            clickMenu(detail, R.id.menu_mailbox_detail_flag);
            // The bitwise AND with FLAGGED is nonzero only while that bit is set, whatever the
            // other flags hold.
            StandInRun.waitFor(() -> (status(onServer) & Store.FLAGGED) != 0, "the flag on the server");
            clickMenu(detail, R.id.menu_mailbox_detail_unseen);
            StandInRun.waitFor(() -> (status(onServer) & Store.READ) == 0, "unread on the server");
            // A second tap on the same flag item must clear the bit again, so the item toggles
            // rather than only setting it.
            clickMenu(detail, R.id.menu_mailbox_detail_flag);
            StandInRun.waitFor(() -> (status(onServer) & Store.FLAGGED) == 0, "the flag cleared on the server");
        }
    }

    /** J04: the detail downloads the listed attachment and tapping it opens the file in a viewer. */
    @Test
    public void attachmentIsDownloadedAndOpened() throws Exception {
        try (StandInRun run = new StandInRun()) {
            MainActivityBase main = (MainActivityBase) run.signedIn();
            MessageListFragment list = openMail(main);
            openDetail(main, list, WELCOME);
            // openDetail has already waited for the detail, so its content fragment is looked up
            // once, without waiting.
            MessageContentFragment page = find(main, MessageContentFragment.class);
            RecyclerView attachments = findView(page.getView(), RecyclerView.class, v -> true);
            // Row views count only once the RecyclerView has laid out its one row; item count
            // alone wouldn't give a clickable child.
            StandInRun.waitFor(() -> attachments.getChildCount() == 1, "the attachment row");
            AttachmentAdapter adapter = (AttachmentAdapter) attachments.getAdapter();
            XwMessageAttachment file = (XwMessageAttachment) adapter.getItem(0);
            // The download counts as done once the local file has bytes and the adapter no longer
            // reports the attachment as selected.
            StandInRun.waitFor(() -> new File(file.getLocalPath()).length() > 0 && !adapter.isAttachmentSelected(file), "the download");
            // The file is read with the platform's default charset and must contain the
            // attachment's known text.
            assertTrue(new String(Files.readAllBytes(new File(file.getLocalPath()).toPath())).contains("first message"));

            attachments.getChildAt(0).performClick();
            // Robolectric records the activity intent instead of starting a viewer.
            // getNextStartedActivity returns that intent for the checks below.
            Intent viewer = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, viewer.getAction());
            assertEquals("text/plain", viewer.getType());
        }
    }

    /** J05 rule: a mail without a subject is sent only once the user confirms the warning. */
    @Test
    public void mailWithoutSubjectIsSentAfterConfirming() throws Exception {
        try (StandInRun run = new StandInRun()) {
            MainActivityBase main = (MainActivityBase) run.signedIn();
            Store.Account account = run.server.store().byEmail(StandInRun.USER);
            Object sent = account.folderOfType(Store.SENT).get("id");
            MailboxComposeFragment compose = openCompose(main, "alex@example.com");
            // Only the field of view type 48 gets text here. The other typed fields stay empty,
            // and that triggers the warning dialog.
            typeInto(compose, 48, "No subject here");
            clickMenu(compose, R.id.menu_send);
            // The dialog must be showing, not just created, before its message is read.
            StandInRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), "the warning");
            TextView warning = ShadowDialog.getLatestDialog().findViewById(R.id.lbl_message);
            assertTrue(warning.getText().toString().contains(main.getString(R.string.lblHintSendMessageMissingSubjectDescription)));
            // Before confirming, Sent must hold no mail at all, so an early send of any subject
            // fails here.
            assertTrue(account.messages.stream().noneMatch(m -> sent.equals(m.get("folderId"))));

            ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
            // The empty string makes waitForMail match only a Sent mail whose stored subject is
            // exactly "".
            Map<String, Object> mail = waitForMail(account, sent, "");
            assertTrue(String.valueOf(mail.get("body")).contains("No subject here"));
        }
    }

    // ---- helpers

    /** The count the drawer's row of this folder shows ("" when hidden), or null while there is no such row. */
    private static String folderCount(FragmentActivity main, String name) {
        // The drawer is whatever fragment sits in the left drawer container. It may be absent or
        // of another type early on.
        Fragment drawer = main.getSupportFragmentManager().findFragmentById(R.id.left_drawer_layout_container);
        // folderRecycler is null until the drawer's view exists. Both cases return null so callers
        // keep waiting.
        if (!(drawer instanceof app.folders2.FolderListFragment) || ((app.folders2.FolderListFragment) drawer).folderRecycler == null) return null;
        // The drawer may be closed and never laid out, so it is laid out here before its rows are
        // read.
        RecyclerView rows = laidOut(((app.folders2.FolderListFragment) drawer).folderRecycler);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.lbl_title);
            TextView count = rows.getChildAt(i).findViewById(R.id.lbl_info);
            if (title != null && count != null && name.contentEquals(title.getText())) {
                // A hidden count view returns "", so callers can tell "row present, no count" from
                // "no row" (null).
                return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
            }
        }
        return null;
    }

    private static <T extends View> T laidOut(T view) {
        // RecyclerView creates and binds its row views during layout. Without this exact 1080×1920
        // pass, getChildCount could stay 0 for a drawer that is off screen.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    private static long status(Map<String, Object> message) {
        // The store may hold the status as a number or as text. Going through String.valueOf
        // parses both the same way, and a missing value becomes "null", which throws
        // NumberFormatException.
        return Long.parseLong(String.valueOf(message.get("status")));
    }

    /** Taps the clickable Compose node under root whose texts include text; false while there is none. */
    private static boolean clickComposeText(View root, String text) {
        // The Compose host view is the first view in the tree that implements RootForTest. Its
        // semantics owner gives the node tree to search.
        View compose = findView(root, View.class, v -> v instanceof RootForTest);
        // The unmerged tree keeps each node's own properties, so a clickable row and its text
        // children stay separate nodes.
        SemanticsNode node = compose == null ? null : clickableWithText(((RootForTest) compose).getSemanticsOwner().getUnmergedRootSemanticsNode(), text);
        if (node == null) return false;
        // The node's OnClick semantics action is invoked directly. It runs the same handler as a
        // tap, without any touch events.
        node.getConfig().get(SemanticsActions.INSTANCE.getOnClick()).getAction().invoke();
        return true;
    }

    /**
     * The walk is depth first and checks children before their parent. The deepest clickable node
     * whose subtree holds the text wins over a clickable ancestor.
     */
    private static SemanticsNode clickableWithText(SemanticsNode node, String text) {
        for (SemanticsNode child : node.getChildren()) {
            SemanticsNode found = clickableWithText(child, text);
            if (found != null) return found;
        }
        // Both parts are needed. A node that only shows the text isn't clickable, and the
        // clickable row's text often sits in its children, which textsOf includes.
        if (node.getConfig().contains(SemanticsActions.INSTANCE.getOnClick()) && textsOf(node).contains(text)) return node;
        return null;
    }

    private static List<String> textsOf(SemanticsNode node) {
        List<String> texts = new ArrayList<>();
        // getOrElseNullable returns null for a node without a Text property, which the null check
        // then skips.
        List<AnnotatedString> own = node.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getText(), () -> null);
        if (own != null) own.forEach(t -> texts.add(t.getText()));
        // Texts of all descendants are appended after the node's own, in depth-first order.
        for (SemanticsNode child : node.getChildren()) texts.addAll(textsOf(child));
        return texts;
    }

    /** Taps the message in the list and returns the detail screen once its page shows the message. */
    private static MessageDetailFragment openDetail(MainActivityBase main, MessageListFragment list, String subject) {
        // waitForMessage fails through waitFor if the subject never shows, so message isn't null
        // below.
        XwMessage message = waitForMessage(list, subject);
        list.onItemClicked(list.getView(), message, list.messageAdapter.getPositionOf(message));
        MessageDetailFragment[] detail = new MessageDetailFragment[1];
        // The reply item's visibility is the readiness signal. Menu actions fired before it shows
        // may not be handled yet.
        StandInRun.waitFor(() -> (detail[0] = find(main, MessageDetailFragment.class)) != null && detail[0].getView() != null
                && ((Toolbar) detail[0].getToolbarView()).getMenu().findItem(R.id.menu_mailbox_detail_reply).isVisible(), "the message detail");
        return detail[0];
    }

    private static MailboxComposeFragment waitForCompose(MainActivityBase main) {
        MailboxComposeFragment[] fragment = new MailboxComposeFragment[1];
        StandInRun.waitFor(() -> (fragment[0] = find(main, MailboxComposeFragment.class)) != null
                && fragment[0].getView() != null && composeField(fragment[0], 32) != null, "the composer");
        return fragment[0];
    }

    private static Map<String, Object> waitForMail(Store.Account account, Object folder, String subject) {
        // The stream reads the live list of messages on every poll, so mails the server adds later
        // are seen.
        StandInRun.waitFor(() -> account.messages.stream().anyMatch(m -> folder.equals(m.get("folderId"))
                && subject.equals(m.get("subject"))), "\"" + subject + "\" on the server");
        // A match existed when waitFor returned, so the list is scanned again. With several
        // matches, the first in list order is returned.
        return account.messages.stream().filter(m -> folder.equals(m.get("folderId")) && subject.equals(m.get("subject"))).findFirst().get();
    }

    /** Opens the Mail module from the home grid and waits for its list. */
    private static MessageListFragment openMail(MainActivityBase main) {
        ModuleGridFragment[] grid = new ModuleGridFragment[1];
        StandInRun.waitFor(() -> (grid[0] = find(main, ModuleGridFragment.class)) != null
                && grid[0].adapter != null && grid[0].adapter.getItemCount() > 0, "the home grid");
        // The click below passes the module's index in the adapter's module list as its position.
        XwModule mail = grid[0].adapter.modules.stream().filter(m -> m.getId() == 1).findFirst().orElse(null);
        assertNotNull("a Mail module on the home grid", mail);
        // After the click, the list fragment is looked up anywhere in the fragment tree, since it
        // may sit in a child manager.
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
        // A null address gives null arguments. Otherwise the path segments are mailbox, compose
        // and the address.
        XwModuleArgs args = address == null ? null : XwModuleArgs.fromSegments(Arrays.asList("mailbox", "compose", address));
        // The third argument of openModule is passed as null.
        main.openModule(compose, args, null);
        MailboxComposeFragment[] fragment = new MailboxComposeFragment[1];
        StandInRun.waitFor(() -> (fragment[0] = find(main, MailboxComposeFragment.class)) != null
                && fragment[0].getView() != null && composeField(fragment[0], 32) != null, "the composer");
        return fragment[0];
    }

    private static EditText composeField(MailboxComposeFragment fragment, int viewType) {
        // Only rows the RecyclerView currently has as child views are checked. A field that isn't
        // bound yet gives null.
        RecyclerView items = fragment.getView().findViewById(R.id.recycler_view);
        for (int i = 0; i < items.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = items.getChildViewHolder(items.getChildAt(i));
            if (holder.getItemViewType() == viewType) {
                // Each field row holds its EditText under the same id, so the row's view type
                // alone tells the fields apart.
                return holder.itemView.findViewById(R.id.tfd_compose);
            }
        }
        return null;
    }

    private static void typeInto(MailboxComposeFragment fragment, int viewType, String text) {
        EditText field = composeField(fragment, viewType);
        // The assertion names the view type, so a missing row fails with a clear message instead
        // of a NullPointerException.
        assertNotNull("compose field " + viewType, field);
        // Focus is requested before the text is set, so the field has focus, as it would when a
        // user types into it.
        field.requestFocus();
        field.setText(text);
        StandInRun.waitFor(() -> true, "typing");
    }

    private static void clickMenu(Fragment fragment, int id) {
        // Each screen used here has its toolbar under R.id.toolbar in its own view, and the menu
        // is fired from that toolbar.
        Toolbar toolbar = fragment.getView().findViewById(R.id.toolbar);
        // performIdentifierAction returns false when no item has this id or the item goes
        // unhandled, and the assertion turns that into a failure.
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
    }

    private static XwMessage waitForMessage(MessageListFragment list, String subject) {
        StandInRun.waitFor(() -> findMessage(list, subject) != null, "\"" + subject + "\" in the list");
        // The list is searched again after the wait, and the current object for the subject is
        // returned.
        return findMessage(list, subject);
    }

    private static XwMessage findMessage(MessageListFragment list, String subject) {
        MessageAdapter adapter = list.messageAdapter;
        // The adapter is null until the list has built it, and that counts as "not found" so waits
        // keep polling.
        if (adapter == null) return null;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Object item = adapter.getItem(i);
            // Items may be of other types than XwMessage. Only messages are compared, and the
            // first with this exact subject is returned.
            if (item instanceof XwMessage && subject.equals(((XwMessage) item).getSubject())) return (XwMessage) item;
        }
        return null;
    }

    private static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        // The search starts from the activity's top-level fragments and goes down into each added
        // fragment's children.
        return find(activity.getSupportFragmentManager().getFragments(), type);
    }

    private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            // A fragment is returned before its children, so an outer match hides any nested
            // fragment of the same type.
            if (type.isInstance(f)) return type.cast(f);
            // Only added fragments are searched, because getChildFragmentManager throws for a
            // fragment that isn't attached to a host.
            T child = f.isAdded() ? find(f.getChildFragmentManager().getFragments(), type) : null;
            if (child != null) return child;
        }
        return null;
    }

    private static <T extends View> T findView(View root, Class<T> type, Predicate<T> test) {
        // The root itself is tested first, then its children in index order, depth first. The
        // first view of the type that passes the predicate is returned.
        if (type.isInstance(root) && test.test(type.cast(root))) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                // Non-group views end the recursion. A null from one child moves the search on to
                // the next.
                T found = findView(((ViewGroup) root).getChildAt(i), type, test);
                if (found != null) return found;
            }
        }
        return null;
    }
}

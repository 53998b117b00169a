/*
 * A fragment that shows the messages of one mail folder, with paging, pull to refresh, a
 * multi-select action bar, swipe gestures, undo snackbars and keyboard shortcuts. Choosing a
 * folder runs openFolder, which clears the adapter and forces a reload. The reload goes through
 * MessageCacheManager.loadFolder, and the results come back through messageCallback into
 * onMessagesLoaded, which fills the adapter. The ids of the inbox, trash, spam and archive folders
 * arrive later from a StatsFetchTask through folderIdCallback, and they decide which swipe and
 * menu actions appear. Moves and deletes first change the local MessageTable, then record an undo
 * entry, reload from cache and tell the cache manager. The moveInProgress flag makes the next
 * batch callback clear the list and reload it.
 */
package app.mailbox.list;

import app.db.message.MessageFlag;
import app.db.message.MessageTable;
import app.db.message.MessageType;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.recycler.SwipeArchiveCallback;
import app.recycler.SwipeDeleteCallback;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.IXwAccount;
import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.folder.IXwFolder;
import de.almelor.project.android.xworks.components.message.cache.XwMessage;
import de.almelor.project.android.xworks.components.messagefolder.cache.XwMessageFolder;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.components.modules.cache.XwModuleArgs;
import de.almelor.project.android.xworks.components.preferences.cache.XwUserPreferenceSet;
import de.almelor.project.android.xworks.recycler.XwPageRecyclerView;

import app.folders.FolderCallback;
import app.folders.FolderManager;
import app.folders2.FolderListFragment;
import app.folders2.FolderSelectionListener;
import app.auth2.MainActivityBase;
import app.auth2.SessionManager;
import app.attachment.StatsFetchTask;
import app.compose2.RecipientResolver;
import app.core.CollectionsKt;
import app.core.Paginator;
import app.dialog.ConfirmDialog;
import app.messages.sync.CacheListenerAdapter;
import app.messages.sync.MessageCacheManager;
import app.messages.sync.MessageListener;
import app.mail.types.FolderType;
import app.settings.MailboxSettingsFragment;
import app.ui.messages.SearchFragment;
import app.undo.MessageUndoManager;
import app.undo.XwUndoAction;
import app.undo.UndoOperation;
import app.ui2.BaseDialogFragment;
import components.message.move.FolderListener;
import components.message.move.MessageMoveBottomSheet;
import mailbox.detail.MessageDetailFragment;
import app.actions.FileAction;
import app.mail.MailComposer;
import kotlin.Unit;
import app.util2.ImageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class MessageListFragment extends BaseDialogFragment implements FolderSelectionListener, FolderListener,
        SwipeRefreshLayout.OnRefreshListener, MessageAdapter.Listener, XwPageRecyclerView.PaginationDelegate {

    /**
     * Bundle key that newInstance uses to store the launch arguments; onCreate reads it back to
     * get the starting folder id and the message id to open.
     */
    public static final String LAUNCH_ARGS_KEY = MessageListFragment.class.getSimpleName() + ".launching_args";

    public Toolbar toolbar;
    public XwPageRecyclerView recyclerView;
    public SwipeRefreshLayout refreshLayout;
    public View progressLayout;
    public AppCompatTextView placeholderView;
    public ExtendedFloatingActionButton createButton;
    /**
     * Non-null only while the selection bar is shown. updateActionModeTitle sets it, and both
     * finishActionMode and onDestroyActionMode clear it.
     */
    public ActionMode actionMode;
    /**
     * Built in onViewCreated from SwipeDeleteCallback. refreshItemTouchHelpers attaches or
     * detaches it depending on the delete permission.
     */
    public ItemTouchHelper swipeHelper;
    /**
     * Holds the archive swipe helper. It stays null until folderIdCallback reports a positive
     * archive id, and refreshItemTouchHelpers skips it while it is null.
     */
    public ItemTouchHelper dragHelper;

    /**
     * Paging window for folder loads. requestPage replaces it with the recycler's paginator,
     * reloadMessages replaces it with a window covering every loaded row, and loadNextPage reuses
     * whatever is stored.
     */
    public Paginator paginator = new Paginator();

    /**
     * Set in onFolderSelected. TRASH makes deleteSelected ask for confirmation first, and DRAFT
     * makes a click open the composer instead of the detail view.
     */
    public FolderType folderType;
    public MessageAdapter messageAdapter;
    /**
     * Shown folder id. It is zero until launch args or a folder selection set it, and requestPage
     * and reloadMessages load nothing while it is not positive.
     */
    public long folderId;
    /**
     * Filled in asynchronously by folderIdCallback. Zero means the inbox id has not been reported
     * yet.
     */
    public long inboxFolderId;
    /**
     * A positive value enables the archive swipe and the archive and inbox action items. It is
     * reset to zero when folder results arrive with no signed-in user.
     */
    public long archiveFolderId;
    /**
     * The spam action item is only added to the action bar once this is positive.
     */
    public long spamFolderId;
    /**
     * deleteMessages compares the shown folder against this id to choose between deleting for good
     * and moving to the trash. It is also the source folder sent to the server when a delete is
     * undone.
     */
    public long trashFolderId;
    /**
     * Raw list shared by every bulk action. Each action clears it and refills it from the adapter
     * selection or from the single swiped item before it runs. The error callbacks read it to
     * discard undo entries.
     */
    public List selectedMessages;
    /**
     * Message id from the launch args. While it is non-null, openFolder runs even for the folder
     * already shown. openPendingMessage clears it, so a non-empty id opens at most once; an empty
     * id opens nothing.
     */
    public String pendingSubject;
    /**
     * Stops requestPage from starting a second load while one is running. setPageLoading(true)
     * sets it, and a forced-sync result in onMessagesLoaded clears it.
     */
    public boolean pageLoading;
    /**
     * Set after a move, an undo, or a forced delete. The next onMessageBatchUpdated or
     * onMessagesMarked then clears the adapter, reloads from cache and resets the flag.
     */
    public boolean moveInProgress;
    /**
     * Created lazily by getFolderControllerInstance with folderListCallback attached. Call the
     * getter instead of reading the field, because the field can still be null.
     */
    public FolderManager folderController;
    /**
     * Created lazily by getMessageControllerInstance with messageCallback attached. Always go
     * through the getter.
     */
    public MessageCacheManager messageController;
    /**
     * Read by onDestroyActionMode. If true, the adapter selection survives the closing of the
     * action bar once, and the flag is then reset to false.
     */
    public boolean keepSelection;

    /**
     * Sends toolbar menu clicks to handleMenuItem, whose boolean tells the toolbar whether the
     * click was consumed.
     */
    public final Toolbar.OnMenuItemClickListener menuItemListener = item -> {
        return handleMenuItem(item);
    };

    /**
     * Receives the special folder ids that the StatsFetchTask started by loadMessagesAsync looks
     * up. Each id is stored so that swipe helpers, action items and delete handling can use it.
     */
    public final StatsFetchTask.StatsCallback folderIdCallback = new StatsFetchTask.StatsCallback() {
        @Override
        public void onInboxLoaded(long folderId) {
            inboxFolderId = folderId;
        }

        @Override
        public void onTrashLoaded(long trashFolderId) {
            MessageListFragment.this.trashFolderId = trashFolderId;
        }

        @Override
        public void onSpamLoaded(long spamFolderId) {
            MessageListFragment.this.spamFolderId = spamFolderId;
        }

        @Override
        public void onArchiveLoaded(long folderId) {
            archiveFolderId = folderId;
            // Only a positive archive id builds an archive swipe. refreshItemTouchHelpers then
            // decides whether it actually attaches, based on the shown folder and the move
            // permission.
            if(folderId > 0) {
                // The previous helper is detached first, so only one archive swipe stays attached.
                if (dragHelper != null) {
                    dragHelper.attachToRecyclerView(null);
                }
                SwipeArchiveCallback callback = new SwipeArchiveCallback(context, recyclerView);
                dragHelper = new ItemTouchHelper(callback);
                // Attaches the new helper right away if the current folder and permissions allow
                // it, instead of waiting for the next folder change.
                refreshItemTouchHelpers();
            }
        }
    };

    /**
     * Handles folder list results from FolderManager. It pushes them into the navigator's folder
     * list, then starts a fetch of the special folder ids for the current user.
     */
    public final FolderCallback folderListCallback = new FolderCallback() {

        @Override
        public void onResults(List result, boolean synced) {
            // Results arrive asynchronously and may come after the fragment has been detached,
            // when the context and the views can no longer be used.
            if (!isAdded()) {
                return;
            }
            FolderListFragment folderListFragment =
                    ((MainActivityBase) context).getNavigator().getFolderListFragment();
            if (folderListFragment != null) {
                folderListFragment.setFolders(result, synced);
            }
            // With no signed-in user the id stays 0, so no stats fetch starts.
            long userId;
            if( SessionManager.getCurrentUser()== null ) {
                userId = 0;
            } else {
                userId =  SessionManager.getCurrentUser().getId();
            }
            if (userId > 0L) {
                loadMessagesAsync(userId, folderIdCallback);
            } else {
                // Clearing the archive id keeps the archive swipe detached on the next
                // refreshItemTouchHelpers call and leaves archive and inbox out of newly created
                // action bars.
                archiveFolderId = 0;
            }
        }

        @Override
        public void onError(String message) {
        }
    };

    /**
     * Receives list loads and change results from MessageCacheManager. CacheListenerAdapter lets
     * it override only the events this list reacts to.
     */
    public final MessageListener messageCallback = new CacheListenerAdapter() {

        @Override
        public void onMessagesLoaded(XwMessageFolder folder, List result,
                                     boolean synced, String errorCode) {
            if (!isAdded()) {
                return;
            }
            // Passes the message list through; the synced flag becomes the forceSync argument,
            // which decides whether the loading state ends.
            MessageListFragment.this.onMessagesLoaded(result, synced, errorCode);
            // Only results from a server sync tell the hosting activity that the sync has
            // finished; cached results do not.
            if (synced) {
                Context context = MessageListFragment.this.context;
                if (context instanceof MainActivityBase) {
                    ((MainActivityBase) context).onSyncFinished();
                }
            }
        }

        // After a folder removal the folder counts are synced again, the refresh spinner stops and
        // the cache reloads. On tablets the detail pane also reloads its pages.
        @Override
        public void onFolderRemoved(String errorCode) {
            if (!isAdded()) {
                return;
            }
            // A non-null error code only adds a toast; the resync and reload below still run.
            if (errorCode != null) {
                Toast.makeText(context, R.string.lblActionError, Toast.LENGTH_LONG)
                        .show();
            }
            FolderManager folderController = getFolderControllerInstance();
            folderController.syncMessages(false);
            refreshLayout.setRefreshing(false);

            MessageCacheManager messageController = getMessageControllerInstance();
            messageController.refresh();

            if (isTablet) {
                FragmentManager fragmentManager = getParentFragmentManager();
                MessageDetailFragment detailFragment = (MessageDetailFragment) fragmentManager.
                        findFragmentByTag(MessageDetailFragment.class.getName());
                if (detailFragment == null) {
                    return;
                }
                detailFragment.loadMessagesAt(SessionManager.getCurrentUser().getId());
            }
        }

        @Override
        public void onMessageBatchUpdated(List newMessages, boolean synced, String errorCode) {
            if (!isAdded()) {
                return;
            }
            // On failure, the DELETE undo entry for the current selection is discarded through
            // MessageUndoManager before the error toast is shown.
            if (errorCode != null) {
                MessageUndoManager.getInstance().discard(UndoOperation.DELETE,
                        (XwMessage[]) getSelectedMessages().toArray(new XwMessage[0]));
                Toast.makeText(context, R.string.lblActionError, Toast.LENGTH_LONG)
                        .show();
            }
            // After a move or a forced delete the list is emptied and refilled from cache. This
            // way rows that left the folder do not stay visible with stale positions.
            if (moveInProgress) {
                messageAdapter.clearItems();
                messageAdapter.notifyDataSetChanged();
                reloadMessages(false);
                moveInProgress = false;
            }
            // Runs on every batch update, even without a move in progress, so that folder counts
            // and the tablet detail pane follow each change.
            notifyContentChanged();
        }

        @Override
        public void onMessagesMarked(List newMessages, boolean synced, String errorCode) {
            if (!isAdded()) {
                return;
            }
            if (errorCode != null) {
                // Same error handling as batch updates, but for MOVE undo entries. This callback
                // does not call notifyContentChanged.
                MessageUndoManager.getInstance().discard(UndoOperation.MOVE,
                        (XwMessage[]) getSelectedMessages().toArray(new XwMessage[0]));
                Toast.makeText(context, R.string.lblActionError, Toast.LENGTH_LONG)
                        .show();
            }
            if (moveInProgress) {
                messageAdapter.clearItems();
                messageAdapter.notifyDataSetChanged();
                reloadMessages(false);
                moveInProgress = false;
            }
        }
    };

    /**
     * After messages have left the shown folder: the folder counts are synced again and, on
     * tablets, the detail pane reloads its pages.
     */
    public void notifyContentChanged() {
        getFolderControllerInstance().syncMessages(false);
        // The current user is checked here because the detail reload needs its id.
        if (isTablet && SessionManager.getCurrentUser() != null) {
            MessageDetailFragment detailFragment = (MessageDetailFragment) getParentFragmentManager().
                    findFragmentByTag(MessageDetailFragment.class.getName());
            if (detailFragment != null) {
                detailFragment.loadMessagesAt(SessionManager.getCurrentUser().getId());
            }
        }
    }

    /**
     * Lazy getter. The listener is attached once, when the controller is created, so every later
     * call returns the same wired instance.
     */
    private FolderManager getFolderControllerInstance() {
        if (folderController != null) {
            return folderController;
        }
        folderController = new FolderManager(context);
        folderController.setListener(folderListCallback);
        return folderController;
    }

    /**
     * Lazy getter that wires messageCallback once. Every load, refresh and server update in this
     * class goes through this instance.
     */
    private MessageCacheManager getMessageControllerInstance() {
        if (messageController != null) {
            return messageController;
        }
        messageController = new MessageCacheManager(context);
        messageController.setListener(messageCallback);
        return messageController;
    }

    /**
     * Keeps the action bar in step with the adapter selection. With no selection it closes the
     * bar; otherwise it opens the bar if needed and shows the count, so 3 selected rows give the
     * title "3".
     */
    private void refreshSelectionState() {
        if (messageAdapter == null) {
            return;
        }
        int selectedCount = messageAdapter.getSelectedCount();
        if (selectedCount == 0) {
            exitActionMode();
            return;
        }
        updateActionModeTitle(selectedCount);
    }

    /**
     * Modules opens the right drawer through the hosting activity, and search pushes a
     * SearchFragment. Any other item returns false so that the toolbar handles it.
     */
    private boolean handleMenuItem(MenuItem item) {
        if (item.getItemId() == R.id.menu_modules) {
            if (context instanceof MainActivityBase) {
                ((MainActivityBase) context).toggleRightDrawer(false);
            }
            return true;
        }
        if (item.getItemId() == R.id.menu_search) {
            openSearch();
            return true;
        }
        return false;
    }

    /**
     * Switches the list to a folder. It runs only while the fragment is attached and one of these
     * holds: the id differs, refresh is set, forceSync is set, or a pending message exists. For
     * example, reselecting the shown folder with synced and fromCurrentFolder both false and no
     * pending message does nothing.
     */
    private void openFolder(long folderId, boolean forceSync, boolean refresh) {
        if ((isAdded() && (folderId != this.folderId || refresh)) || (isAdded() && (forceSync || pendingSubject != null))) {
            if (pendingSubject != null && !pendingSubject.isEmpty()) {
                openPendingMessage(pendingSubject);
            }
            placeholderView.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            // folderId must be set before refreshItemTouchHelpers, because that method compares it
            // with the archive id to decide on the archive swipe.
            this.folderId = folderId;
            refreshItemTouchHelpers();
            messageAdapter.clearItems();
            messageAdapter.notifyDataSetChanged();
            // The adapter is told the new folder only after it has been emptied, and onRefresh
            // then forces a server sync for the new folder.
            messageAdapter.loadFolder(folderId);
            onRefresh();
        }
    }

    /**
     * Runs a StatsFetchTask on the cache manager's executor; the task reports the special folder
     * ids to the given callback. A separate thread waits on the future so that any failure of the
     * task gets printed.
     */
    public void loadMessagesAsync(long userId, StatsFetchTask.StatsCallback callback) {
        Future future = getMessageControllerInstance().getExecutor().submit(new StatsFetchTask(userId,callback));
        Thread monitorThread = new Thread(() -> {
            MessageListFragment.waitForFuture(future);
        });
        monitorThread.start();
    }


    /**
     * Blocks until the future completes. Any exception, including an interruption or a failure
     * inside the task, is printed and swallowed.
     */
    public static void waitForFuture(Future future) { try { future.get(); } catch (Exception e) {e.printStackTrace();} }

    /**
     * The landscape flag is stored under ARG_IS_TABLET. Permissions and launch arguments go into
     * the same bundle, and onCreate reads the launch arguments from it.
     */
    public static MessageListFragment newInstance(boolean isLandscape, XwModuleArgs launchArgs, XwModule.Permissions permissions) {
        MessageListFragment fragment = new MessageListFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_TABLET, isLandscape);
        args.putParcelable(ARG_PERMISSIONS, permissions);
        args.putParcelable(LAUNCH_ARGS_KEY, launchArgs);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates the shared selection list on first use, so callers never receive null.
     */
    public List getSelectedMessages() {
        if (selectedMessages == null) {
            selectedMessages = new ArrayList<>();
        }
        return selectedMessages;
    }

    /**
     * The first call starts the action mode on the toolbar with type 0, a primary action mode.
     * Later calls only update the title with the new count.
     */
    public void updateActionModeTitle(int selectedCount) {
        if (actionMode == null) {
            actionMode = toolbar.startActionMode(new ActionModeCallback(),0);
        }
        actionMode.setTitle(String.valueOf(selectedCount));
    }

    public void exitActionMode() {
        finishActionMode(false);
    }

    /**
     * keepSelection must be stored before finish, because finishing calls onDestroyActionMode,
     * which reads the flag to decide whether to reset the adapter selection.
     */
    public void finishActionMode(boolean keepSelection) {
        if (actionMode == null) {
            return;
        }
        this.keepSelection = keepSelection;
        actionMode.finish();
        actionMode = null;
    }

    /**
     * On tablets with no message to open, the detail pane is linked back to this list and switched
     * to its empty state.
     */
    private void restoreDetailSelection() {
        if (!isTablet) {
            return;
        }
        FragmentManager fragmentManager = getParentFragmentManager();
        MessageDetailFragment detailFragment = (MessageDetailFragment) fragmentManager.
                findFragmentByTag(MessageDetailFragment.class.getName());
        if (detailFragment == null) {
            return;
        }
        detailFragment.setMasterFragment(this);
        detailFragment.updateEmptyState(true);
    }

    /**
     * Passing null to attachToRecyclerView detaches a helper. The delete swipe needs the delete
     * permission. The archive swipe needs a known archive id, a shown folder other than the
     * archive, and the move permission; with archive id 12 and folder 12 it is detached.
     * swipeHelper must already exist, so this must run after onViewCreated.
     */
    public final void refreshItemTouchHelpers() {
        if(getPermissions().canDelete()) {
            swipeHelper.attachToRecyclerView(recyclerView);
        } else {
            swipeHelper.attachToRecyclerView(null);
        }
        if(dragHelper == null) return;
        if(archiveFolderId > 0L && archiveFolderId != folderId && getPermissions().canMove()) {
            dragHelper.attachToRecyclerView(recyclerView);
        } else {
            dragHelper.attachToRecyclerView(null);
        }
    }

    /**
     * In the trash, deletion is permanent, so a confirmation dialog shows the number of selected
     * messages first; with 4 selected the formatted hint receives 4. In other folders the
     * selection is deleted at once without the trash message.
     */
    public final void deleteSelected(boolean forceDelete) {
        if (folderType == FolderType.TRASH) {
            String dialogTitle = context.getResources().
                    getString(R.string.actionDelete);
            String dialogMessage = String.format(Locale.getDefault(),
                    context.getResources().getString(R.string.hintMailboxDeleteF),
                    getSelectedMessages().size());
            String dialogConfirm =
                    context.getResources().getString(R.string.actionDelete);
            String dialogDeny =
                    context.getResources().getString(R.string.actionCancel);
            ConfirmDialog confirmDialog = new ConfirmDialog(context, dialogTitle,
                    dialogMessage, dialogConfirm, dialogDeny);
            confirmDialog.setListener(confirmed -> confirmDeleteAction(forceDelete, confirmed));
            confirmDialog.attachTo(confirmDialog, this);
            confirmDialog.setOwnerActivity(requireActivity());
            confirmDialog.show();
        } else {
            deleteMessageList(getSelectedMessages(), forceDelete, false);
        }
    }

    @Override
    public void onItemRemoved(XwMessage message, int direction, int listItemCount) {
        if (actionMode != null) {
            refreshSelectionState();
        }
        if (direction == -1) {
            getSelectedMessages().clear();
            getSelectedMessages().add(message);
            deleteSelected(false);
        }else if (direction == 1) {
            getSelectedMessages().clear();
            getSelectedMessages().add(message);
            archiveMessages();
        }
    }

    /**
     * A confirmed trash delete also shows the delete message. Cancelling reloads the current page,
     * so the list is shown from cache again.
     */
    public final void confirmDeleteAction(boolean forceDelete, boolean confirmed) {
        if (confirmed) {
            deleteMessageList(getSelectedMessages(), forceDelete, true);
        } else {
            loadNextPage();
        }
    }

    // Undo of a delete: moves the messages from the trash back into the given folder.
    public final void moveSingleMessage(AtomicInteger actionId, MessageTable messageTable, long folderId) {
        // removeAction returns the recorded entry and takes it out of the manager. If it is null,
        // nothing moves, because that entry is no longer recorded.
        XwUndoAction curAction = MessageUndoManager.getInstance().removeAction(actionId.get());
        if (curAction != null) {
            messageTable.moveToFolder((List) curAction.getItemList(), folderId);
            reloadMessages(false);
            // Tells the cache manager to move the restored messages from the trash back to the
            // given folder, after the local table has already been updated.
            getMessageControllerInstance().updateMessageFolders(curAction.getItemList(), trashFolderId, folderId);
            moveInProgress = true;
        }
    }

    @Override
    public boolean allowsSwipeDismiss() {
        // Swipe dismissal of the whole fragment is only allowed on phones; on tablets the list is
        // a fixed pane.
        return !isTablet;
    }

    @Override
    public boolean allowsBackNavigation() {
        return true;
    }

    @Override
    public boolean handleKeyUnsupported(int keyCode, KeyEvent event) {
        // The shortcuts are checked in order, and the first match returns. Ctrl+Shift+R and
        // Ctrl+Shift+F come before Ctrl+R and Ctrl+F, because those later checks do not require
        // Shift to be up. On a phone, Ctrl+Shift+F therefore falls through to search.
        if (isCtrlHomeKey(keyCode, event)) {
            showDialogFragment();
            return true;
        }
        if (event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_P && isTablet) {
            FragmentManager fragmentManager = getParentFragmentManager();
            MessageDetailFragment detailFragment = (MessageDetailFragment) fragmentManager.
                    findFragmentByTag(MessageDetailFragment.class.getName());
            if (detailFragment != null) {
                return detailFragment.showPrintPreview();
            }
            // Without a detail pane the key goes to the base class.
            return super.handleKeyUnsupported(keyCode, event);
        }
        if (event.isCtrlPressed() && event.isShiftPressed() && keyCode == KeyEvent.KEYCODE_R && isTablet) {
            FragmentManager fragmentManager = getParentFragmentManager();
            MessageDetailFragment detailFragment = (MessageDetailFragment) fragmentManager.
                    findFragmentByTag(MessageDetailFragment.class.getName());
            if (detailFragment != null) {
                return detailFragment.goToNextMessage(true);
            }
            return super.handleKeyUnsupported(keyCode, event);
        }
        if (event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_R && isTablet) {
            FragmentManager fragmentManager = getParentFragmentManager();
            MessageDetailFragment detailFragment = (MessageDetailFragment) fragmentManager.
                    findFragmentByTag(MessageDetailFragment.class.getName());
            if (detailFragment != null) {
                return detailFragment.goToNextMessage(false);
            }
            return super.handleKeyUnsupported(keyCode, event);
        }
        if (event.isCtrlPressed() && event.isShiftPressed() && keyCode == KeyEvent.KEYCODE_F && isTablet) {
            FragmentManager fragmentManager = getParentFragmentManager();
            MessageDetailFragment detailFragment = (MessageDetailFragment) fragmentManager.
                    findFragmentByTag(MessageDetailFragment.class.getName());
            if (detailFragment != null) {
                return detailFragment.forwardCurrentMessage();
            }
            return super.handleKeyUnsupported(keyCode, event);
        }
        if (event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_F) {
            openSearch();
            return true;
        }
        // With rows selected, they are marked read in memory and in MessageTable, folder counts
        // resync, and the cache refreshes; the server update is sent only when the network is up.
        // With no selection, the key zooms the detail pane instead.
        if (event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_U && isTablet) {
            if (messageAdapter.getSelectedCount() > 0) {
                getSelectedMessages().clear();
                getSelectedMessages().addAll(messageAdapter.getSelectedItems());
                for (XwMessage message : (List<XwMessage>) getSelectedMessages()) {
                    message.setRead(true);
                }
                new MessageTable().updateStatuses(getSelectedMessages());
                getFolderControllerInstance().syncMessages(false);
                MessageCacheManager messageController = getMessageControllerInstance();
                messageController.refresh();
                if (ImageUtils.isNetworkAvailable(context)) {
                    refreshLayout.setRefreshing(true);
                    // The third argument is the opposite of the new flag value. Every
                    // updateMessageStatus call in this class follows this, for both read and
                    // flagged.
                    messageController.updateMessageStatus(getSelectedMessages(), MessageFlag.READ, false);
                }
                return true;
            } else {
                FragmentManager fragmentManager = getParentFragmentManager();
                MessageDetailFragment detailFragment = (MessageDetailFragment) fragmentManager.
                        findFragmentByTag(MessageDetailFragment.class.getName());
                if (detailFragment != null) {
                    return detailFragment.zoomContent(true);
                }
                return super.handleKeyUnsupported(keyCode, event);
            }
        }
        // Mirror of Ctrl+U. The selected rows are marked unread, and with no selection the detail
        // pane zooms the other way.
        if (event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_Q && isTablet) {
            if (messageAdapter.getSelectedCount() > 0) {
                getSelectedMessages().clear();
                getSelectedMessages().addAll(messageAdapter.getSelectedItems());
                for (XwMessage message : (List<XwMessage>) getSelectedMessages()) {
                    message.setRead(false);
                }
                new MessageTable().updateStatuses(getSelectedMessages());
                getFolderControllerInstance().syncMessages(false);
                MessageCacheManager messageController = getMessageControllerInstance();
                messageController.refresh();
                if (ImageUtils.isNetworkAvailable(context)) {
                    refreshLayout.setRefreshing(true);
                    messageController.updateMessageStatus(getSelectedMessages(), MessageFlag.READ, true);
                }
                return true;
            } else {
                FragmentManager fragmentManager = getParentFragmentManager();
                MessageDetailFragment detailFragment = (MessageDetailFragment) fragmentManager.
                        findFragmentByTag(MessageDetailFragment.class.getName());
                if (detailFragment != null) {
                    return detailFragment.zoomContent(false);
                }
                return super.handleKeyUnsupported(keyCode, event);
            }
        }
        // Toggles select all and opens or closes the action bar to match. The result of the base
        // handler is still returned, so this shortcut does not report itself as consumed.
        if (event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_A) {
            int selectedCount = messageAdapter.toggleSelectAll();
            if (selectedCount > 0) {
                updateActionModeTitle(selectedCount);
            } else {
                finishActionMode(false);
            }
            return super.handleKeyUnsupported(keyCode, event);
        }
        // Fires on the N key whether or not modifier keys are held, and opens a new email
        // composer.
        if (keyCode == KeyEvent.KEYCODE_N) {
            MailComposer composer = new MailComposer(context);
            composer.compose((MainActivityBase)requireActivity(), 1, MessageType.EMAIL,null, null );
            return true;
        }
        // Delete on tablets removes the selected rows with forceDelete set, or deletes the message
        // shown in the detail pane when nothing is selected.
        if (keyCode == KeyEvent.KEYCODE_DEL && isTablet) {
            if (messageAdapter.getSelectedCount() > 0) {
                getSelectedMessages().clear();
                getSelectedMessages().addAll(messageAdapter.getSelectedItems());
                deleteSelected(true);
                return true;
            } else {
                FragmentManager fragmentManager = getParentFragmentManager();
                MessageDetailFragment detailFragment = (MessageDetailFragment) fragmentManager.
                        findFragmentByTag(MessageDetailFragment.class.getName());
                if (detailFragment != null) {
                    return detailFragment.deleteCurrentMessage();
                }
                return super.handleKeyUnsupported(keyCode, event);
            }
        }
        // Both paths return false, so arrow keys are never consumed here and remain for focus
        // navigation.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            View view = requireActivity().getCurrentFocus();
            if (view != null && view.getTransitionName() != null) {
                if (view.getTransitionName().startsWith("message")) {
                    return false;
                }
            }
            return false;
        }
        return super.handleKeyUnsupported(keyCode, event);
    }

    @Override
    public void requestPage(Paginator paginator) {
        this.paginator = paginator;
        if (folderId > 0 && !pageLoading) {
            getMessageControllerInstance().loadFolder(true, folderId, paginator);
            setPageLoading(true);
        }
    }

    /**
     * The window starts at offset 0 and is as large as the rows already shown, but never smaller
     * than the default page size. With 75 rows loaded the reload requests offset 0 and size 75
     * unless DEFAULT_PAGE_SIZE is larger, so the list does not shrink.
     */
    public void reloadMessages(boolean forceSync) {
        refreshSelectionState();
        int count;
        if (messageAdapter == null) {
            return;
        }
        count = messageAdapter.getItemCount();
        paginator = new Paginator(0,Math.max(count,Paginator.DEFAULT_PAGE_SIZE));
        if (folderId > 0) {
            // A forced sync stamps the cache manager with the current time before loading. A
            // cache-only reload sets pageLoading to false.
            if (forceSync) {
                getMessageControllerInstance().setTimestamp(System.currentTimeMillis());
            }
            getMessageControllerInstance().loadFolder(forceSync,folderId, paginator);
            setPageLoading(forceSync);
        }
    }

    @Override
    public void refreshToolbar() {
        super.refreshToolbar();
        XwUserPreferenceSet prefs = getUserPreferences();
        if (prefs != null) {
            messageAdapter.setScrollingState(prefs.getOrDefault(1032, 1) == 1, recyclerView);
        }
        reloadMessages(false);
    }

    @Override
    public void onRefresh() {
        reloadMessages(true);
    }

    @Override
    public void onPermissionsChanged(XwModule.Permissions permissions) {
        if( !permissions.canRead() ) {
            requireActivity().onBackPressed();
        }
        refreshItemTouchHelpers();
        refreshSelectionState();
        onPrepareOptionsMenu(toolbar.getMenu());
        final int visibility = (getPermissions().canCreate()) ? View.VISIBLE : View.GONE;
        createButton.setVisibility(visibility);
    }

    /**
     * Builds a placeholder message that has only the uuid and, in its date-received field, the
     * shown folder id, since openMessage passes that field as the folder argument. The position -1
     * marks it as pending, so no list row is scrolled to. pendingSubject is cleared before
     * opening, so a failure does not make it retry.
     */
    public final void openPendingMessage(String messageId) {
        XwMessage dummy = new XwMessage();
        dummy.setUuid(messageId);
        dummy.setDateReceived(folderId);
        pendingSubject = null;
        try {
            openMessage(dummy,-1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A forced-sync result ends the loading state. A cached result shows the spinner only while
     * loading with an empty list and no error.
     */
    public void onMessagesLoaded(List messages, boolean forceSync, String errorCode) {
        final boolean contentIsEmpty = messages.isEmpty();
        if (forceSync) {
            setPageLoading(false);
            refreshLayout.setRefreshing(false);
            progressLayout.setVisibility(View.GONE);
        } else {
            final int visibility = (pageLoading && contentIsEmpty && errorCode == null) ? View.VISIBLE : View.GONE;
            progressLayout.setVisibility(visibility);
        }
        // The adapter is updated when there is no error, on a permission error, or for any cached
        // result. A failed sync therefore keeps the rows already shown. The empty placeholder
        // appears only for an empty list that is no longer loading.
        if (errorCode == null || "E_INSUFFICIENT_PERMISSIONS".equals(errorCode)
            || !forceSync) {
            messageAdapter.setMessages(messages, recyclerView);

            final int emptyVisibility = (contentIsEmpty && !pageLoading) ? View.VISIBLE : View.GONE;
            placeholderView.setVisibility(emptyVisibility);
        }

        if (actionMode != null) {
            refreshSelectionState();
        }

        // On tablets where no row has been toggled yet, the first content message opens
        // automatically. Its index in the list is converted through countMessagesBefore into the
        // position the detail pane expects.
        if (isTablet && messageAdapter.getLastToggledPosition() < 0) {
            XwMessage dummyMessage = messageAdapter.findFirstContentMessage(messages);
            if (dummyMessage != null) {
                int messageIndex = messages.indexOf(dummyMessage);
                int postion = messageAdapter.countMessagesBefore(messageIndex);
                openMessage(dummyMessage,postion);
            } else {
                restoreDetailSelection();
            }
        } else if(isTablet) {
            FragmentManager fragmentManager = getParentFragmentManager();
            MessageDetailFragment detailFragment = (MessageDetailFragment) fragmentManager.
                    findFragmentByTag(MessageDetailFragment.class.getName());
            if (detailFragment == null) {
                return;
            }
            detailFragment.setFolderId(folderId);
        }
    }

    /**
     * Loads the stored window from cache without a sync and without checking pageLoading.
     */
    public void loadNextPage() {
        getMessageControllerInstance().loadFolder(false, folderId, paginator);
    }

    /**
     * findPositionByContent gives a negative position when the message is not in the adapter; then
     * no scroll happens. On tablets the selected position is still set to that value.
     */
    public void scrollToMessage(String messageId, int messagePosition) {
        int position = messageAdapter.findPositionByContent(messageId);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager != null && position >= 0) {
            layoutManager.scrollToPosition(position);
        }
        if(isTablet) {
            messageAdapter.setSelectedPosition(position);
        }
    }

    /**
     * Only a load into an empty list shows the full spinner. Passing false does not hide it;
     * onMessagesLoaded does that.
     */
    public void setPageLoading(boolean loading) {
        pageLoading = loading;
        if (loading) {
            final int visibility = (messageAdapter.getItemCount() == 0) ? View.VISIBLE : View.GONE;
            progressLayout.setVisibility(visibility);
        }
    }

    public void scrollToAdapterPosition(int pos) {
        messageAdapter.setSelectedPosition(pos);
    }

    /**
     * A negative position marks a pending message. On tablets the message loads into the existing
     * detail pane, and the method returns quietly if there is none. On phones a new detail
     * fragment is added over the list on the back stack, after the action bar closes but keeps its
     * selection.
     */
    public final void openMessage(XwMessage message,int pos) {
        boolean hasPendingMessage = pos < 0;
        if (isTablet) {
            FragmentManager fragmentManager = getParentFragmentManager();
            MessageDetailFragment detailFragment = (MessageDetailFragment) fragmentManager.
                    findFragmentByTag(MessageDetailFragment.class.getName());
            if (detailFragment == null) {
                return;
            }
            if (!hasPendingMessage) {
                scrollToAdapterPosition(pos);
            }
            detailFragment.setMasterFragment(this);
            // The date-received field is passed where the detail pane takes a folder id, matching
            // how openPendingMessage fills the placeholder message.
            detailFragment.loadMessagesForFolder(SessionManager.getCurrentUser().getId(), message.getDateReceived(),
                    message.getUuid(), pos);
        } else {
            finishActionMode(true);
            MessageDetailFragment fragment = MessageDetailFragment.createInstance(isTablet,message.getDateReceived(),
                    message.getUuid(), message, pos, getPermissions());
            fragment.setMasterFragment(this);
            String fragClass = MessageDetailFragment.class.getName();
            FragmentManager fragmentManager = getParentFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_enter, R.anim.fragment_exit);
            transaction.add(R.id.view_container_master, fragment, MessageDetailFragment.class.getName());
            transaction.addToBackStack(fragClass);
            transaction.setReorderingAllowed(true);
            transaction.commit();
        }
    }

    /**
     * The draft is read again from the writable database by uuid for the given user, so the
     * composer gets the stored copy instead of the list row. Its recipients come from
     * RecipientResolver.reReply.
     */
    public void openDraftReply(XwUser currentUser, XwMessage message,int pos) {
        MessageTable messageTable = new MessageTable();
        message = messageTable.findByUuid(SessionManager.getWritableDatabase(), currentUser.getId(),message.getUuid());
        RecipientResolver resolver = new RecipientResolver();
        List recipients = resolver.reReply(message);
        MailComposer composer = new MailComposer(context);
        composer.compose((MainActivityBase)requireActivity(), 0,message.getType(),
                message, recipients, null, true);
    }

    /**
     * The search is scoped to the shown folder and is added over the list, so back returns to the
     * list with its state intact.
     */
    public void openSearch() {
        SearchFragment searchFragment = SearchFragment
                .createWithFolder(isTablet,folderId);
        String fragClass = searchFragment.getClass().getName();
        FragmentManager fragmentManager = getParentFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.add(R.id.view_container_master, searchFragment, searchFragment.getClass().getName());
        transaction.addToBackStack(fragClass);
        transaction.setReorderingAllowed(true);
        transaction.commit();
    }

    /**
     * Builds module arguments from a fixed settings URI and adds the mailbox settings over the
     * list on the back stack.
     */
    public void openSettings() {
        Uri uri = Uri.parse("xworks://app/settings/0/0/1");
        XwModuleArgs args = XwModuleArgs.fromUri(uri);
        MailboxSettingsFragment mailboxSettingsFragment =
                MailboxSettingsFragment.newInstanceWithArgs(isTablet, args);
        String fragClass = mailboxSettingsFragment.getClass().getName();
        FragmentManager fragmentManager = getParentFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.add(R.id.view_container_master, mailboxSettingsFragment,
                MailboxSettingsFragment.class.getName());
        transaction.addToBackStack(fragClass);
        transaction.setReorderingAllowed(true);
        transaction.commit();
    }

    @Override
    public void onCheckModeChanged(boolean checkMode) {
        getFolderControllerInstance().syncMessages(checkMode);
    }

    @Override
    public void onItemClicked(View view, XwMessage model, int position) {
        XwUser currentUser = SessionManager.getCurrentUser();
        if(folderType == FolderType.DRAFT)  {
            openDraftReply(currentUser, model, position);
        } else {
            try {
                int postion = messageAdapter.countMessagesBefore(position);
                openMessage(model, postion);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onItemLongClicked(View view, long itemId, int position, boolean checkMode) {
        getSelectedMessages().clear();
        // Streams need API 24, so older devices use the CollectionsKt helpers, which need
        // Boolean and Unit return types.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ((List<XwMessage>) (List) messageAdapter.getItems()).stream().filter(MessageListFragment::hasPositiveId).forEach(getSelectedMessages()::add);
        } else {
            CollectionsKt.forEachFiltered(messageAdapter.getItems(), item -> hasPositiveIdValue((XwMessage) item),
                    item -> addSelectedMessage((XwMessage) item));
        }
        deleteSelected(true);
    }

    /**
     * Predicate form with a primitive boolean, used for the stream filter.
     */
    public static boolean hasPositiveId(XwMessage message) {
        return message.getDateReceived() > 0L;
    }

    /**
     * Boxed Boolean form, needed for the Kotlin function type that CollectionsKt.forEachFiltered
     * takes.
     */
    public static Boolean hasPositiveIdValue(XwMessage message) {
        return message.getDateReceived() > 0L;
    }

    /**
     * Returns Unit.INSTANCE so that it can serve as a Kotlin action returning Unit.
     */
    public final Unit addSelectedMessage(XwMessage message) {
        getSelectedMessages().add(message);
        return Unit.INSTANCE;
    }

    @Override
    public void onItemSelectionChanged(View view, XwMessage model, int position, boolean isStarred) {
        model.setFlagged(isStarred);
        new MessageTable().updateStatuses(Collections.singletonList(model));
        getMessageControllerInstance().refresh();
        getMessageControllerInstance().updateMessageStatus(Collections.singletonList(model), MessageFlag.FLAGGED, !isStarred);
    }

    @Override
    public void onItemToggled(View view, XwMessage model, int position, boolean isReadState) {
        refreshSelectionState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            XwModuleArgs launchArgs = (XwModuleArgs) arguments.getParcelable(LAUNCH_ARGS_KEY);
            if (launchArgs != null) {
                folderId = launchArgs.getFolderIdValue();
                pendingSubject = launchArgs.getMessageId();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar.inflateMenu(R.menu.options_menu_mailbox);
        toolbar.setOnMenuItemClickListener(menuItemListener);
        if (shouldTintToolbar()) {
            toolbar.setBackgroundColor(context.getResources().getColor(R.color.colorMailbox, context.getTheme()));
        }
        onPrepareOptionsMenu(toolbar.getMenu());
        messageAdapter = new MessageAdapter(context, this);
        XwUserPreferenceSet prefs = getUserPreferences();
        if (prefs != null) {
            messageAdapter.setScrollingState(prefs.getOrDefault(1032, 1) == 1, recyclerView);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new MessageDividerDecoration(context));
        recyclerView.setHasFixedSize(true);
        // Keeps up to 32 off-screen rows bound, so rows scrolled back into view are not rebound.
        recyclerView.setItemViewCacheSize(32);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(messageAdapter);
        SwipeDeleteCallback callback = new SwipeDeleteCallback(context, recyclerView);
        swipeHelper = new ItemTouchHelper(callback);
        // At this point the archive helper is usually still null, so only the delete swipe can
        // attach. The archive swipe is added once folderIdCallback reports an archive id.
        refreshItemTouchHelpers();
        refreshLayout.setOnRefreshListener(this);
        recyclerView.setPaginationDelegate(this);
        placeholderView.setVisibility(View.GONE);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView,dx ,dy);
                // Scrolling down shrinks the create button and scrolling up extends it again. The
                // isExtended checks avoid restarting an animation that is already running.
                if (dy > 0 && createButton.isExtended())
                    createButton.shrink();
                else if (dy < 0 && !createButton.isExtended())
                    createButton.extend();
            }
        });
        createButton.extend();
        createButton.setOnClickListener(view1 -> {
            MailComposer composer = new MailComposer(context);
            composer.compose((MainActivityBase)requireActivity(), 1, MessageType.EMAIL,null, null );
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Moves the selection into the inbox reported by folderIdCallback.
     */
    public final void inboxMessages() {
        moveMessagesToFolder(getSelectedMessages(),inboxFolderId);
    }

    /**
     * Moves the selection into the reported spam folder.
     */
    public final void spamMessages() {
        moveMessagesToFolder(getSelectedMessages(),spamFolderId);
    }

    /**
     * Moves the selection into the reported archive folder. Swipe archive also ends up here after
     * replacing the selection with the swiped row.
     */
    public final void archiveMessages() {
        moveMessagesToFolder(getSelectedMessages(), archiveFolderId);
    }

    /**
     * The bottom sheet only receives message uuids. Its choice returns through onFolderChanged,
     * which moves getSelectedMessages, so the selection must stay unchanged while the sheet is
     * open.
     */
    public final void showFolderPickerDialog() {
        String[] messageIds= (String[]) CollectionsKt.map(getSelectedMessages(), item -> ((XwMessage) item).getUuid()).toArray(new String[0]);
        DialogFragment fragment = MessageMoveBottomSheet.newInstance(folderId, messageIds, getPermissions());
        fragment.show(getChildFragmentManager(), fragment.getClass().getName());
    }

    @Override
    public void onAccountChanged(IXwAccount account, boolean isAccountInitialization) {
    }

    @Override
    public void onUserSelected(XwUser user, boolean userChanged) {
        super.onUserSelected(user, userChanged);
        loadMessagesAsync(user.getId(), folderIdCallback);
        FolderListFragment folderListFragment =
                ((MainActivityBase) context).getNavigator().getFolderListFragment();
        if (folderListFragment != null) {
            folderListFragment.setModuleId(1L);
        }
    }

    @Override
    public Toolbar getToolbarView() {
        return toolbar;
    }

    @Override
    public void onFragmentShown(FragmentManager fragmentManager, int containerId) {
        FolderListFragment folderListFragment = app.folders.ui.FolderListFragment.newInstance(isTablet, String.valueOf(folderId));
        folderListFragment.setListener(this);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(containerId, folderListFragment, folderListFragment.getClass().getName());
        transaction.setReorderingAllowed(true);
        transaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_list, container,false);
        toolbar = view.findViewById(R.id.toolbar);
        recyclerView = view.findViewById(R.id.recycler_view);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        progressLayout = view.findViewById(R.id.progress_layout);
        placeholderView = view.findViewById(R.id.view_placeholder);
        createButton = view.findViewById(R.id.btn_create);
        return view;
    }

    @Override
    public void onFolderSelected(IXwFolder folder, boolean synced, boolean fromCurrentFolder) {
        if (!isAdded()) {
            return;
        }
        toolbar.setTitle(folder.getName());
        folderType = folder instanceof XwMessageFolder ? ((XwMessageFolder)folder).getFolderType() : FolderType.UNKNOWN;
        placeholderView.setText(String.format(Locale.getDefault(),
                context.getResources().getString(R.string.lblEmptyFolderF),folder.getName()));
        openFolder(folder.getId(), synced, fromCurrentFolder);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.setGroupVisible(R.id.menu_mailbox_master, true);
        MenuItem modulesItem = menu.findItem(R.id.menu_modules);
        if (isTablet && modulesItem != null) {
            modulesItem.setVisible(false);
        }
    }

    @Override
    public void onFolderChanged(MessageMoveBottomSheet dialogFragment, long mailboxId,
                                IXwFolder folder) {
        dialogFragment.dismiss();
        if(folder instanceof XwMessageFolder) {
            long newFolderId = folder.getId();
            moveMessagesToFolder(getSelectedMessages(), newFolderId);
        }
    }

    @Override
    public void onFolderRemoved(MessageMoveBottomSheet dialogFragment, long mailboxId) {
        dialogFragment.dismiss();
    }

    @Override
    public void onDataLoaded(FileAction fileAction) {
        // no-op
    }

    @Override
    public long getDefaultUserId() {
        return 1;
    }

    @Override
    public void onDetach() {
        MessageUndoManager.getInstance().clear();
        super.onDetach();
    }

    /**
     * Needs an attached view and a MainActivityBase host, and otherwise does nothing. The current
     * folder, a table and an id holder are captured before the snackbar is shown. The holder
     * passes the undo id, known only once the move runs, to the undo lambda. Every caller passes
     * the shared selection list, which the lambdas keep.
     */
    public final void moveMessagesToFolder(List messages, long folderId) {
        View view = getView();
        if(view == null) return;
        MessageTable messageTable;
        AtomicInteger actionId;
        long currentFolder;
        if(!(context instanceof MainActivityBase)) return;
        currentFolder = this.folderId;
        messageTable = new MessageTable();
        actionId = new AtomicInteger();
        ((MainActivityBase)context).showUndoSnackbar(view, R.string.actionMove,
                () -> {
                    moveMessages(messageTable,messages,folderId,actionId,currentFolder);
                }, () -> moveSingleMessageAction(actionId, messageTable,currentFolder,folderId),
                false);
    }

    /**
     * The order is local move, undo record, reload from cache, then server update from the old
     * folder to the new one. The flag makes the next batch callback refill the list.
     */
    public final void moveMessages(MessageTable messageTable,List messages,
                              long folderId,AtomicInteger actionId,long currentFolder) {
        messageTable.moveToFolder(messages, folderId);
        actionId.set(MessageUndoManager.getInstance().record(UndoOperation.MOVE, messages));
        reloadMessages(false);
        getMessageControllerInstance().updateMessageFolders(messages,currentFolder,folderId);
        moveInProgress = true;
    }

    // Undo of a move: moves the messages from the target folder back into the current one.
    public final void moveSingleMessageAction(AtomicInteger actionId, MessageTable messageTable,
                                         long currentFolder, long folderId) {
        XwUndoAction curAction = MessageUndoManager.getInstance().removeAction(actionId.get());
        if (curAction != null) {
            messageTable.moveToFolder((List) curAction.getItemList(), currentFolder);
            reloadMessages(false);
            // The server is told to move the messages from the target folder back to the original
            // one, mirroring the local change.
            getMessageControllerInstance().updateMessageFolders(curAction.getItemList(), folderId, currentFolder);
            moveInProgress = true;
        }
    }

    /**
     * Same snackbar pattern as moves. Undo goes to moveSingleMessage, which returns the messages
     * from the trash to the folder shown when the delete started. showMoveToTrash is passed both
     * to the snackbar and to deleteMessages.
     */
    public void deleteMessageList(List messages, boolean forceDelete, boolean showMoveToTrash) {
        View view = getView();
        if(view == null) return;

        long currentFolder;
        MessageTable messageTable;
        AtomicInteger actionId;
        Context context = MessageListFragment.this.context;
        if(!(context instanceof MainActivityBase)) return;
        currentFolder = this.folderId;
        messageTable = new MessageTable();
        actionId = new AtomicInteger();
        ((MainActivityBase)MessageListFragment.this.context).showUndoSnackbar(view, R.string.actionDelete,
                () -> deleteMessages(currentFolder,messageTable,messages,actionId,showMoveToTrash,
                        context,forceDelete), () -> moveSingleMessage(actionId, messageTable,currentFolder), showMoveToTrash);
    }

    // Messages already in the trash are deleted for good, others are moved to the trash.
    public final void deleteMessages(long currentFolder, MessageTable messageTable, List messages,
                                AtomicInteger actionId, boolean showMoveToTrash,
                                Context context, boolean forceDelete) {
        if (currentFolder == trashFolderId) {
            messageTable.deleteMessages(messages);
        } else {
            messageTable.moveToFolder(messages, trashFolderId);
        }
        // The undo entry is recorded after the local change, and its id goes into the holder that
        // the undo lambda reads.
        actionId.set(MessageUndoManager.getInstance().record(UndoOperation.DELETE, messages));
        reloadMessages(false);
        getMessageControllerInstance().deleteMessages(messages, currentFolder, trashFolderId);
        if (showMoveToTrash) {
            showMessage(context.getResources().getString(R.string.actionDelete));
        }
        // Only forced deletes make the next batch callback clear and reload the list. A swipe
        // delete passes false and relies on the cache reload above.
        moveInProgress = forceDelete;
    }

    /**
     * Action bar for the multi-selection. Menu ids 241 to 248 stand for select all, read toggle,
     * move, delete, archive, inbox, spam and flag, as onCreateActionMode adds them.
     */
    public class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case 241:
                    // Select all returns before the shared exitActionMode below, so the bar stays
                    // open unless the toggle leaves nothing selected.
                    int selectedCount = messageAdapter.toggleSelectAll();
                    if (selectedCount == 0) {
                        exitActionMode();
                    } else {
                        updateActionModeTitle(selectedCount);
                    }
                    return true;
                case 242:
                    getSelectedMessages().clear();
                    getSelectedMessages().addAll(messageAdapter.getSelectedItems());
                    // The first selected message sets the direction. If it is unread, all become
                    // read; if it is read, all become unread. A read first item with an unread
                    // second one makes both unread.
                    boolean onRead = getSelectedMessages().isEmpty() || !((XwMessage) getSelectedMessages().get(0)).isRead();
                    for (XwMessage selectedMessage : (List<XwMessage>) getSelectedMessages()) {
                        selectedMessage.setRead(onRead);
                    }
                    finishSelectionUpdate();
                    if (ImageUtils.isNetworkAvailable(context)) {
                        refreshLayout.setRefreshing(true);
                        MessageCacheManager messageController = getMessageControllerInstance();
                        messageController.updateMessageStatus(getSelectedMessages(),
                                MessageFlag.READ, !onRead);
                    }
                    break;
                case 243:
                    getSelectedMessages().clear();
                    getSelectedMessages().addAll(messageAdapter.getSelectedItems());
                    showFolderPickerDialog();
                    break;
                case 244:
                    getSelectedMessages().clear();
                    getSelectedMessages().addAll(messageAdapter.getSelectedItems());
                    deleteSelected(true);
                    break;
                case 245:
                    getSelectedMessages().clear();
                    getSelectedMessages().addAll(messageAdapter.getSelectedItems());
                    archiveMessages();
                    break;
                case 246:
                    getSelectedMessages().clear();
                    getSelectedMessages().addAll(messageAdapter.getSelectedItems());
                    inboxMessages();
                    break;
                case 247:
                    getSelectedMessages().clear();
                    getSelectedMessages().addAll(messageAdapter.getSelectedItems());
                    spamMessages();
                    break;
                case 248:
                    getSelectedMessages().clear();
                    getSelectedMessages().addAll(messageAdapter.getSelectedItems());
                    // Same rule for the flag: the first message's state decides, so all selected
                    // messages end up with the same flag.
                    boolean onFlagged = getSelectedMessages().isEmpty() || !((XwMessage) getSelectedMessages().get(0)).isFlagged();
                    for (XwMessage selectedMessage : (List<XwMessage>) getSelectedMessages()) {
                        selectedMessage.setFlagged(onFlagged);
                    }
                    finishSelectionUpdate();
                    if (ImageUtils.isNetworkAvailable(context)) {
                        refreshLayout.setRefreshing(true);
                        MessageCacheManager messageController = getMessageControllerInstance();
                        messageController.updateMessageStatus(getSelectedMessages(),
                                MessageFlag.FLAGGED, !onFlagged);
                    }
                    break;
                default:
                    break;
            }
            // Every case except select all closes the action bar after acting.
            exitActionMode();
            return true;
        }

        /**
         * Stores the changed flags in MessageTable, resyncs folder counts and refreshes the cache,
         * in that order, before any server update.
         */
        public final void finishSelectionUpdate() {
            new MessageTable().updateStatuses(getSelectedMessages());
            getFolderControllerInstance().syncMessages(false);
            getMessageControllerInstance().refresh();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            Resources r = context.getResources();

            if(MessageListFragment.this.archiveFolderId > 0) {
                menu.add(Menu.NONE, 245, 0, r.getString(R.string.actionArchive))
                        .setIcon(R.drawable.va_ic_archive_black_32dp)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.add(Menu.NONE, 246, 0, r.getString(R.string.mailboxInbox))
                        .setIcon(R.drawable.va_ic_inbox_black_32dp)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            menu.add(Menu.NONE, 244, 0, r.getString(R.string.actionDelete))
                    .setIcon(R.drawable.va_ic_delete_black_32dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(Menu.NONE, 242, 0, r.getString(R.string.actionMailboxMarkUnread))
                    .setIcon(R.drawable.va_ic_email_read_black_32dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(Menu.NONE, 248, 0, r.getString(R.string.actionMailboxMarkFavorite))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(Menu.NONE, 243, 0, r.getString(R.string.actionMove))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            if(MessageListFragment.this.spamFolderId > 0) {
                menu.add(Menu.NONE, 247, 0, r.getString(R.string.actionSpam))
                        .setIcon(R.drawable.va_ic_spam_black_32dp)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
            menu.add(Menu.NONE, 241, 0, r.getString(R.string.actionSelectAll))
                    .setIcon(R.drawable.va_ic_select_all_black_32dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (!keepSelection) {
                messageAdapter.resetSelection();
            } else {
                keepSelection = false;
            }
            actionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            List selection = messageAdapter.getSelectedItems();
            XwMessage sel = selection.isEmpty() ? null : (XwMessage) selection.get(0);
            if (sel == null) {
                return false;
            }
            Resources r = context.getResources();
            MenuItem readItem = menu.findItem(242);
            if (readItem != null) {
                readItem.setTitle(r.getString(sel.isRead() ?
                        R.string.actionMailboxMarkUnread : R.string.actionMailboxMarkRead));
                readItem.setIcon(sel.isRead() ? R.drawable.va_ic_email_unread_black_32dp :
                        R.drawable.va_ic_email_read_black_32dp);
                readItem.setVisible(getPermissions().canUpdate());
            }
            MenuItem flagItem = menu.findItem(248);
            if (flagItem != null) {
                flagItem.setTitle(r.getString(sel.isFlagged() ?
                        R.string.actionMailboxMarkNotFavorite : R.string.actionMailboxMarkFavorite));
                flagItem.setVisible(getPermissions().canUpdate());
            }
            MenuItem spamItem = menu.findItem(247);
            if (spamItem != null) {
                spamItem.setVisible(folderId != MessageListFragment.this.spamFolderId && getPermissions().canMove());
            }
            MenuItem archiveItem = menu.findItem(245);
            if (archiveItem != null) {
                archiveItem.setVisible(folderId != MessageListFragment.this.archiveFolderId && getPermissions().canMove());
            }
            MenuItem inboxItem = menu.findItem(246);
            if (inboxItem != null) {
                inboxItem.setVisible(folderId == MessageListFragment.this.archiveFolderId && getPermissions().canMove());
            }
            MenuItem selectAllItem = menu.findItem(241);
            if (selectAllItem != null) {
                selectAllItem.setTitle(r.getString(messageAdapter.getSelectedCount() <
                        messageAdapter.getItemCount() ?
                        R.string.actionSelectAll : R.string.actionUnselectAll));
            }
            return true;
        }
    }
}

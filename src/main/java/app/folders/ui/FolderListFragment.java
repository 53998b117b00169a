/*
 * Message folder list screen that turns user actions into folder manager calls and applies the
 * manager's callbacks to the list. Each action that changes folders first checks the tracker's
 * connection and returns silently when offline. Otherwise it shows progress and calls the lazily
 * built presenter. Results come back through presenterListener, which replaces the folder list.
 * Deleting is allowed only when the local database shows no subfolders and no messages; otherwise
 * a short toast is shown.
 */
package app.folders.ui;

import android.os.Bundle;
import android.widget.Toast;

import app.auth2.SessionManager;
import app.db.message.MessageTable;
import app.folders.FolderCallback;
import app.folders.FolderManager;
import app.mail.types.MessageFolderTable;
import app.ui2.BaseDialogFragment;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.folder.IXwFolder;
import de.almelor.project.android.xworks.components.folder.cache.XwFolder;
import de.almelor.project.android.xworks.components.messagefolder.cache.XwMessageFolder;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Folder list fragment
 */
public class FolderListFragment extends app.folders2.FolderListFragment
{
    public FolderManager presenter;
    /**
     * Callbacks can arrive after the fragment is detached, so both methods drop them unless
     * isAdded() is true.
     */
    public final FolderCallback presenterListener = new FolderCallback() {
        @Override
        public void onResults(final List elements, boolean hasMore) {

            if (isAdded() == false) {
                return;
            }

            setFolders(elements, false);
        }

        @Override
        public void onError(final String message) {
            if (isAdded() == false) {
                return;
            }

            // A null message leads to refreshState(true, true); any other message starts a full
            // onRefresh().
            if (message == null) {
                refreshState(true, true);
            }
            else {
                onRefresh();
            }
        }
    };

    /**
     * Constructor
     */
    public FolderListFragment() { }

    /**
     * Module id is fixed at 1 here; the uuid selects the folder to open.
     */
    public static FolderListFragment newInstance(boolean isTablet, String uuid)
    {
        FolderListFragment fragment = new FolderListFragment();
        final Bundle args = new Bundle();

        args.putBoolean(BaseDialogFragment.ARG_IS_TABLET, isTablet);
        args.putLong(MODULE_ID_ARG, 1L);
        args.putString(FOLDER_UUID_ARG, uuid);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Built on first use with the current context, and the listener is attached only then, so
     * later calls reuse one manager and one listener.
     */
    public final FolderManager getPresenter()
    {
        if (this.presenter != null) {
            return this.presenter;
        }

        this.presenter = new FolderManager(context);
        this.presenter.setListener(this.presenterListener);

        return this.presenter;
    }

    @Override
    public void onFoldersChanged() {
        // Inserts a synthetic root at index 0 each time the list changes. Its id of Long.MAX_VALUE
        // and parent id of -1 keep it apart from real folders.
        final XwFolder systemFolder = new XwFolder();

        systemFolder.setId(Long.MAX_VALUE);
        systemFolder.setExpanded(true);
        systemFolder.setParentId(-1L);
        systemFolder.setType(21);
        systemFolder.setPosition(0);
        systemFolder.setName(context.getResources().getString(R.string.appName));

        folders.add(0, systemFolder);
    }

    @Override
    public void onCreateSubfolder(final String parentId)
    {
        showCreateFolderDialog(parentId);
    }

    @Override
    public void onMoveSelected(final String name, final String parentId, final int moduleId)
    {
        if (getTracker().isConnected() == false) {
            return;
        }

        showProgress(false);
        this.getPresenter().createFolder(parentId, name);
    }

    @Override
    public void deleteFolder(final String id)
    {
        final XwUser user = SessionManager.getCurrentUser();
        final long userId = user == null ? 0L : user.getId();
        final MessageFolderTable table = new MessageFolderTable();
        // Subfolders are looked up for the selected folder, while messages are counted for the
        // given id.
        boolean isEmpty = table.hasNoSubfolders(SessionManager.getReadableDatabase(), userId, this.moduleId, this.selectedFolder.getIdString());

        if (isEmpty == true) {
            // The message count is checked only when no subfolders were found; one message is
            // enough to block the delete.
            isEmpty = MessageTable.countInFolder(Long.parseLong(id), userId) < 1;
        }

        if (isEmpty == true)
        {
            if (getTracker().isConnected() == false) {
                return;
            }

            showProgress(false);
            this.getPresenter().deleteFolder(id);
        }
        else {
            Toast.makeText(context, this.context.getResources().getString(R.string.STR_FolderNotEmtpy), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void deleteFolders(final String... ids)
    {
        showDeleteDialog(ids);
    }

    @Override
    public void onRenameFolder(final String folderId, final String folderName)
    {
        showRenameDialog(null, folderId);
    }

    @Override
    public void onFolderMoved(final String name, final String id)
    {
        if (getTracker().isConnected() == false) {
            return;
        }

        showProgress(false);
        // Sends the new name for the given id through renameFolder.
        this.getPresenter().renameFolder(id, name);
    }

    @Override
    public void showFolders(final IXwFolder... folders) {

        // Only XwMessageFolder entries advance the counter, so the third such folder gets
        // Long.MAX_VALUE - 98 however many other folders come before it.
        int i = 0;

        for (final IXwFolder folder : folders)
        {
            if (folder instanceof XwMessageFolder) {
                ((XwMessageFolder) folder).setFolderId(i + (Long.MAX_VALUE - 100));
                i++;
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void moveFolders(final String... ids)
    {
        showFolderSelectDialog(ids);
    }

    @Override
    public void moveFolderTo(final String folderId, final String... ids)
    {
        if (getTracker().isConnected() == false) {
            return;
        }

        showProgress(false);
        // Only the first id is moved; an empty ids array throws ArrayIndexOutOfBoundsException.
        this.getPresenter().moveFolder(ids[0], folderId);
    }

    @Override
    public void onUserRefresh(final XwUser user)
    {
        if (getTracker().isConnected() == false) {
            return;
        }

        // Preferences are only null-checked here; the request holds the ids of every folder whose
        // type is 23.
        if (user != null && user.getPreferences() != null) {
            final JSONObject params = new JSONObject();

            try {
                final JSONArray jid = new JSONArray();

                for (final IXwFolder folder : this.folders) {
                    if (folder.getType() == 23) {
                        jid.put(folder.getId());
                    }
                }

                params.put("folderIdList", jid);
                this.getPresenter().syncFolders(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

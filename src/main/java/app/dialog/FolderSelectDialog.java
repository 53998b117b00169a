/*
 * Builds a folder list inside the dialog and returns the user's choice. The constructor only
 * stores the settings; attachTo must run before anything else, since it creates the adapter, fills
 * it from loadFolders and marks the preselected row. A tap comes back through onItemClicked, which
 * passes the folder to the listener set with setListener and then dismisses the dialog. The
 * listener may be set or replaced at any time before the tap.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.auth2.SessionManager;
import app.folder.FolderTable;
import app.folders2.FolderListAdapter;
import app.mail.types.MessageFolderTable;
import app.ui2.BaseDialogFragment;

import de.almelor.project.android.xworks.components.cloud.cache.CloudFolderTable;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFolder;
import de.almelor.project.android.xworks.components.folder.IXwFolder;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick a folder of one module (6 cloud, 1 mail, others from the module's folder table) from
 * the module's folder list. A tap on a folder hands it and its name to the listener and closes the
 * dialog. In move mode the folders being moved (and, for the cloud, their subfolders) are left out;
 * protected cloud folders (section rows) cannot be picked.
 */
public class FolderSelectDialog extends BaseDialog implements FolderListAdapter.FolderItemListener {

    public interface Listener {
        void onFolderSelected(IXwFolder folder, String name);
    }

    public final String title;
    public final boolean moveMode;
    public final long moduleId;
    public final String selectedFolderId;
    public final String[] excludedFolderIds;

    /**
     * Null is allowed; a tap then only closes the dialog.
     */
    public Listener listener;
    public FolderListAdapter adapter;

    /**
     * Outside move mode, with no excluded folders; the varargs array of the full constructor is
     * then empty.
     */
    public FolderSelectDialog(Context context, String title, long moduleId, String selectedFolderId) {
        this(context, title, false, moduleId, selectedFolderId);
    }

    public FolderSelectDialog(Context context, String title, boolean moveMode, long moduleId, String selectedFolderId, String... excludedFolderIds) {
        super(context);
        this.title = title;
        this.moveMode = moveMode;
        this.moduleId = moduleId;
        this.selectedFolderId = selectedFolderId;
        // Used only in move mode; loadFolders ignores it otherwise.
        this.excludedFolderIds = excludedFolderIds;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void attachTo(BaseDialog dialog, BaseDialogFragment fragment) {
        super.attachTo(dialog, fragment);
        setTitle(title);

        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new FolderListAdapter(context, this, moduleId);
        recyclerView.setAdapter(adapter);
        setContentView(recyclerView);

        // Folders are loaded on the calling thread when the dialog is attached.
        List<IXwFolder> folders = loadFolders();
        adapter.setFolders(folders);
        // Every row whose id matches is marked, so with duplicate ids the last one stays selected;
        // e.g. ids a, b, c with selectedFolderId "b" select position 1, and a null id selects
        // nothing.
        for (int i = 0; i < folders.size(); i++) {
            if (selectedFolderId != null && selectedFolderId.equals(folders.get(i).getIdString())) {
                adapter.setSelectedPosition(i);
            }
        }
    }

    /**
     * The module's folders for the signed-in user; an empty list when nobody is signed in.
     */
    public final List<IXwFolder> loadFolders() {
        List<IXwFolder> folders = new ArrayList<>();
        if (SessionManager.getCurrentUser() == null) {
            return folders;
        }
        long userId = SessionManager.getCurrentUser().getId();
        // Null means no folder is filtered out, even if ids were passed to the constructor.
        String[] excluded = moveMode ? excludedFolderIds : null;
        // The three tables return lists of their own folder types, so a raw list is read and each
        // element is cast to IXwFolder for the adapter.
        List list = moduleId == 6L
                ? new CloudFolderTable().listFolders(userId, excluded, moduleId, context)
                : moduleId == 1L
                ? new MessageFolderTable().getFoldersFiltered(userId, excluded, moduleId, false, context)
                : FolderTable.listFolders(userId, excluded, moduleId, true, context);
        for (Object folder : list) {
            folders.add((IXwFolder) folder);
        }
        return folders;
    }

    @Override
    public void onItemClicked(View v, IXwFolder item, int pos) {
        // Returns without dismissing, so the dialog stays open on a null or protected folder.
        if (item == null || (item instanceof XwCloudFolder && ((XwCloudFolder) item).isProtected())) {
            return;
        }
        if (listener != null) {
            listener.onFolderSelected(item, item.getName());
        }
        dismiss();
    }

    /**
     * Only a click picks a folder; selection changes are ignored.
     */
    @Override
    public void onItemSelectionChanged(View v, IXwFolder item, int pos, boolean selected) {
    }

    @Override
    public XwModule.Permissions getPermissions() {
        return XwModule.Permissions.allowAll();
    }
}

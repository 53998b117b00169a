package app.usagedialog;

import android.content.Context;
import android.view.View;

import com.melrolix.directbox.R;

import app.auth2.SessionManager;
import app.dialog.FolderSelectDialog;

import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFolder;
import de.almelor.project.android.xworks.components.folder.IXwFolder;

import java.io.File;

/**
 * Picks the cloud folder an incoming file is uploaded to; the file keeps its own name and
 * extension. The scan folder from the settings is preselected.
 */
public class FileChoiceDialog extends FolderSelectDialog {

    public final File file;
    public FileActionListener fileListener;

    public FileChoiceDialog(Context context, File file) {
        super(context, context.getResources().getString(R.string.STR_FolderSelect), 6L, scanFolderId());
        this.file = file;
    }

    private static String scanFolderId() {
        if (SessionManager.getCurrentUser() == null || SessionManager.getCurrentUser().getPreferences() == null) {
            return null;
        }
        return (String) SessionManager.getCurrentUser().getPreferences().getOrDefault(516, null);
    }

    public void setListener(FileActionListener listener) {
        this.fileListener = listener;
    }

    @Override
    public void show() {
        attachTo(this, null);
        super.show();
    }

    @Override
    public void onItemClicked(View v, IXwFolder item, int pos) {
        if (item == null || (item instanceof XwCloudFolder && ((XwCloudFolder) item).isProtected())) {
            return;
        }
        if (fileListener != null) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            String baseName = dot > 0 ? name.substring(0, dot) : name;
            String extension = dot > 0 ? name.substring(dot + 1) : "";
            fileListener.onUploadToFolder(item, file, baseName, extension);
        }
        dismiss();
    }
}

/*
 * Callbacks, beyond those of AccountListener, for folder selection changes and for check mode
 * being switched on or off.
 */
package app.folders2;

import app.ui2.AccountListener;

import de.almelor.project.android.xworks.components.folder.IXwFolder;

public interface FolderSelectionListener extends AccountListener {
    void onFolderSelected(IXwFolder item, boolean checked, boolean multiple);

    void onCheckModeChanged(boolean checkMode);
}

/*
 * Callbacks for module selection, opened urls, renames and loaded module lists, added to folder
 * selection.
 */
package app.module.listener;

import app.folders2.FolderSelectionListener;

import java.util.List;

public interface ModuleCallbacks extends FolderSelectionListener
{
    void onModuleSelected(long moduleId);
    void onUrlOpened(String url);
    void onModuleRenamed(long moduleId, String name);
    void onModulesLoaded(List modules, boolean first, boolean canWait);
}

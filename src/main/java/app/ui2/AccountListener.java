package app.ui2;

import app.actions.FileAction;

import de.almelor.project.android.xworks.components.authentication.IXwAccount;

/**
 * Receives events about loaded data or a changed account.
 */
public interface AccountListener {

    /**
     * Called when data has been loaded.
     *
     * @param op the related {@link app.actions.FileAction}
     */
    void onDataLoaded(FileAction op);

    /**
     * Called when the selected account changes.
     *
     * @param account the newly selected account
     * @param reload whether to reload data
     */
    void onAccountChanged(IXwAccount account, boolean reload);

}

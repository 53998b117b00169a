package app.auth2;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;

import java.util.List;

/**
 * The session events the main screen receives: the signed-in account changed, or the stored
 * accounts are to be offered for a (new) sign-in.
 */
public interface CloudAttributeTable {

    void onAccountChanged(XwUser user, boolean tokenChanged);

    /**
     * The reason is the error code that ended the session, or null.
     */
    void onAccountListReceived(List accounts, String reason);
}

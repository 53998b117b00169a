/*
 * Gives empty defaults for both callback methods, so a listener only needs to override the method
 * it cares about.
 */
package app.avatar;

import android.graphics.Bitmap;

import de.almelor.project.android.xworks.components.authentication.IXwAccount;

public abstract class AvatarCallbackAdapter implements AvatarCallback {

    @Override
    public void onAvatarReady(Bitmap avatar, boolean uploaded, boolean fromCache, String error) {
        // Empty method
    }

    @Override
    public void onAccountUpdated(IXwAccount account, String errorCode) {
        // Empty method
    }
}

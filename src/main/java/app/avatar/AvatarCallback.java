/*
 * Declares the listener that avatar tasks call on the main thread with a loaded, uploaded or
 * placeholder avatar.
 */
package app.avatar;

import android.graphics.Bitmap;

import de.almelor.project.android.xworks.components.authentication.IXwAccount;

public interface AvatarCallback {
    void onAvatarReady(Bitmap avatar, boolean uploaded, boolean fromCache, String error);
    void onAccountUpdated(IXwAccount account, String errorCode);
}

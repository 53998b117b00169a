package app.receivers;

import android.content.Intent;

/**
 * Implemented by the receiver's owner to react to the app's error broadcasts and to the
 * connectivity changing.
 */
public interface NetworkDelegate {
    void onErrorReceived(Intent intent, String errorCode);
    void onSessionChanged(boolean connected);
}

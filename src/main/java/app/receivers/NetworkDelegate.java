package app.receivers;

import android.content.Intent;

/**
 * Implemented by the receiver's owner to launch intents and react to the enabled state changing.
 */
public interface NetworkDelegate {
    void launchIntent(Intent intent, String data);
    void onToggle(boolean enabled);
}

/*
 * Reads a readable device name and fetches the Firebase Cloud Messaging registration token.
 * requestToken asks FirebaseMessaging for the token asynchronously. Both listeners answer through
 * TokenCallback.onResult: success passes the token with a null error, and failure passes a null
 * token with the exception message.
 */
package app.push;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class PushTokenHelper {

  public interface TokenCallback {
    void onResult(String token, String error);
  }

  /**
   * API 25 and later read the global device name setting, and older versions read bluetooth_name
   * from secure settings. A null result or any exception falls back to Build.MODEL in the finally
   * block.
   */
  public String getDeviceName(Context context) {
    String deviceName = null;
    try {
      if (Build.VERSION.SDK_INT >= 25) {
        deviceName = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
      } else {
        deviceName = Settings.Secure.getString(context.getContentResolver(), "bluetooth_name");
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (deviceName == null) {
        deviceName = Build.MODEL;
      }
    }
    return deviceName;
  }

  public void requestToken(final TokenCallback callback) {
    FirebaseMessaging messaging = FirebaseMessaging.getInstance();
    Task<String> task = messaging.getToken();
    // These listeners, registered without an executor, run on the main thread once the token task
    // completes.
    task.addOnSuccessListener(s -> notifySuccess(callback, s));
    task.addOnFailureListener(e -> notifyFailure(callback, e));
  }

  public static void notifySuccess(TokenCallback callback, String token) {
    callback.onResult(token, null);
  }

  public static void notifyFailure(TokenCallback callback, Exception e) {
    callback.onResult(null, e.getMessage());
  }
}

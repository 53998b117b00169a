/*
 * Decides whether to show a biometric or device-credential prompt and runs it, keeping its
 * settings in the RatingStore preferences. authenticateIfAllowed asks isAuthenticationRequired,
 * which compares the time since the last successful unlock with the chosen timespan, and then
 * isDeviceSecure before calling startAuthentication. startAuthentication keeps the host, intent
 * and listener in fields, because authCallback reads them when the prompt finishes. A success
 * writes a new timestamp and only then notifies the listener, so the next check measures from that
 * unlock.
 */
package app.passwordreset;

import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.melrolix.directbox.R;

import java.util.concurrent.Executor;

import app.auth2.BaseActivity;
import app.core.RatingStore;

public class BiometricPrefs
{
  // members
  public static final String TAG = "b0";

  // members
  public static final String AUTH_KEY = BiometricPrefs.class.getSimpleName()+
    '.'+"biometric_auth";
  public static final String AUTH_TIMESTAMP_KEY = BiometricPrefs.class.getSimpleName()+
    '.'+"biometric_auth_timestamp";
  public static final String AUTH_TIMESPAN_KEY = BiometricPrefs.class.getSimpleName()+
    '.'+"biometric_auth_timespan";
  
  /**
   * Used for every preference read and write. Also used for the hardware and lock checks.
   */
  public final Context context;
  /**
   * Set by startAuthentication and read by authCallback; it is null until the first prompt starts.
   */
  public BiometricResultListener listener;
  /**
   * Handed back unchanged to the listener on success.
   */
  public Intent intent;
  public BaseActivity host;

  public BiometricPrefs(Context context)
  {
    this.context = context;
  }

  /**
   * Returns true only when a prompt was actually started. It returns false when biometrics are
   * off, the timespan has not yet passed, or the device has no biometrics, lock pattern or secure
   * keyguard.
   */
  public boolean authenticateIfAllowed(final BaseActivity host, Intent intent,
                                       final BiometricResultListener listener)
  {
    if (isAuthenticationRequired())
    {
      if (isDeviceSecure()) // .. ensure that the device is secure
      {
        startAuthentication(host, intent, listener);
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * The old pin code keys are cleared in either case, and the flag is stored, both in the
   * RatingStore preferences. Enabling also stamps the time, so no prompt follows right away.
   */
  public void setBiometricEnabled(boolean allowed)
  {
    // .. remove the pin code settings
    SharedPreferences.Editor editor = new RatingStore(context).getPrefs().edit();
    editor
      .remove(TAG + ".pin_code")
      .remove(TAG + ".pin_code_timestamp")
      .remove(TAG + ".pin_code_timespan")
      .remove(TAG + ".pin_code_prefer_biometry")
      .apply();
    
    new RatingStore(context).getPrefs().edit()
      .putBoolean(AUTH_KEY, allowed)
      .apply();
    
    if (allowed) // .. if biometric is enabled, save timestamp
      saveAuthTimestamp();
  }
  
  public boolean isBiometricEnabled()
  {
    return new RatingStore(context).getPrefs().getBoolean(AUTH_KEY, false);
  }
  
  /**
   * Any failure here, such as a missing service, counts as no keyguard.
   */
  public final boolean hasKeyguard(Context context)
  {
    try {
      KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
      return km.isKeyguardSecure();
    } catch (Exception e)
    {
      return false;
    }
  }

  public final boolean hasLockPattern(Context context)
  {
    final ContentResolver cr = context.getContentResolver();
    try {
      // Settings.Secure.getInt without a default throws when the setting is absent, so an unset
      // value ends in the catch and reads as false.
      return Settings.Secure.getInt(cr, Settings.Secure.LOCK_PATTERN_ENABLED) > 0;
    } catch (Exception e)
    {
      return false;
    }
  }
  
  /**
   * Returns 0 for no or unavailable hardware and 1 for hardware with nothing enrolled. Any other
   * result, success included, gives 2.
   */
  public int getBiometricStatus()
  {
    final BiometricManager biometricManager = BiometricManager.from(context);
    // .. no biometric hardware, or it is not available
    if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE ||
      biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE)
    {
      return 0;
    }
    // .. when biometric is available, but not setup as of now
    else if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
    {
      return 1;
    }
    
    return 2;
  }
  
  public boolean isDeviceSecure()
  {
    // A value of 2 is enough on its own. Otherwise a lock pattern or a secure keyguard makes the
    // device count as secure.
    return (getBiometricStatus() == 2 || hasLockPattern(this.context) || hasKeyguard(this.context));
  }
  
  public long getTimespanMillis()
  {
    final int timespanSetting = getTimespanSetting();
    
    switch (timespanSetting)
    {
      case 1: // 1 min
        return 60 * 1000L;
      case 2: // 5 min
        return 5 * 60 * 1000L;
      case 3:
        return 10 * 60 * 1000L;
      case 4:
        return 30 * 60 * 1000L;
      case 5: // 1 hour
        return 60 * 60 * 1000L;
      // Setting 0, the stored default, and any unknown value give one second, so the next check
      // after that asks again.
      default: // Default
        return 1000L;
    }
  }
  
  public int getTimespanSetting()
  {
    return new RatingStore(this.context).getPrefs().getInt(AUTH_TIMESPAN_KEY, 0);
  }
  
  public void setTimespanSetting(int setting)
  {
    new RatingStore(this.context).getPrefs().edit()
      .putInt(AUTH_TIMESPAN_KEY, setting)
      .apply();
  }
  
  public boolean isAuthenticationRequired()
  {
    if (!isBiometricEnabled())
      return false;
    
    final SharedPreferences prefs =
      new RatingStore(this.context).getPrefs();
    
    final long now = System.currentTimeMillis();
    // With no stored timestamp the default is now, which makes the difference 0, so no prompt is
    // required.
    final long lastAuth = prefs.getLong(BiometricPrefs.AUTH_TIMESTAMP_KEY, now);
    
    long timeDiff = now - lastAuth;
    // The comparison is strict. Example: setting 2 allows 300000 ms, so a last unlock 400000 ms
    // ago requires a prompt, while exactly 300000 ms does not.
    if (timeDiff > getTimespanMillis())
      return true;
    
    return false;
  }
  
  public final void startAuthentication(final BaseActivity host, Intent intent,
                                   final BiometricResultListener listener)
  {
    // .. initialize
    this.listener = listener;
    this.intent = intent;
    this.host = host;
    
    // The main executor makes the callbacks run on the UI thread.
    final Executor executor = ContextCompat.getMainExecutor(host);
    final BiometricPrompt biometricPrompt = new BiometricPrompt(host, executor, this.authCallback);
    // Allowing the device credential lets the user unlock with a PIN, pattern or password instead
    // of a biometric.
    biometricPrompt.authenticate(new BiometricPrompt.PromptInfo
      .Builder()
      .setTitle(host.getString(R.string.biometricFeatureUnlock))
      .setDeviceCredentialAllowed(true)
      .build());
  }
  
  // members
  public final BiometricPrompt.AuthenticationCallback authCallback =
    new BiometricPrompt.AuthenticationCallback() // a callback that handles biometric authentication callbacks
  {
    @Override
    public void onAuthenticationError(
      int errorCode, CharSequence errString)
    {
      super.onAuthenticationError(errorCode, errString);
      
      // canceled is true only for ERROR_USER_CANCELED. Every other error code, such as a timeout,
      // reports false with the system message.
      BiometricPrefs.this.listener.onAuthError(errorCode ==
        BiometricPrompt.ERROR_USER_CANCELED, errString.toString());
    }
  
    @Override
    public void onAuthenticationFailed()
    {
      // A rejected attempt leaves the prompt open for another try, so the listener hears nothing
      // here.
      super.onAuthenticationFailed();
    }
  
    @Override
    public void onAuthenticationSucceeded(
      BiometricPrompt.AuthenticationResult result)
    {
      super.onAuthenticationSucceeded(result);
      
      // The timestamp is saved before the listener runs, so a check made inside onAuthenticated
      // already sees the fresh unlock.
      BiometricPrefs.this.saveAuthTimestamp();
      BiometricPrefs.this.listener.onAuthenticated(true, result.getCryptoObject(),
        BiometricPrefs.this.intent);
    }
  };
  
  // -> prefs
  public void saveAuthTimestamp()
  {
    new RatingStore(this.context).getPrefs().edit()
      .putLong(BiometricPrefs.AUTH_TIMESTAMP_KEY, System.currentTimeMillis())
      .apply();
  }
}

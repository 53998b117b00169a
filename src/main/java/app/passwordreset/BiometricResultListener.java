/*
 * Receives the outcome of a prompt started by BiometricPrefs.
 */
package app.passwordreset;

import android.content.Intent;

import androidx.biometric.BiometricPrompt;

public interface BiometricResultListener
{
  /**
   * canceled is true only when the user dismissed the prompt.
   */
  void onAuthError(boolean canceled, final String message);
  
  void onAuthenticated(boolean fromBiometric, BiometricPrompt.CryptoObject cryptoObject,
    final Intent intent);
}

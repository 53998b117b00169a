package app.passwordreset;

/**
 * Implemented by the sign-in activity: the sign-in screens report a password reset request, a
 * prompt, an action code from the server and the signed-in account to it.
 */
public interface AuthDelegate
{
  void onResetPasswordRequested(final String username);
  
  void onAuthPrompt(final String serverUrl, final String username);
  
  void onAuthActionReceived(final String username, final String actionCode);
  
  void finishWithAccount(final String username, final String tokenMaster, final String token);
}

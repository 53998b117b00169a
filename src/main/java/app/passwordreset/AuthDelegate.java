package app.passwordreset;

/**
 * Logging callbacks, each taking one, two or three string parts.
 */
public interface AuthDelegate
{
  void logMessage(final String message);
  
  void logKeyValue(final String key, final String value);
  
  void logKeyValueTag(final String key, final String value);
  
  void logTriple(final String tag, final String key, final String value);
}

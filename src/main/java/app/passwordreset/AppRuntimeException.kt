package app.passwordreset

/**
 * An exception class for app runtime errors.
 */
class AppRuntimeException
/**
 * Creates a new RuntimeException with the specified detail message.
 *
 * @param message The detail message for this exception.
 */
(message: String) : RuntimeException(message)

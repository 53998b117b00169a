/*
 * Thin wrappers over android.util.Log that tag each entry with the caller class's simple name.
 * Debug and warning helpers write one line and replace a null message with "{}". logInfo,
 * logWarning and logError go through logWithLevel, which wraps the text in a BEGIN/END block
 * headed by a fixed package name. Every path checks isLoggingDisabled first, and because that
 * returns true, each method returns before anything is written.
 */
package app.core;

import android.util.Log;

public abstract class AppLog {
    
    public static void logDebug(Class type, String message) {
        if (isLoggingDisabled()) return;
        message = message == null ? "{}" : message;
        Log.d(type.getSimpleName(), message);
    }

    public static void logDebugWithThrowable(Class type, String message, Throwable throwable) {
        if (isLoggingDisabled()) return;
        message = message == null ? "{}" : message;
        Log.d(type.getSimpleName(), message, throwable);
    }

    public static void logDebugMessage(String message) {
        if (isLoggingDisabled()) return;
        logDebug(AppLog.class, message);
    }

    /**
     * Every method checks this gate, either directly or through logWithLevel.
     */
    public static boolean isLoggingDisabled() {
        return true;
    }

    public static void logWarning(Class type, String context, String message) {
        logWithLevel(type, "WARNING", context, message);
    }

    public static void logError(Class type, String context, String message) {
        // Only logError replaces null, and it uses "NULL" rather than "{}". logInfo and logWarning
        // pass null on, and String.format prints it as "null".
        String nonNullMessage = message == null ? "NULL" : message;
        logWithLevel(type, "ERROR", context, nonNullMessage);
    }

    public static void logWarningWithThrowable(Class type, String message, Throwable throwable) {
        if (isLoggingDisabled()) return;
        message = message == null ? "{}" : message;
        Log.w(type.getSimpleName(), message, throwable);
    }

    public static void logInfo(Class type, String context, String message) {
        logWithLevel(type, "INFO", context, message);
    }

    public static void logDebugSimple(Class type, String message) {
        if (isLoggingDisabled()) return;
        message = message == null ? "{}" : message;
        Log.d(type.getSimpleName(), message);
    }

    /**
     * Callers pass their context string as message and their message as details. The two appear on
     * separate lines between the BEGIN and END markers and are logged at verbose level.
     */
    public static void logWithLevel(Class type, String level, String message, String details) {
        if (isLoggingDisabled()) return;

        String packageName = "com.example.mailapp";
        String logMessage = String.format(
            "BundleID=%s\n<----- BEGIN [%s]\n%s\n%s\nEND [%s] ----->",
            packageName, level, message, details, level
        );
        Log.v(type.getSimpleName(), logMessage);
    }
}

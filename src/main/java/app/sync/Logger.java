/*
 * Logging entry points whose bodies are all empty, so every call, whatever the tag, message or
 * exception, returns at once without any output.
 */
package app.sync;

public class Logger {
    public static void logTagged(String tag, String message) {

    }

    public static void logDebug(String message) {

    }

    public static void logEvent(String eventName, String message) {

    }

    public static void logException(Exception message) {

    }

    public static void logError(String message) {

    }

    public static void logInfo(String tag, String message) {

    }

    public static void logWarning(String tag, String message) {

    }
}

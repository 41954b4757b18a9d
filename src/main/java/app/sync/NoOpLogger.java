/*
 * Logging entry points with empty bodies: every call is accepted and discarded, with no output or
 * side effect.
 */
package app.sync;

import java.util.ArrayList;

public class NoOpLogger {
    public static void logEvent(String event, String type) { }

    public static void logScreen(String screen) {}

    public static void logError(String tag, String error) {}

    public static void logList(ArrayList<String> fileAnalytics) {}

    public static void logMessage(String tag, String file) {}
}

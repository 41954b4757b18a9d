package app.logging;

import android.util.Log;

/**
 * The request/response trace of HttpPostTask and the cloud screens, on the platform log.
 */
public final class Logger {
    private static final String TAG = "Smartio";
    private static final Logger INSTANCE = new Logger();

    private Logger() {
    }

    public static Logger getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}

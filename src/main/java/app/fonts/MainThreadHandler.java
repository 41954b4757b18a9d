package app.fonts;

import android.os.Handler;
import android.os.Looper;

/**
 * Handler of the main looper, where font replies are delivered.
 */
public class MainThreadHandler {

    public static Handler getHandler() {
        return new Handler(Looper.getMainLooper());
    }
}

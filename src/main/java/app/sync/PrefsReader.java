/*
 * Thin readers over SharedPreferences that return the stored value for a key, or the given default
 * when the key is absent.
 */
package app.sync;

import android.content.SharedPreferences;

public class PrefsReader {

    public static String getStringPref(SharedPreferences prefs, String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public static boolean getBooleanPref(SharedPreferences prefs, String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }
}

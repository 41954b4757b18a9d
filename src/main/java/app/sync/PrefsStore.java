/*
 * Wraps the shared preferences held by App behind one lazily created instance. Its put and remove
 * helpers commit each change at once, and its get helpers return values without type checks.
 */
package app.sync;

import android.content.SharedPreferences;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;

public class PrefsStore {
    public static PrefsStore instance;

    public SharedPreferences prefs;

    public PrefsStore() {
        // Any direct construction replaces the shared instance that getInstance returns.
        instance = this;
        prefs = App.getInstance().prefs;
    }

    public static synchronized PrefsStore getInstance() {
        if (instance == null)
            instance = new PrefsStore();
        return instance;
    }

    public final SharedPreferences.Editor edit() {
        return prefs.edit();
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public void remove(String key) {
        // Commits only when the key exists, so removing an absent key writes nothing.
        if (prefs.contains(key)) edit().remove(key).commit();
    }

    public <T> T get(String key) {
        // The cast is unchecked: asking for the wrong type throws ClassCastException where the
        // caller assigns the result, not here.
        return (T) prefs.getAll().get(key);
    }

    public <T> T getOrDefault(String key, T defaultValue) {
        T value = (T) prefs.getAll().get(key);
        // The default is used only when the key is absent.
        return value != null ? value : defaultValue;
    }

    /**
     * A null value matches no branch and commits an empty edit, so it neither stores nor removes
     * anything. An enum is stored as its toString text, and an unsupported type throws before
     * anything is committed.
     */
    public void put(String key, Object value) {
        SharedPreferences.Editor edit = edit();


        if (value instanceof Boolean) {
            edit.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            edit.putInt(key, (Integer) value);
        } else if (value instanceof Float) {
            edit.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            edit.putLong(key, (Long) value);
        } else if (value instanceof String) {
            edit.putString(key, (String) value);
        } else if (value instanceof Double) {
            // stored as the raw bits of the value (read back with Double.longBitsToDouble)
            edit.putLong(key, Double.doubleToRawLongBits((Double) value));
        } else if (value instanceof Enum) {
            edit.putString(key, value.toString());
        } else if (value != null) {
            throw new RuntimeException("Attempting to save non-supported preference");
        }

        edit.commit();
    }
}

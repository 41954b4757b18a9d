/*
 * Stores and clears the cloud login in the app's shared preferences. saveLogin writes the
 * username, id, login time and token in one commit, the getters read them back with fallbacks, and
 * logout removes the login and storage space keys.
 */
package app.sync;

import android.content.SharedPreferences;

import com.zenvira.smartio.App;

public class LoginSession {
    public static String getUsername() {
        return App.getInstance().prefs.getString("CLHusername", "");
    }
    /**
     * Returns the string -1, not null or empty, when no token has been saved, while getUsername
     * falls back to an empty string.
     */
    public static String getToken() {
        return App.getInstance().prefs.getString("CLHuserToken", "-1");
    }
    public static void saveLogin
            (
                    String username,
                    String id,
                    String token
            ) {
        SharedPreferences userPrefs = App.getInstance().prefs;
        SharedPreferences.Editor edit = userPrefs.edit();

        edit.putBoolean("CLHloginBOOL", true); // save the fact user logged in
        edit.putString("CLHusername", username); // save login
        edit.putString("CLHloginId", id); // save login id
        edit.putString("CLHloginMillisStr", System.currentTimeMillis() + ""); // save millis of login
        edit.putString("CLHuserToken", token); // save token
        // commit writes to disk before returning, unlike apply.
        edit.commit();

        App.getInstance().logger.log("Cloud UserName: " + username);
    }

    public static void logout() {
        SharedPreferences cloudPrefs = App.getInstance().prefs;
        SharedPreferences.Editor edit = cloudPrefs.edit();
        // clear the stored login and storage space data
        edit.remove("CLHloginBOOL");
        edit.remove("CLHusername");
        edit.remove("CLHloginMillisStr");
        edit.remove("CLHtotalSpace");
        edit.remove("CLHtotalSpaceBytes");
        edit.remove("CLHconsumedSpace");
        edit.remove("CLHconsumedSpaceBytes");
        edit.remove("CLHuserToken");
        edit.commit();
    }
}

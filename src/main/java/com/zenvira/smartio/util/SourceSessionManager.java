package com.zenvira.smartio.util;

import android.content.SharedPreferences;

import com.zenvira.smartio.App;

import java.util.ArrayList;

import app.transfer2.CategoryList;

/**
 * The sender's session, kept in the app's SharedPreferences: the user the licence server signed in
 * on the sending side, its flags, and the id of the receiver it is sending to.
 */
public class SourceSessionManager {

    private static SharedPreferences prefs() {
        return App.getInstance().prefs;
    }

    public static boolean hasSession() {
        return prefs().getBoolean("SSsessionBOOL", false);
    }

    public static void startSession(String email, String loginId, boolean internetUse, boolean showWarning,
                                    boolean isLimited) {
        prefs().edit()
                .putBoolean("SSsessionBOOL", true)
                .putString("SSusername", email)
                .putString("SSloginID", loginId)
                .putBoolean("SSinternetUseBOOL", internetUse)
                .putBoolean("SSshowWarningBOOL", showWarning)
                .putBoolean("SSisLimitedBOOL", isLimited)
                .commit();
    }

    /** The licence login on the sending side (LoginActivity). */
    public static void saveUser(String user, String loginId, boolean internetUse, boolean showWarning,
                                boolean dontCalculateSpace) {
        prefs().edit()
                .putBoolean("SSsessionBOOL", true)
                .putString("SSusername", user)
                .putString("SSloginID", loginId)
                .putBoolean("SSinternetUseBOOL", internetUse)
                .putBoolean("SSshowWarningBOOL", showWarning)
                .putBoolean("SSdontCalculateSpaceBOOL", dontCalculateSpace)
                .commit();
    }

    public static void clearUser() {
        prefs().edit()
                .remove("SSsessionBOOL")
                .remove("SSusername")
                .remove("SSloginID")
                .remove("SSinternetUseBOOL")
                .remove("SSshowWarningBOOL")
                .remove("SSisLimitedBOOL")
                .remove("SSdontCalculateSpaceBOOL")
                .commit();
    }

    /** The receiver's id, from its receiver-info packet. */
    public static void setReceiverId(String receiverId) {
        prefs().edit().putString("SSreceiverID", receiverId).commit();
    }

    /** "-1" when no session is stored. */
    public static String getLoginId() {
        return prefs().getString("SSloginID", "-1");
    }

    public static String getUsername() {
        return prefs().getString("SSusername", "");
    }

    /** The sender offers every category available on this phone. */
    public static ArrayList<String> getCapabilities() {
        return CategoryList.getAvailableCategories();
    }
}

/*
 * Reads and writes the signed-in user's state in the SharedPreferences returned by
 * AppPrefs.getPrefs(): a login flag, user name, login id and a capabilities list kept as a JSON
 * array string. saveLogin writes all four in one commit and logs them. The getters return fixed
 * defaults when nothing has been saved.
 */
package com.zenvira.smartio.util;

import android.content.SharedPreferences;

import com.zenvira.smartio.App;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import app.transfer2.CategoryList;

public class LoginStore {
    /**
     * Returns "-1" when no id has been saved.
     */
    public static String getLoginId() {
        String loginId = AppPrefs.getPrefs().getString(
                "RecLHloginID", "-1");
        return loginId;
    }

    /**
     * Falls back to CategoryList.getAvailableCategories() when nothing is stored, the text does
     * not parse, or the stored array is empty.
     */
    public static ArrayList<String> getCapabilities() {
        String savedCapabilitiesJSON = AppPrefs.getPrefs().getString(
                "RecLHUserCapabilities", "");
        if (savedCapabilitiesJSON.length() > 0) {
            try {
                JSONArray capArray = new JSONArray(savedCapabilitiesJSON);
                if (capArray.length() > 0) {
                    ArrayList<String> capabilities = new ArrayList<>(capArray.length());
                    for (int i = 0; i < capArray.length(); i++) {
                        // Each element is cast to String; saveLogin writes the list through
                        // listToJson, which puts the category strings in as-is.
                        capabilities.add((String) capArray.get(i));
                    }
                    if (capabilities.size() > 0) {
                        return capabilities;
                    }
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return CategoryList.getAvailableCategories();
    }

    public static String getUsername() {
        String loginUserName = AppPrefs.getPrefs().getString(
                "RecLHusername", "");
        return loginUserName;
    }

    /**
     * True only after saveLogin has set the flag; the default is false.
     */
    public static boolean isLoggedIn() {
        SharedPreferences prefs = AppPrefs.getPrefs();
        boolean isLoggedIn;
        String KRCvLHloginBool = "RecLHloginBOOL";
        isLoggedIn = prefs.getBoolean(KRCvLHloginBool, false);
        return isLoggedIn;
    }

    public static void saveLogin(String loginUserName, String loginID) {
        // Capabilities saved at login are the categories available at that moment, not a list
        // passed in by the caller.
        ArrayList<String> clusterNames = CategoryList.getAvailableCategories();
        SharedPreferences prefs = AppPrefs.getPrefs();
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("RecLHloginBOOL", true);
        prefsEditor.putString("RecLHusername", loginUserName);
        prefsEditor.putString("RecLHloginID", loginID);
        String capabilities = JsonHelper.listToJson(clusterNames);
        prefsEditor.putString("RecLHUserCapabilities", capabilities);
        prefsEditor.commit();
        // Logging happens after commit(), so the logged values are already saved.
        App.getInstance().logger.write("UserName: " + loginUserName).write("LoginID: " + loginID).write(
                "Capabilities Supported: " + clusterNames.toString());
    }
}

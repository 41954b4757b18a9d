package com.zenvira.smartio.util;

import android.content.SharedPreferences;

import com.zenvira.smartio.App;

/** The app's preferences file, where the licence and purchase stores keep their state. */
public class AppPrefs {
    public static SharedPreferences getPrefs() {
        return App.getInstance().prefs;
    }
}

/*
 * Reads two backup settings through PrefsReader from the preferences that PreferencesFragment
 * exposes, each with a fixed fallback value.
 */
package app.sync;

import app.ui2.PreferencesFragment;

public class BackupPreferences {
    public static boolean isBackupWhenCharging() {
        return PrefsReader.getBooleanPref(PreferencesFragment.getPreferences(), "backup_when_charging", false);
    }

    public static String getDataSettings() {
        return PrefsReader.getStringPref(PreferencesFragment.getPreferences(),"data_settings", "Option1");
    }
}

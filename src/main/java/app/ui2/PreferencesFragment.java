/*
 * Builds the cloud settings screen, loading each control from saved state and writing every change
 * straight back. The network choice and the charging checkbox are stored in the preferences
 * returned by getPreferences. The automatic-backup checkbox instead reads and changes
 * ScheduleBackupReceiver's schedule, and the account row opens CloudAccountUpdate.
 */
package app.ui2;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.my.hi.data.transfer.client.R;
import com.zenvira.smartio.App;
import com.zenvira.smartio.activities.CloudAccountUpdate;
import com.zenvira.smartio.backuprestore.ScheduleBackupReceiver;

import app.transfer.SmartioConfig;

/**
 * Fragment class to provide access to {@link SharedPreferences}.
 * Its screen (cloud settings) sets the network a backup may use (data_settings: "Option1" Wi-Fi
 * only, "Option2" any), backup_when_charging, the daily automatic backup, and opens the account.
 */

public class PreferencesFragment extends Fragment {

    /**
     * @return the app's {@link SharedPreferences}.
     */
    public static SharedPreferences getPreferences() {
        // Every caller gets the same private preferences file named by SmartioConfig.settingsPackageName.
        return App.getInstance().getSharedPreferences(SmartioConfig.settingsPackageName,
                Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cloud_settings, container, false);
        final SharedPreferences prefs = getPreferences();

        RadioGroup dataSettings = (RadioGroup) view.findViewById(R.id.data_settings);
        // Any stored value other than "Option2", including none at all, checks option 1.
        dataSettings.check("Option2".equals(prefs.getString("data_settings", "Option1")) ? R.id.data_settings_option2 : R.id.data_settings_option1);
        // The listener is attached after check() so that restoring the saved choice does not
        // trigger a write back to preferences.
        dataSettings.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than option 2 is saved as "Option1"; apply() writes to disk
                // asynchronously.
                prefs.edit().putString("data_settings", checkedId == R.id.data_settings_option2 ? "Option2" : "Option1").apply();
            }
        });

        CheckBox whenCharging = (CheckBox) view.findViewById(R.id.backup_when_charging);
        // Defaults to unchecked when nothing has been saved.
        whenCharging.setChecked(prefs.getBoolean("backup_when_charging", false));
        whenCharging.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                prefs.edit().putBoolean("backup_when_charging", checked).apply();
            }
        });

        CheckBox autoBackup = (CheckBox) view.findViewById(R.id.auto_backup);
        // Initial state comes from ScheduleBackupReceiver.isAutoBackupEnabled, not from these
        // preferences.
        autoBackup.setChecked(ScheduleBackupReceiver.isAutoBackupEnabled());
        autoBackup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Daily, starting one day from now.
                if (checked) {
                    // AlarmManager.INTERVAL_DAY is 86,400,000 ms, so checking the box at time t
                    // requests the first run at t + 86,400,000.
                    ScheduleBackupReceiver.scheduleBackup(System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
                } else {
                    ScheduleBackupReceiver.cancelScheduledBackup();
                }
            }
        });

        view.findViewById(R.id.account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment's host activity is used as the context for the intent.
                startActivity(new Intent(getActivity(), CloudAccountUpdate.class));
            }
        });
        return view;
    }
}

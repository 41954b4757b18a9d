/*
 * Hosts a PreferencesFragment as the cloud settings screen, with a title and a back button. The
 * activity closes itself when a "stop_operation" local broadcast arrives. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.zenvira.smartio.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.my.hi.data.transfer.client.R;

import app.ui2.PreferencesFragment;

public class CloudSettingsActivity
        extends BaseActivity {

    /**
     * Closes the settings screen on the "stop_operation" broadcast, the same action the restore
     * screen listens for.
     */
    public BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            finish();
        }
    };

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_settings);
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver,
                new IntentFilter("stop_operation"));

        setTitleText("Cloud Settings");
        showBackButton();

        // Placed in android.R.id.content, the window's content root, replacing whatever fragment
        // is in that container.
        PreferencesFragment settingsFragment = new PreferencesFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content,
                        settingsFragment).commit();
    }

    @Override
    public void onDestroy ()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        super.onDestroy();
    }

    public void onClick (View view)
    {

    }

    @Override
    public String getSourceName () {
        return "CloudSettingsActivity";
    }
}

/*
 * Dashboard screen that routes the user to the backup or restore flow after a set of guards.
 * Backup is refused while App.isReady is set, and when opened from a scheduled-backup notification
 * with the charge-only preference it also needs charging or a high battery; startBackup then picks
 * the protect-device, upgrade, reactivate or backup screen from the device store. Restore is
 * refused while App.isLoading is set, applies the same data-usage network checks as the backup
 * screen, and startRestore opens either the device picker or the restore screen. A
 * "stop_operation" local broadcast closes the screen.
 */
package com.zenvira.smartio.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvira.smartio.App;
import com.zenvira.smartio.backuprestore.ScheduleBackupReceiver;
import com.zenvira.smartio.models.ConnectedNetInfo;
import com.my.hi.data.transfer.client.R;

import app.transfer.ServerUrls;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.sync.BackupPreferences;
import app.sync.BatteryStatus;
import app.sync.DeviceInfo;
import app.sync.Dialogs;
import app.sync.UserDeviceStore;

public class CloudBackupRestoreActivity extends BaseActivity {
    
    /**
     * Read once in onCreate from the "from_notification" extra, defaulting to false; only the
     * battery check in onBackupClicked depends on it.
     */
    public boolean fromNotification;
    /**
     * While this dialog is showing, onKeyDown swallows the back key.
     */
    public ProgressDialog progressDialog3;
    
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    public BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            CloudBackupRestoreActivity.this.finish();
        }
    };
    
    public void onBackupClicked(View view) {
        
        // isReady set means a restore is under way, so backup is blocked with a message.
        if (App.getInstance().isReady) {
            Dialogs.showMessage(this, "", getString(R.string.restore_in_progress));
            
        } else {
            
            if (fromNotification) {
                App.getInstance().logger.log("fromSchedulenotification.");
                // The battery gate applies only to notification launches with the charge-only
                // preference, so a manual tap skips it; failing it shows a dialog and returns
                // without starting.
                if (BackupPreferences.isBackupWhenCharging()) {
                    if(!BatteryStatus.isChargingOrBatteryHigh(this)){
                        App.getInstance().logger.log("fromSchedulenotification but phone isn't charged.");
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        
                        builder.setTitle("");
                        builder.setMessage(getString(R.string.cloud_auto_backup_low_battery));
                        
                        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        
                        builder.create().show();
                        return;
                    }
                }
            }
            
            startBackup(view);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_backup_restore);
        
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("stop_operation"));
        
        final Handler handler = new Handler();
        
        setTitleText(getString(R.string.cloud_dashboard_title));
        
        hideSettingsButton();
        showBackButton();
        
        Button backupButton2 = (Button) findViewById(R.id.btnRestore);
        
        fromNotification = getIntent().getBooleanExtra("from_notification", false);
        
        if (fromNotification) {
            // Opening from the notification removes that notification.
            ScheduleBackupReceiver.cancelPrimaryNotification(this);
        }
        
        if (UserDeviceStore.isDevicesSyncRequired()) {
            syncCloudSubscriptions();
        }
        
        // When ServerUrls.isEnabled is true, a label reading "Sandbox build" followed by the
        // server host is made visible.
        if (ServerUrls.isEnabled()) {
            findViewById(R.id.sandbox_build).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.sandbox_build)).setText("Sandbox build\n" + ServerUrls.getHost());
        }
    }
    
    @Override
    public void onDestroy() {
        
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        // Back is consumed only while progressDialog3 exists and is showing; in every other case
        // the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (progressDialog3 == null || !progressDialog3.isShowing()) {
            } else {
                return true;
            }
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    public void onRestoreClicked(final View view) {
        
        // A running backup, flagged by App.isLoading, blocks restore.
        if (App.getInstance().isLoading) {
            Dialogs.showMessage(this, "", getString(R.string.backup_in_progress));
            
        } else {
            
            String dataSettings = BackupPreferences.getDataSettings();
            
            ConnectedNetInfo info = DeviceInfo.getConnectedNetInfo(this);
            
            // Same rules as CloudBackupActivity.onStartBackupClick: "Option2" needs a connection
            // and confirms cellular, "Option1" needs Wi-Fi, and any other value skips the check.
            if (dataSettings.equals("Option2")) {
                if (!info.isConnected) {
                    Dialogs.showMessage(this, "", getString(R.string.internet_not_available));
                    return;
                }
                else if (info.isConnectedCellular) {
                    
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    
                    alertDialog.setTitle(getString(R.string.cloud_cellular_connection_alert_title));
                    alertDialog.setMessage(getString(R.string.cloud_cellular_connection_alert_message));
                    
                    alertDialog.setPositiveButton(getString(R.string.cloud_cellular_connection_alert_btn), new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startRestore(view);
                        }
                    });
                    alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            
                        }
                    });
                    
                    alertDialog.create().show();
                    
                    return;
                }
            } else if (dataSettings.equals("Option1")) {
                
                if (!info.isConnectedWifi) {
                    Dialogs.showMessage(this, "", getString(R.string.wifi_not_connected));
                    return;
                }
            }
            
            startRestore(view);
        }
    }
    
    @Override
    public void onResume() {
        
        super.onResume();
    }
    
    @Override
    public void onSettingsClicked(View view) {
        startActivity(new Intent(this, CloudSettingsActivity.class));
    }
    
    public void startBackup(View view) {
        
        // The button stays disabled while the route is chosen and is re-enabled after each
        // startActivity.
        view.setEnabled(false);
        
        // An unprotected device goes to the protect screen and this dashboard finishes, removing
        // it from the back stack.
        if (!UserDeviceStore.isDeviceProtected()) {
            
            startActivity(new Intent(getApplicationContext(), CloudProtectDeviceActivity.class));
            
            view.setEnabled(true);
            
            finish();
            
        } else {
            
            // The checks run in this order and the first match wins: expired storage, then
            // isDeviceInactive, then the backup screen.
            if (UserDeviceStore.isStorageExpired()) {
                startActivity(new Intent(CloudBackupRestoreActivity.this, CloudSubscriptionUpgarde.class));
                view.setEnabled(true);
                
            } else if (UserDeviceStore.isDeviceInactive()) {
                startActivity(new Intent(CloudBackupRestoreActivity.this, CloudSubscriptionReactivate.class));
                view.setEnabled(true);
                
            } else {
                startActivity(new Intent(CloudBackupRestoreActivity.this, CloudBackupActivity.class));
                view.setEnabled(true);
            }
        }
    }
    
    public void startRestore(final View view) {
        
        view.setEnabled(false);
        
        // Without a device chosen for restore the device picker opens; otherwise the restore
        // screen opens directly.
        if (!UserDeviceStore.isSelectedForRestore()) {
            
            startActivity(new Intent(getApplicationContext(), CloudDeviceActivity.class));
            
            view.setEnabled(true);
            
        } else {
            
            startActivity(new Intent(CloudBackupRestoreActivity.this, CloudRestoreActivity.class));
            view.setEnabled(true);
        }
    }
    
    @Override
    public String getSourceName() {
        return "CloudBackupRestoreActivity";
    }
}

/*
 * Dashboard that routes the user to transfer, cloud backup and feedback screens and drives the
 * runtime permission flow. On creation it fires a setup request unless the App singleton's
 * pendingCount is already 1, which requestSetup sets. On Android 6 and later it first sends the
 * user to the system write settings screen if needed. That result returns to onActivityResult with
 * code 123, which then asks for the missing runtime permissions with code 12.
 * onRequestPermissionsResult re-asks for denied permissions that may still be requested, then
 * clears the pending flag and loads contacts if that permission is held.
 */
package com.zenvira.smartio.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.zenvira.smartio.greenrobot.GRApplication;
import com.my.hi.data.transfer.client.R;

import java.util.ArrayList;
import java.util.Arrays;

import app.sync.HttpPostTask;
import app.sync.PermissionUtils;
import app.transfer.SmartioConfig;

public class HomeActivity extends BaseActivity implements HttpPostTask.TaskListener {

    public HttpPostTask requestTask;
    public CheckBox legacyModeCheckBox;

    @Override
    public String getSourceName() {
        return "HomeActivity";
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);
        setTitleText(getString(R.string.dashboard));

        View v = findViewById(R.id.sandbox_build);
        // The sandbox marker is hidden but keeps its layout space, since INVISIBLE preserves its
        // size.
        v.setVisibility(View.INVISIBLE);

        this.legacyModeCheckBox = (CheckBox) findViewById(R.id.legacyModeCheckBox);

        if (App.getInstance().pendingCount != 1) {
            requestSetup();
        }

        ImageButton btnTransferData = (ImageButton) findViewById(R.id.btnTransferData);
        ImageButton btnInsuranceReg = (ImageButton) findViewById(R.id.btnInsurance);
        ImageButton btnFeedback = (ImageButton) findViewById(R.id.btnFeedback);
        ImageButton btnBackupRestore = (ImageButton) findViewById(R.id.btnBackupRestore);

        // Below Android 6 nothing is requested here. Otherwise runtime permissions wait until
        // write settings access is granted, which onActivityResult checks.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                requestWriteSettings();
            } else {
                requestPermissions();
            }
        }


    }

    public void onTransferDataClicked(View view) {

        // isPaused is cleared here and set by onInsuranceRegClicked. Both handlers can open
        // TypeSelectionActivity, and this flag is what differs between the two paths.
        App.getInstance().isPaused = false;
        boolean isLegacyMode = legacyModeCheckBox.isChecked();
        // isLoadingContactsFlag mirrors the legacy checkbox for the whole transfer that follows.
        App.getInstance().isLoadingContactsFlag = isLegacyMode;
        App.getInstance().logger.write("legacy mode = " + isLegacyMode);

        // Any installed pending record sends the user to AskPendingCTActivity first, whatever the
        // legacy setting. Otherwise legacy mode goes to network selection and the default path
        // goes to type selection.
        if (GRApplication.getInstalledCount(App.getInstance().daoSession) > 0) {
            Intent intent = new Intent(App.getContext(), AskPendingCTActivity.class);
            startActivity(intent);
        } else {

            if (!isLegacyMode) {

                Intent intent = new Intent(App.getContext(), TypeSelectionActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(App.getContext(), NetworkSelectionActivity.class);
                startActivity(intent);
            }

        }
    }

    public void onInsuranceRegClicked(View view) {
        App.getInstance().isPaused = true;
        Intent intent = new Intent(App.getContext(), TypeSelectionActivity.class);
        startActivity(intent);
    }

    public void onGiveFeedbackClicked(View view) {
        Intent feedbackIntent;
        feedbackIntent = new Intent(App.getContext(), FeedbackActivity.class);
        // This extra becomes the Source line of the feedback text.
        feedbackIntent.putExtra("source", "HomeActivity");
        startActivity(feedbackIntent);
    }

    public void onBackupRestoreClicked(View view) {
        // Logged in (a stored token) opens the cloud dashboard, else the log in / sign up choice.
        if (!app.transfer.ServerUrls.isEnabled()) {
            Toast.makeText(this, "Cloud flag disabled", Toast.LENGTH_LONG).show();
        } else if (!app.sync.LoginSession.getToken().equals("-1")) {
            startActivity(new Intent(this, CloudBackupRestoreActivity.class));
        } else {
            startActivity(new Intent(this, CloudLoginSignupActivity.class));
        }
    }

    /**
     * The setup request's reply is not read; completion only releases the task.
     */
    public void onTaskComplete(HttpPostTask task) {
        if (requestTask != null) {
            requestTask.listener = null;
            requestTask = null;
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void requestWriteSettings() {
        if (!Settings.System.canWrite(this)) {
            // The package URI opens the settings page for this app itself, and the result arrives
            // in onActivityResult under code 123.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 123);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 123) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // If access is still refused after the settings screen, the dashboard closes; if
                // it is granted, the flow moves on to runtime permissions.
                if (!Settings.System.canWrite(this)) {
                    App.showToastText("unable to perform");
                    finish();
                } else {
                    requestPermissions();
                }
            }
        }
    }

    public final void requestSetup() {
        if (requestTask != null) {
            requestTask.listener = null;
            requestTask = null;
        }
        requestTask = new HttpPostTask(SmartioConfig.permissionAdsUrl);
        requestTask.listener = this;
        requestTask.execute();
        // Set right after starting the request, so onCreate skips the request on later creations
        // while the counter stays 1.
        App.getInstance().pendingCount = 1;
    }

    public final void requestPermissions() {
        ArrayList<String> permission = new ArrayList<>();
        permission.addAll(Arrays.asList(AppUtils.getRequiredPermissions()));
        // Only permissions not yet granted are asked for. When none are left, no dialog appears
        // and onRequestPermissionsResult is not called.
        ArrayList<String> filtered = PermissionUtils.filterDenied(this, permission);

        if (filtered.size() > 0) {
            ActivityCompat.requestPermissions(this, filtered.toArray(new String[filtered.size()]), 12);
        }
    }

    public boolean isStoragePermissionGranted() {
        // Before API 23, permissions are granted at install. On newer devices a missing permission
        // triggers a request with code 1, and false is returned at once without waiting for the
        // answer.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v("permission", "Permission is granted");
                return true;
            } else {
                Log.v("permission", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else {
            Log.v("permission", "Permission is granted");
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        ArrayList<String> permissionList = new ArrayList<>();
        switch (requestCode) {
            case 12: {
                if (grantResults.length > 0) {
                    // Both array bounds are checked, so a grant array shorter than the permission
                    // array cannot cause an index error.
                    for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            permissionList.add(permissions[i]);
                        }
                    }
                }
                if (permissionList.size() > 0) {
                    // Keep only the denied permissions that may still be asked for again
                    for (int i = 0; i < permissionList.size(); i++) {
                        boolean shouldRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, permissionList.get(i));
                        if (!shouldRequest) {
                            // Stepping i back after a removal makes the loop check the element
                            // that shifted into this slot. For example, with A and B both
                            // permanently denied, A is removed at 0, i returns to 0, and B is
                            // checked next.
                            permissionList.remove(i);
                            i--;
                        }
                    }
                    if (permissionList.size() > 0) {
                        // Re-asking uses the same code 12, so the answer comes back through this
                        // method again.
                        ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 12);
                    } else {
                        Toast.makeText(getApplicationContext(), "not able to perform tasks", Toast.LENGTH_SHORT).show();
                    }
                }
                // These steps run after every code 12 result, including one that has just
                // re-asked. So the pending flag is cleared and contacts load as soon as that
                // permission is held.
                App.getInstance().settingsManager.setPermissionsPending(false);
                if (PermissionUtils.isPermissionGranted(this, Manifest.permission.READ_CONTACTS)) {
                    App.getInstance().loadContacts();
                }
                logPermissionState();
            }
        }

    }

    public final void logPermissionState() {
        Log.v("permission", "write = " + PermissionUtils.isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE));
        Log.v("permission", "read = " + PermissionUtils.isPermissionGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE));
        Log.v("permission", "isStoragePermissionGranted = " + PermissionUtils.isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }
}

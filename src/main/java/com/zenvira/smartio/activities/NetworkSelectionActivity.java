/*
 * Lets the user choose between local Wi-Fi and internet transfer, storing the choice in App's
 * isConnected before moving on. Each resume first redirects to the host or source dashboard when a
 * transfer is active. Otherwise, unless isPaused is set, it resets transfer state and offers the
 * pending-apps screen when applications remain not marked installed. proceedToNetwork then picks
 * the next screen from isPaused and host mode.
 */
package com.zenvira.smartio.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zenvira.smartio.App;
import com.zenvira.smartio.greenrobot.GRApplicationDao;
import com.my.hi.data.transfer.client.R;

public class NetworkSelectionActivity extends BaseActivity implements View.OnClickListener {
    public Button btnWifi;
    public Button btnInternet;
    public NetworkSelectionActivity self = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_networkselection);
        setTitleText(getString(R.string.choose_network));
        showBackButton();
        hideSettingsButton();

        btnWifi = (Button)findViewById(R.id.btnWifi);
        btnInternet = (Button)findViewById(R.id.btnInternet);
        btnWifi.setOnClickListener(this);
        btnInternet.setOnClickListener(this);
        RelativeLayout footer = (RelativeLayout)findViewById(R.id.rl_footer);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to this screen, so an active transfer always sends the user back to
        // its dashboard instead of this choice.
        if (App.getInstance().hasActiveTransfer()) {
            if (App.getInstance().isHostMode) {
                Intent intent = new Intent(NetworkSelectionActivity.this, TRDashboardActivity.class);
                finish();
                startActivity(intent);
            } else {
                Intent intent = new Intent(NetworkSelectionActivity.this, SRDashboardActivity.class);
                finish();
                startActivity(intent);
            }
        } else {
            if (!App.getInstance().isPaused) {
                App.getInstance().resetTransfer();
                if (hasInstalledApps()) {
                    showPendingAppsDialog();
                }
            }
        }
    }

    public final void showPendingAppsDialog() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.pending_apps))
                .setPositiveButton(R.string.view, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(self, InstallApplicationsActivity.class));
                    }
                })
                .setNegativeButton(R.string.remind_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        
                    }
                })
                .show();
    }

    /**
     * Counts stored applications whose Installed property is not TRUE; any count above zero gives
     * true.
     */
    public final boolean hasInstalledApps() {
        return App.getInstance().daoSession
                .getGRApplicationDao()
                .queryBuilder()
                .where(GRApplicationDao.Properties.Installed.notEq(Boolean.TRUE))
                .count() > 0L;
    }

    @Override
    public String getSourceName() {
        return NetworkSelectionActivity.class.getSimpleName();
    }

    public void proceedToNetwork() {
        // With isPaused set, it goes straight to the transfer screen for the current mode,
        // resetting app state first only when no transfer is active. Otherwise it opens
        // TypeSelectionActivity.
        if (App.getInstance().isPaused) {
            if (!App.getInstance().hasActiveTransfer()) {
                App.getInstance().resetAppState();
            }
            if (App.getInstance().isHostMode) {
                startActivity(new Intent(NetworkSelectionActivity.this, TargetActivity.class));
            } else {
                startActivity(new Intent(NetworkSelectionActivity.this, SourceActivity.class));
            }
        } else {
            startActivity(new Intent(App.getContext(), TypeSelectionActivity.class));
        }
    }

    @Override
    public void onClick(View v) {
        // The clicked view is matched by identity against the two buttons; the chosen network is
        // stored before navigating.
        if (v == btnWifi) {
            App.getInstance().isConnected = false;
            proceedToNetwork();
        } else if (v == btnInternet) {
            App.getInstance().isConnected = true;
            proceedToNetwork();
        }
    }
}

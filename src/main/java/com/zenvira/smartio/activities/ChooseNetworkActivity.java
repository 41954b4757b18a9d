package com.zenvira.smartio.activities;

import android.Manifest.permission;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.my.hi.data.transfer.client.R;
import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.zenvira.smartio.models.TransferProtocol;

import app.sync.DeviceInfo;
import app.sync.PermissionUtils;
import app.ui.MessageDialog;

/**
 * The receiver's choice, without internet: this phone's hotspot, or the Wi-Fi network it is on.
 * Opened by TypeSelectionActivity.onServerClicked in local mode; hands back to that screen's
 * startHotspot / startTransferFlow, which end in TargetActivity behind the purchase gate.
 */
public class ChooseNetworkActivity extends BaseActivity {

    public static final int REQUEST_LOCATION = 1122;

    public MessageDialog dialog;
    public Button hotspotButton;
    public Button existingNetworkButton;
    public boolean useHotspot;

    @Override
    public String getSourceName() {
        return "ChooseNetwork";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_network);
        setTitleResource(R.string.choose_network);
        hotspotButton = findViewById(R.id.btnHotspot);
        existingNetworkButton = findViewById(R.id.btnExistingNetwork);
        hotspotButton.setOnClickListener(v -> onNetworkChosen(true));
        existingNetworkButton.setOnClickListener(v -> onNetworkChosen(false));
    }

    @Override
    public void onResume() {
        super.onResume();
        String ssid = AppUtils.getWifiSsid(getApplicationContext());
        existingNetworkButton.setText(getString(R.string.use_local_wifi) + (ssid == null ? "" : " " + ssid.replace("\"", "")));
    }

    public void onNetworkChosen(boolean hotspot) {
        useHotspot = hotspot;
        App.getInstance().isLoadingContactsFlag = !hotspot;
        App.getInstance().transferProtocol = hotspot ? TransferProtocol.WIFI_HOTSPOT : TransferProtocol.LOCAL_WIFI;

        // the hotspot and the network name both need location from Android 8
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!PermissionUtils.isPermissionGranted(this, permission.ACCESS_FINE_LOCATION)) {
                PermissionUtils.requestPermissions(this, PermissionUtils.locationPermissions(), REQUEST_LOCATION);
                return;
            }
            if (!AppUtils.isLocationEnabled(this)) {
                showMessage(R.string.turn_on_your_location_services_to_proceed_further, v -> {
                    AppUtils.dismissDialog(dialog);
                    AppUtils.openLocationSettings(this);
                });
                return;
            }
        }

        if (!hotspot && !DeviceInfo.getConnectedNetInfo(getApplicationContext()).isConnectedWifi) {
            showMessage(R.string.wifi_not_connected, null);
            return;
        }
        // the type selection screen turns the hotspot on (when chosen) and opens the pairing screen
        TypeSelectionActivity typeSelection = App.getInstance().typeSelectionScreen;
        finish();
        if (hotspot) {
            typeSelection.startHotspot();
        } else {
            typeSelection.startTransferFlow();
        }
    }

    private void showMessage(int messageId, View.OnClickListener onOk) {
        dialog = AppUtils.replaceDialog(this, dialog);
        dialog.setDescription(messageId);
        dialog.setPositiveButton(R.string.ok, onOk);
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION && grantResults.length > 0
                && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            onNetworkChosen(useHotspot);
        } else if (requestCode == REQUEST_LOCATION) {
            showMessage(R.string.permission_message_of_location, null);
        }
    }
}

/*
 * Runs the sender's side of pairing: the user types a six-box activation code, which is posted to
 * an activation URL, and a successful reply carries a JSON payload that handleQrCode parses to
 * pick a transfer protocol, join the receiver's network or hotspot, and ask SenderSession to
 * connect. When App's isConnected flag is set, a discovery list replaces the code entry;
 * DiscoveryAgent callbacks and server responses fill HostListAdapter, and tapping a row starts a
 * queue session or a direct client. Permission, write-settings and location checks record where
 * they stopped in setupState and keep the payload in qrCodeValue. onResume, onActivityResult and
 * onRequestPermissionsResult then use these to re-run handleQrCode after the user comes back from
 * settings. SenderSession callbacks end the flow: reportMessage opens the dashboard, while
 * reportFlags and logError reset the inputs.
 */
package com.zenvira.smartio.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.zenvira.smartio.models.TransferProtocol;
import com.zenvira.smartio.util.HotspotUtils;
import com.zenvira.smartio.util.LocationSetupState;
import com.zenvira.smartio.util.broadcastReceiver.WiFiStatusReceiver;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.my.hi.data.transfer.client.R;

import ads.AdDelegate;
import ads.AdSession;
import ads.AdType;
import app.analytics.Analytics;
import listener.BannerListener;
import app.transfer.SmartioConfig;
import databinding.ActivityBinding;
import app.events.AnalyticsEvents;
import app.sync.AppModeHelper;
import app.sync.AsyncTaskUtils;
import app.sync.BannerAds;
import app.sync.DeviceInfo;
import app.sync.Dialogs;
import app.sync.HttpPostTask;
import app.sync.IntentFactory;
import app.sync.LogFileWriter;
import app.sync.NetworkChangeReceiver;
import app.sync.NoOpLogger;
import app.sync.PermissionUtils;
import app.sync.PrefsStore;
import app.sync.ViewBackgrounds;
import app.transfer2.AccountName;
import app.transfer2.DiscoveryAgent;
import app.transfer2.DiscoveryListener;
import app.transfer2.SenderSession;
import app.transfer2.StatusListener;
import app.ui.MessageDialog;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import wifiscan.WifiConnectError;
import wifiscan.WifiConnectionListener;
import wifiscan.WifiJoiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as listener for its own activation HTTP task, the Wi-Fi joiner, discovery, banner ads and
 * SenderSession. Every connect path sets this activity as SenderSession's listener just before
 * connecting, so the session callbacks further down arrive only while it stays registered.
 */
public class SourceActivity extends BaseActivity implements StatusListener, HttpPostTask.TaskListener, WifiConnectionListener,
        DiscoveryListener, BannerListener, AdDelegate {

    /**
     * View binding inflated in onCreate; the six code boxes, layout toggles and status label are
     * all reached through it, so nothing that touches views may run before onCreate.
     */
    public ActivityBinding binding;
    /**
     * True from the moment showTutorial starts the sequence until it finishes or is cancelled;
     * both back-key handlers check it so that Back cancels the tutorial instead of leaving the
     * screen.
     */
    public boolean isTutorialShowing;
    /**
     * Set to this in init; inner listeners and closeScreen use it as the activity reference, so it
     * is null only before init has run.
     */
    public SourceActivity sourceActivity;
    /**
     * The single message dialog in use; every show path swaps it through AppUtils.replaceDialog
     * before configuring it, so only the newest dialog is held here and button handlers dismiss
     * that one.
     */
    public MessageDialog messageDialog;
    public AdSession adSession;
    public TapTargetSequence sequence;
    public WiFiStatusReceiver wifiStatusReceiver;
    /**
     * The activation request in flight, if any; onContinueClicked cancels the previous one before
     * creating a new one, and cancelActivation clears the reference.
     */
    public HttpPostTask activationTask;
    public DiscoveryAgent discoveryAgent;
    public RelativeLayout noNetworkLayout;
    public RelativeLayout hasNetworkLayout;
    public ListView peerListView;
    public EditText searchInput;
    public HostListAdapter hostListAdapter;
    public NetworkChangeReceiver networkReceiver;
    public TextView sourceLabel;

    /**
     * Receiver address and name taken from the last payload; connectWithMode and connectToReceiver
     * read them later, after a dialog choice or a Wi-Fi join has finished.
     */
    public String receiverIp;
    public String receiverName;
    public Handler handler;
    public DecoratedBarcodeView barcodeView;
    /**
     * Reset to false in init and set when a scan result arrives; onResume resets setupState while
     * the scanner view exists and no result has been received.
     */
    public boolean barcodeResultReceived;
    /**
     * Stage at which setup stopped to wait for the user: write settings, location permission or
     * location services, or ST_COMPLETE once a payload is being handled. onResume reads it to
     * decide whether to re-run handleQrCode or just reset.
     */
    public LocationSetupState setupState;
    /**
     * Payload waiting to be processed across a settings or permission round-trip; handleQrCode
     * sets it to null as soon as it starts, so the resume branches only fire for a payload that
     * has not yet been handled.
     */
    public String qrCodeValue;
    /**
     * SSID last handed to WifiJoiner; read only to build the failure text in
     * onFailure(WifiConnectError).
     */
    public String joinSsid;
    public LogFileWriter logWriter;
    /**
     * Set when a connect is issued after a hotspot join and cleared at the start of handleQrCode;
     * reportFlags undoes the process network binding only while it is true.
     */
    public boolean awaitingConnection;
    public String logTag = "ConnectionIssue";
    /**
     * Hotspot attempts made so far; connectToHotspot increments it on every call and the hotspot
     * listener stops retrying once it has reached 5.
     */
    public int retryCount;
    /**
     * True only after the user pressed Continue on the uncertain-SSID dialog; reportFlags then
     * shows the ensure-network text instead of the generic unreachable-host text.
     */
    public boolean ssidConfirmed;
    /**
     * Set by reportFlags and cleared by the rejection dialog's OK; while set, logError leaves the
     * inputs alone so the rejection dialog stays the visible outcome.
     */
    public boolean connectionRejected;
    /**
     * Progress dialog owned by this screen, separate from BaseActivity's progress; showWaitDialog
     * and the list-row handler create it, and dismissWaitDialog dismisses it and sets it to null.
     */
    public ProgressDialog waitDialog;
    /**
     * True between reportMessage accepting a connection and reportFlags or logError; logError only
     * shows its disconnect toast when it was true.
     */
    public boolean connectionAccepted;

    public SourceActivity() {
        // The scan callback is created here but never attached to the scanner.
        new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                // Pausing first stops further decoding while this result is handled; a null result
                // resumes the scanner and leaves everything else unchanged.
                barcodeView.pause();
                if (result == null) {
                    Log.v("barcodeScannerView", "barcodeScannerView resume");
                    barcodeView.resume();
                    return;
                }
                barcodeResultReceived = true;
                qrCodeValue = result.getText().toString();
                // checkWriteSettings returns true when it had to show its prompt, so the payload
                // is handled only when writing settings is allowed and both location checks pass.
                // The && chain stops at the first failing check, which shows its own dialog and
                // records setupState, while qrCodeValue keeps the payload for the resume paths.
                if (!checkWriteSettings() && checkLocationPermissionOreo(true) && checkLocationEnabledOreo(true)) {
                    handleQrCode(qrCodeValue);
                }
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        };
    }

    /**
     * Inflates and sets the binding before init, because init looks views up by id and reads the
     * binding; afterwards it prepares the tutorial, logs the view event, clears any leftover
     * network binding and loads the banner.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the keyboard hidden when the screen opens and resizes the window when it does
        // appear, so the code boxes and buttons stay on screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        binding = ActivityBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        init();
        if (!App.getInstance().isLoadingContactsFlag) {
            retryCount = 0;
        }
        startTutorial();
        Analytics.INSTANCE.logEvent(AnalyticsEvents.sndr_actvn_view, null);
        // Clears any process-wide network binding left over from an earlier hotspot attempt, so
        // new traffic, such as the activation request, goes over the default network.
        resetNetworkBinding();
        adSession = BannerAds.loadBanner(this, this, binding.bannerContainer);
    }

    private void onHelpClicked(View view) {
        showTutorial();
    }

    private void onWriteSettingsOk(View view) {
        AppUtils.dismissDialog(messageDialog);
        openWriteSettings();
    }

    /**
     * Does nothing until all six boxes hold text; then it joins them into one code, shows
     * progress, cancels any earlier request so only one reply can reach onTaskComplete, hides the
     * keyboard and posts the code as activation_code. The result arrives in onTaskComplete because
     * this activity is set as the task's listener.
     */
    public void onContinueClicked(View view) {
        if (!isActivationCodeComplete()) {
            return;
        }
        String connectionCode = getEnteredCode();

        showProgress(getString(R.string.please_wait));

        cancelActivation();

        AppUtils.hideSoftKeyboard(getApplicationContext(), binding.getRoot());

        activationTask = new HttpPostTask(SmartioConfig.connectionActivationUrl);
        activationTask.addParam("activation_code", connectionCode);
        activationTask.listener = this;

        AsyncTaskUtils.executeTask(activationTask);
    }

    /**
     * Returns true only when none of the six boxes is empty, checking in order and stopping at the
     * first empty one; the contents are not otherwise checked here.
     */
    public final boolean isActivationCodeComplete() {
        if (binding.activationCode.txtCode1.getText().toString().isEmpty()) {
            return false;
        }
        if (binding.activationCode.txtCode2.getText().toString().isEmpty()) {
            return false;
        }
        if (binding.activationCode.txtCode3.getText().toString().isEmpty()) {
            return false;
        }
        if (binding.activationCode.txtCode4.getText().toString().isEmpty()) {
            return false;
        }
        if (binding.activationCode.txtCode5.getText().toString().isEmpty()) {
            return false;
        }
        if (binding.activationCode.txtCode6.getText().toString().isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * Shows a non-cancelable connecting dialog, counts the attempt and asks HotspotUtils to join
     * the hotspot described by hotspotInfo. The listener then connects SenderSession to ip, or
     * retries by calling this method again. Starting from retryCount 0, the fifth call raises it
     * to 5, and a failure on that attempt shows the final error instead of a sixth try.
     */
    public final void connectToHotspot(final String ssid, final String deviceName, final String ip, final String hotspotInfo) {
        logWriter.write("Try to connect with receiver HotSpot");
        // Dialogs are only created while the activity is not finishing, so no window is attached
        // to a screen that is closing.
        if (!sourceActivity.isFinishing()) {
            dismissWaitDialog();
            showWaitDialog("", getString(R.string.please_wait_connecting), false, false, false, null);
        }
        Log.v(logTag, "retryCount = " + retryCount);

        retryCount++;
        HotspotUtils.connect(this, hotspotInfo, ip, new HotspotUtils.WifiConnectorListener() {

            // If SenderSession is already connecting or connected, it only tears down the network
            // receiver and starts no second connection. Otherwise it stops the session and
            // restarts it as a client before connect, so no earlier session state carries over.
            // The listener and remote name are set before connect so its callbacks reach this
            // screen with the right name.
            private void connectToTarget(String deviceName, String ip) {
                if (!sourceActivity.isFinishing()) {
                    if (SenderSession.getInstance().isConnectingOrConnected()) {
                        if (networkReceiver.registered) {
                            networkReceiver.unregister(getApplicationContext());
                        }
                        return;
                    }

                    dismissWaitDialog();
                    showWaitDialog("", getString(R.string.please_wait_connecting), false, false, false, null);
                    awaitingConnection = true;
                    SenderSession.getInstance().stop();
                    SenderSession.getInstance().startClient();
                    SenderSession.getInstance().listener = sourceActivity;
                    SenderSession.getInstance().setRemoteName(deviceName);

                    boolean res = SenderSession.getInstance().connect(ip);
                    logWriter.write("Send connection request successfully = " + res);
                }
            }

            @Override
            public void onAlreadyConnected() {
                Log.v(logTag, "WiFiHelper.WiFiListener ->  onAlreadyConnected");
                logWriter.write("Already connected with TARGET SSID");
                try {
                    // Waits 3000 ms on the main handler before connecting when the device is
                    // already on the target SSID; the try only guards the posting itself.
                    handler.postDelayed(() -> connectToTarget(deviceName, ip), 3000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess() {
                Log.v(logTag, "onSuccess");
                logWriter.write("Success add TARGET SSID in sender device, SSID = " + ssid);
                // Connecting is deferred until NetworkChangeReceiver reports the target SSID, so
                // SenderSession.connect only runs once the device is actually on the hotspot.
                networkReceiver.register(getApplicationContext(), ssid, handler, new NetworkChangeReceiver.Listener() {
                    @Override
                    public synchronized void onConnected(String wifiSsid) {
                        logWriter.write("Successfully connect with TARGET SSID = " + wifiSsid);
                        if (networkReceiver.registered) {
                            networkReceiver.unregister(getApplicationContext());
                        }
                        if (SenderSession.getInstance().isConnectingOrConnected()) {
                            if (networkReceiver.registered) {
                                networkReceiver.unregister(getApplicationContext());
                            }
                            return;
                        }
                        awaitingConnection = true;
                        SenderSession.getInstance().listener = sourceActivity;
                        SenderSession.getInstance().setRemoteName(deviceName);
                        SenderSession.getInstance().stop();
                        SenderSession.getInstance().startClient();
                        boolean res = SenderSession.getInstance().connect(ip);
                        logWriter.write("Send connection request successfully = " + res);
                    }

                    @Override
                    public void onDisconnected() {
                        Log.v(logTag, "onDisConnected");
                    }


                    @Override
                    public void onSupplicantError() {
                        logWriter.write("Auth Error");
                        Log.v(logTag, "onAuthError");
                        networkReceiver.unregister(getApplicationContext());
                        HotspotUtils.removeNetwork(getApplicationContext(), ssid);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissWaitDialog();
                                messageDialog = AppUtils.replaceDialog(SourceActivity.this, messageDialog);
                                messageDialog.setErrorStyle(true);
                                messageDialog.setCancelable(false);
                                messageDialog.setDescriptionText("" + getString(R.string.authentication_error));
                                messageDialog.setPositiveButtonText(getString(R.string.ok), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        closeScreen();
                                    }
                                });
                                messageDialog.show();
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure(Object reason) {
                String message = "";
                if (reason != null) {
                    message = String.valueOf(reason);
                }
                logWriter.write("failed to connect due to " + message);
                logWriter.write("retry counter " + retryCount);
                Log.v(logTag, "WiFiHelper.WiFiListener ->  onFailure(" + message + ")");
                if (retryCount >= 5) {
                    handler.post(() -> showRetryFailure(ssid));
                    return;
                }

                if (!sourceActivity.isFinishing()) {
                    handler.post(() -> retryConnection(ssid, deviceName, ip, hotspotInfo));
                }
            }

            @Override
            public void onPasswordRemoveFailed(String ssid) {
                logWriter.write("unable to remove previous password of SSID = " + ssid);
                dismissWaitDialog();
                messageDialog = AppUtils.replaceDialog(SourceActivity.this, messageDialog);
                messageDialog.setCancelable(false);

                messageDialog.setTitleText("" + getString(R.string.action_required));
                messageDialog.setDescriptionText(getString(R.string.forget_network_message) + " " + ssid);
                messageDialog.setPositiveButtonText(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppUtils.dismissDialog(messageDialog);
                        resetInputIfNotConnected(true);
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intent);
                        closeScreen();
                    }
                });
                messageDialog.show();
            }

            @Override
            public void onLocationDisabled() {
                logWriter.write("Location Disabled");
                showLocationDisabledDialog();
            }

            private void retryConnection(String ssid, String deviceName, String ip, String hotspotInfo) {
                connectToHotspot(ssid, deviceName, ip, hotspotInfo);
            }

            private void showRetryFailure(String ssid) {
                logWriter.write("unable to connect because number of retry are complete");
                // The message is formatted with the SSID as passed to connectToHotspot; OK then
                // clears the code boxes when App's isConnected flag is not set.
                showDialogWithOk(String.format(getString(R.string.failed_to_connect_with_network), ssid), view -> onRetryDialogClick(view));
            }

            private void onRetryDialogClick(View view) {
                AppUtils.dismissDialog(messageDialog);
                resetInputIfNotConnected(true);
            }
        });
    }

    /**
     * Concatenates the six boxes in order, e.g. boxes holding 4, 7, A, 1, 9, C give "47A19C";
     * isActivationCodeComplete is checked before this is called.
     */
    public final String getEnteredCode() {
        String enteredCode = binding.activationCode.txtCode1.getText().toString();
        enteredCode += binding.activationCode.txtCode2.getText().toString();
        enteredCode += binding.activationCode.txtCode3.getText().toString();
        enteredCode += binding.activationCode.txtCode4.getText().toString();
        enteredCode += binding.activationCode.txtCode5.getText().toString();
        enteredCode += binding.activationCode.txtCode6.getText().toString();
        return enteredCode;
    }

    /**
     * Must run after setContentView, since it finds views by id and wires every listener. It
     * chooses the visible layout: the discovery list when App's isConnected flag is set, otherwise
     * the activation-code entry; the scanner layout is hidden in both cases.
     */
    public final void init() {
        sourceActivity = this;
        setDeviceInfo(App.pageTitle);
        setTitleText(getString(R.string.activation_code));
        wifiStatusReceiver = new WiFiStatusReceiver();
        showBackButton();
        showHelpButton();
        // The help button gets a click handler but is then hidden, so the tutorial can only be
        // started by code calling showTutorial.
        helpButton.setOnClickListener(view -> onHelpClicked(view));
        helpButton.setVisibility(View.GONE);
        barcodeView = (DecoratedBarcodeView) findViewById(R.id.barcodeScannerView);
        barcodeResultReceived = false;
        if (AppModeHelper.hasBackgroundImage()) {
            ViewBackgrounds.setBackgroundDrawableRes(getApplicationContext(), binding.container, R.drawable.bg);
        } else {
            ViewBackgrounds.setBackgroundColorRes(getApplicationContext(), binding.container, R.color.colorWhite);
        }
        noNetworkLayout = (RelativeLayout) findViewById(R.id.rl_noNetwork);
        hasNetworkLayout = (RelativeLayout) findViewById(R.id.rl_hasNetwork);

        peerListView = (ListView) findViewById(R.id.lstFoundPeers);
        searchInput = (EditText) findViewById(R.id.txtInputSearch);
        sourceLabel = (TextView) findViewById(R.id.lblSource);

        // Shares the App-wide log writer; every connection step writes to it.
        logWriter = App.getInstance().logger;
        if (com.zenvira.smartio.App.getInstance().isConnected) {
            binding.layoutWebDiscovery.setVisibility(View.VISIBLE);
            binding.layoutScanner.setVisibility(View.GONE);
            binding.layoutActivationCode.setVisibility(View.GONE);
        } else {
            binding.activationCode.lblCodeDirections.setText(AppUtils.formatAppName(getString(R.string.sender_activiation_code_directions)));
            binding.layoutActivationCode.setVisibility(View.VISIBLE);
            binding.layoutWebDiscovery.setVisibility(View.GONE);
            binding.layoutScanner.setVisibility(View.GONE);
        }

        setupState = LocationSetupState.ST_NONE;
        // The scanner decodes only QR_CODE and CODE_39 formats.
        List<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_39);
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
        // Clears the code boxes and focuses the first one, but only when App's isConnected flag is
        // not set.
        resetInputIfNotConnected(false);

        // Created here on the main thread; hotspot callbacks and onConnected post to it, so it has
        // to exist before any connection flow starts, which running in onCreate ensures.
        handler = new Handler();
        networkReceiver = new NetworkChangeReceiver();
        hostListAdapter = new HostListAdapter();
        // Turns off the list's scrolling cache; rows are simple single-text items from
        // HostListAdapter.getView.
        peerListView.setScrollingCacheEnabled(false);

        String deviceDescription;
        if (AppModeHelper.isSmsMode()) {
            deviceDescription = getString(R.string.sms_sender_qr_directions);
        } else {
            deviceDescription = String.format(getString(R.string.sender_qr_directions), getString(R.string.app_name_long));
        }
        binding.lblQrDirections.setText(deviceDescription);

        peerListView.setAdapter(hostListAdapter);

        binding.activationCode.btnContinue.setOnClickListener(this::onContinueClicked);
        binding.activationCode.btnCancel.setOnClickListener(this::onCancelClick);

        // Only acts in discovery mode; in code-entry mode discoveryAgent stays null, which
        // onResume and onDestroy check for.
        setupWebListeners();
    }

    public void onCancelClick(View view) {
        clearInputs();
    }

    /**
     * Adds a watcher that, once editText holds exactly one character, clears its focus and moves
     * focus and cursor to nextEditText; for the last box, nextEditText is null and focus is only
     * cleared. Pasting two characters gives length 2, so focus does not move. onStart chains the
     * six boxes this way.
     */
    public final void advanceFocusOnFill(EditText editText, EditText nextEditText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (editText.getText().toString().length() == 1) {
                    editText.clearFocus();
                    if (nextEditText != null) {
                        nextEditText.requestFocus();
                        nextEditText.setCursorVisible(true);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

    }

    /**
     * Parses the receiver's JSON payload and routes by its protocol field. A null result only
     * clears the inputs. On Oreo and later, location services must be on first. protocol,
     * ip_address, device_name and device_type are required, and a missing one throws into the
     * catch. An appidentifier, when present, must equal app_name, and supported_version must be
     * present and at most 1.
     */
    public final void handleQrCode(String result) {
        if (result == null) {
            resetInputIfNotConnected(true);
            return;
        }

        // From here the payload is no longer pending: with qrCodeValue null and setupState
        // ST_COMPLETE, none of onResume's retry branches will run it again.
        awaitingConnection = false;
        qrCodeValue = null;
        setupState = LocationSetupState.ST_COMPLETE;
        logWriter.write("QR Code Result received");
        if (isOreoOrLater()) {
            if (!AppUtils.isLocationEnabled(this)) {
                logWriter.write("Required Location and location is not turn on");
                showLocationRequiredDialog();
                return;
            }
        }

        ssidConfirmed = false;
        try {
            JSONObject jsonResult = new JSONObject(result);
            String protocol = jsonResult.getString("protocol");
            String ip = jsonResult.getString("ip_address");
            receiverIp = ip;
            String deviceName = jsonResult.getString("device_name");
            // The value is discarded; reading it makes a payload without device_type fail through
            // the JSONException path.
            jsonResult.getString("device_type");
            receiverName = deviceName;
            if (jsonResult.has("appidentifier")) {
                if (!isAppIdValid(jsonResult.getString("appidentifier"))) {
                    return;
                }
            }

            // A QR code without a supported version requires an update.
            if (!jsonResult.has("supported_version")) {
                showMessageDialog(getString(R.string.update_required), AppUtils.formatAppName(getString(R.string.update_app_message)), view -> onVersionMissingOk(view));
                return;
            }

            if (!isVersionSupported(jsonResult.getInt("supported_version"))) {
                return;
            }

            // LOCAL_WIFI expects both devices on the same network. A missing ssid asks the user
            // whether to continue anyway; otherwise the SSID is wrapped in double quotes where
            // missing, e.g. Home becomes "Home", to match the quoted form Android reports the
            // current SSID in.
            if (protocol.equals(TransferProtocol.LOCAL_WIFI.toString())) {
                App.getInstance().transferProtocol = TransferProtocol.LOCAL_WIFI;

                if (!jsonResult.has("ssid")) {
                    showUncertainSsidDialog();
                    return;
                }
                String ssid = jsonResult.getString("ssid");
                if (!ssid.startsWith("\"")) {
                    ssid = "\"" + ssid;
                }
                if (!ssid.endsWith("\"")) {
                    ssid = ssid + "\"";
                }
                logWriter.write("User connected SSID --> " + AppUtils.getWifiSsid(this));
                // On a different network, Android 10 and later only get instructions, because
                // joinWifiNetwork returns at once there; older versions ask for the password of
                // the unquoted SSID.
                if (!ssid.equals(AppUtils.getWifiSsid(this))) {
                    logWriter.write("Not connected with same SSID");

                    if (AppUtils.isAndroid10OrLater()) {
                        showNetworkDescriptionDialog();
                    } else {
                        showPasswordDialog(jsonResult.getString("ssid"));
                    }
                } else {
                    // Already on the receiver's network: the session is restarted as a client and
                    // connects straight to ip.
                    showCancelableProgress("" + getString(R.string.please_wait_connecting), true);
                    SenderSession.getInstance().listener = sourceActivity;
                    SenderSession.getInstance().setRemoteName(deviceName);
                    SenderSession.getInstance().stop();
                    SenderSession.getInstance().startClient();

                    boolean res = SenderSession.getInstance().connect(ip);
                    logWriter.write("Send connection request successfully = " + res);
                }
            } else if (protocol.equals(TransferProtocol.WIFI_HOTSPOT.toString())) {
                JSONObject hotspotInfo = new JSONObject(jsonResult.getString("hotspot_info"));
                if (!hotspotInfo.has("ssid")) {
                    showUncertainSsidDialog();
                    return;
                }

                if (AppUtils.hasInvalidSsid(new JSONObject(jsonResult.getString("hotspot_info")))) {
                    showMessageDialog(getString(R.string.invalid_ssid_error_msg_title), getString(R.string.invalid_ssid_error_msg_details), view -> onInvalidSsidOk(view));
                    return;
                }

                App.getInstance().transferProtocol = TransferProtocol.WIFI_HOTSPOT;
                String ssid = "\"" + hotspotInfo.getString("ssid") + "\"";

                // Android 10 and later connect with mode 1 only when already on the hotspot,
                // otherwise they show instructions. Older versions ask for a password when
                // hotspot_info has no pass, and otherwise join the hotspot themselves through
                // connectToHotspot.
                if (AppUtils.isAndroid10OrLater()) {
                    if (AppUtils.getWifiSsid(getApplicationContext()).equals(ssid)) {
                        connectWithMode(1);
                    } else {
                        showNetworkDescriptionDialog();
                    }
                } else if (!hotspotInfo.has("pass")) {
                    showPasswordDialog(ssid);
                } else {
                    connectToHotspot(ssid, deviceName, ip, hotspotInfo.toString());
                }
            } else if (!protocol.equals(TransferProtocol.WIFI_DIRECT.toString())) {
                App.showToastText("Protocol not supported");
                closeScreen();
            }
        } catch (JSONException e) {
            // Any missing key or malformed JSON, including a bad hotspot_info string, ends here
            // with the same app-id mismatch message.
            showMessageDialog(getString(R.string.error), getString(R.string.decoded_qr_code_appid_mismatch), view -> onQrErrorOk(view));

            e.printStackTrace();
        }
    }

    private void onLocationPermissionOk(View view) {
        AppUtils.dismissDialog(messageDialog);
        AppUtils.openAppSettings(sourceActivity, getPackageName());
    }

    private void onCameraPermissionCancel(View view) {
        AppUtils.dismissDialog(messageDialog);
        closeScreen();
    }

    /**
     * Opens this app's details page in system settings through a package: URI built from the
     * package name.
     */
    private void onCameraPermissionSettings(View view) {
        AppUtils.dismissDialog(messageDialog);
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Shown only while CAMERA is still not granted. The positive button carries the Cancel label
     * and closes the screen; the negative button opens the app settings page.
     */
    public final void showCameraPermissionDialog() {
        if (!PermissionUtils.isPermissionGranted(this, Manifest.permission.CAMERA)) {
            messageDialog = AppUtils.replaceDialog(this, messageDialog);
            messageDialog.setErrorStyle(true);
            messageDialog.setCancelable(false);

            messageDialog.setDescriptionText(getString(R.string.allow_permission_for_camera_in_settings));
            messageDialog.setPositiveButtonText(getString(R.string.cancel), view -> onCameraPermissionCancel(view));
            messageDialog.setNegativeButtonText(getString(R.string.settings_camelcased), view -> onCameraPermissionSettings(view));
            messageDialog.show();
        }
    }

    private void onQrErrorOk(View v) {
        AppUtils.dismissDialog(messageDialog);
        resetInputIfNotConnected(true);
    }

    private void onVersionMissingOk(View v) {
        AppUtils.dismissDialog(messageDialog);
        resetInputIfNotConnected(true);
    }

    private void onInvalidSsidOk(View v) {
        AppUtils.dismissDialog(messageDialog);
        resetInputIfNotConnected(true);
    }

    /**
     * Accepts version 1 or lower: 2 shows the update-required dialog and returns false, while 1 or
     * 0 returns true.
     */
    public final boolean isVersionSupported(int version) {
        if (1 < version) {
            showMessageDialog(getString(R.string.update_required), AppUtils.formatAppName(getString(R.string.update_app_message)), view -> onUpdateRequiredOk(view));
            return false;
        }
        return true;
    }

    private void onUpdateRequiredOk(View view) {
        AppUtils.dismissDialog(messageDialog);
        resetInputIfNotConnected(true);
    }

    /**
     * The payload's identifier must equal the app_name string resource exactly; otherwise the
     * mismatch dialog is shown and false is returned.
     */
    public final boolean isAppIdValid(String appId) {
        if (!getString(R.string.app_name).equals(appId)) {
            showMessageDialog(getString(R.string.error), getString(R.string.decoded_qr_code_appid_mismatch), view -> onAppIdMismatchOk(view));
            return false;
        }
        return true;
    }

    private void onAppIdMismatchOk(View view) {
        AppUtils.dismissDialog(messageDialog);
        resetInputIfNotConnected(true);
    }

    /**
     * Inverted sense: returns true when it had to show the prompt, meaning API 23 or later and
     * writing settings not allowed, and records ST_SETTING_PERMISSION. It returns false when
     * writing is allowed or the platform is older.
     */
    public final boolean checkWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            messageDialog = AppUtils.replaceDialog(this, messageDialog);
            messageDialog.setErrorStyle(false);
            messageDialog.setCancelable(false);
            messageDialog.setDescription(R.string.permission_message_of_write_settings);
            messageDialog.setPositiveButton(R.string.ok, view -> onWriteSettingsOk(view));
            messageDialog.show();
            setupState = LocationSetupState.ST_SETTING_PERMISSION;
            return true;
        }
        return false;
    }

    /**
     * Launches the system write-settings page for this package with request code 1236, which
     * onActivityResult matches to resume the payload. If no such screen exists, it falls back to
     * the app settings page.
     */
    public final void openWriteSettings() {
        try {
            if (!Settings.System.canWrite(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + this.getPackageName()));
                startActivityForResult(intent, 1236);
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            AppUtils.openAppSettings(this, getPackageName());
        }
    }

    public final boolean checkLocationPermissionOreo(boolean sdkCheck) {
        return checkLocationPermission(sdkCheck, Build.VERSION_CODES.O);
    }

    /**
     * Returns true without checking below min_sdk. When any location permission is missing, it
     * records ST_LOCATION_PERMISSION and returns false, prompting only if sdkCheck is true;
     * passing false gives the silent check onResume relies on.
     */
    public final boolean checkLocationPermission(boolean sdkCheck, int min_sdk) {
        if (Build.VERSION.SDK_INT >= min_sdk) {
            if (!PermissionUtils.hasAllPermissions(this, PermissionUtils.locationPermissions())) {
                setupState = LocationSetupState.ST_LOCATION_PERMISSION;
                if (sdkCheck) {
                    requestLocationPermission();
                }
                return false;
            }
        }
        return true;
    }

    public final boolean checkLocationEnabledOreo(boolean sdkCheck) {
        return checkLocationEnabled(sdkCheck, Build.VERSION_CODES.O);
    }

    /**
     * Same pattern as checkLocationPermission for location services: below min_sdk it passes; when
     * services are off it records ST_LOCATION_ENABLE, shows the dialog only if sdkCheck is true,
     * and returns false.
     */
    public final boolean checkLocationEnabled(boolean sdkCheck, int min_sdk) {
        if (Build.VERSION.SDK_INT >= min_sdk) {
            if (!AppUtils.isLocationEnabled(getApplicationContext())) {
                setupState = LocationSetupState.ST_LOCATION_ENABLE;
                if (sdkCheck) {
                    showLocationRequiredDialog();
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Shown when the device is not on the receiver's network on Android 10 and later; OK only
     * clears the inputs, leaving the user to switch networks and start again.
     */
    public final void showNetworkDescriptionDialog() {
        messageDialog = AppUtils.replaceDialog(this, messageDialog);
        messageDialog.setCancelable(false);
        messageDialog.setErrorStyle(true);
        messageDialog.setDescription(R.string.ensure_connected_network_description);
        messageDialog.setPositiveButton(R.string.ok, view -> onNetworkHintOk(view));
        messageDialog.show();
    }

    private void onNetworkHintOk(View view) {
        AppUtils.dismissDialog(messageDialog);
        resetInputIfNotConnected(true);
    }

    /**
     * Non-cancelable, error-styled dialog through showDialogWithButton; OK opens the location
     * settings, and onResume can then re-run a pending payload.
     */
    public final void showLocationRequiredDialog() {
        showMessageDialog(getString(R.string.action_required), getString(R.string.turn_on_your_location_services_to_proceed_further), view -> onLocationRequiredOk(view));
    }

    private void onLocationRequiredOk(View view) {
        AppUtils.dismissDialog(messageDialog);
        AppUtils.openLocationSettings(sourceActivity);
    }

    /**
     * Variant used by the hotspot listener: not error-styled and not made non-cancelable; OK also
     * opens the location settings.
     */
    public final void showLocationDisabledDialog() {
        messageDialog = AppUtils.replaceDialog(this, messageDialog);
        messageDialog.setErrorStyle(false);
        messageDialog.setTitle(R.string.action_required);
        messageDialog.setDescription(R.string.turn_on_your_location_services_to_proceed_further);
        messageDialog.setPositiveButton(R.string.ok, view -> onLocationDisabledOk(view));
        messageDialog.show();
    }

    private void onLocationDisabledOk(View view) {
        AppUtils.dismissDialog(messageDialog);
        AppUtils.openLocationSettings(this);
    }

    /**
     * The payload had no SSID to compare. Continue marks ssidConfirmed and connects with mode 0
     * without any network check; Cancel clears the inputs.
     */
    public final void showUncertainSsidDialog() {
        messageDialog = AppUtils.replaceDialog(this, messageDialog);
        messageDialog.setCancelable(false);
        messageDialog.setDescription(R.string.ssid_uncertain_popup_message);
        messageDialog.setPositiveButton(R.string.continue_camelcased, view -> onUncertainSsidContinue(view));
        messageDialog.setNegativeButton(R.string.cancel, view -> onUncertainSsidCancel(view));
        messageDialog.show();
    }

    private void onUncertainSsidContinue(View view) {
        messageDialog.dismiss();
        ssidConfirmed = true;
        connectWithMode(0);
    }

    private void onUncertainSsidCancel(View view) {
        messageDialog.dismiss();
        resetInputIfNotConnected(true);
    }

    /**
     * Restarts SenderSession as a client and connects to receiverIp, passing hotspotMode as the
     * flag: handleQrCode passes 1 when already on the receiver's hotspot, and the uncertain-SSID
     * path passes 0. A null receiverName is sent as "unknown".
     */
    public final void connectWithMode(int hotspotMode) {
        showCancelableProgress("" + getString(R.string.please_wait_connecting), true);

        SenderSession.getInstance().listener = sourceActivity;
        if (receiverName == null) {
            SenderSession.getInstance().setRemoteName("unknown");
        } else {
            SenderSession.getInstance().setRemoteName("" + receiverName);
        }
        SenderSession.getInstance().stop();
        SenderSession.getInstance().startClient();
        SenderSession.getInstance().connectWithFlag(receiverIp, hotspotMode);

    }

    /**
     * Does nothing on Android 10 and later. Otherwise it remembers the SSID and starts WifiJoiner
     * with a 15000 ms timeout, and the result comes back to onConnected or
     * onFailure(WifiConnectError) of this class.
     */
    public final void joinWifiNetwork(String ssid, String password) {
        if (AppUtils.isAndroid10OrLater()) {
            return;
        }
        logWriter.write("Try to join user WiFi network");
        showProgress("" + getString(R.string.please_wait_connecting));
        joinSsid = ssid;
        WifiJoiner.withContext(getApplicationContext())
                .connectWith(ssid, password)
                .setTimeout(15000L)
                .onConnectionResult(this)
                .start();
    }

    /**
     * On Marshmallow and later, location permission and services must both be available; if a
     * check fails, that check shows its own prompt and the password dialog is not shown.
     */
    public final void showPasswordDialog(final String ssid) {
        if (AppUtils.isMarshmallowOrLater()
                && (!checkLocationPermission(true, Build.VERSION_CODES.M) || !checkLocationEnabled(true, Build.VERSION_CODES.M))) {
            return;
        }

        // The label and the SSID later given to joinWifiNetwork both come from
        // AppUtils.takePasswordOf applied to ssid.
        String title = AppUtils.takePasswordOf(ssid);

        // Create an alert dialog box builder.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Inflated with a null root because the AlertDialog supplies the parent once the view is
        // set on the builder.
        View dialogView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_network_password, null);
        builder.setView(dialogView);

        // It should not dismiss on outside touch.
        builder.setCancelable(false);

        final EditText inputPassword = (EditText) dialogView.findViewById(R.id.inputPassword);
        inputPassword.setHint(R.string.enter_your_password);
        inputPassword.requestFocus();
        AppCompatTextView label = (AppCompatTextView) dialogView.findViewById(R.id.lblDescription);
        String lbl = String.format(getString(R.string.to_continue_please_enter_password_below), title);
        label.setText(lbl);

        Button btnNo = (AppCompatButton) dialogView.findViewById(R.id.btnCancel);
        Button btnYes = (AppCompatButton) dialogView.findViewById(R.id.btnContinue);

        // Create the new alert dialog.
        final AlertDialog dialog = builder.create();

        // The layout's own buttons replace the builder's buttons, so the dialog only closes
        // through these handlers; it is non-cancelable.
        btnYes.setOnClickListener(view -> onPasswordContinue(inputPassword, dialog, title, view));
        btnNo.setOnClickListener(view -> onPasswordCancel(dialog, view));
        dialog.show();
    }

    private void onPasswordCancel(AlertDialog dialog, View view) {
        dialog.dismiss();
        resetInputIfNotConnected(true);
    }

    /**
     * An empty password is ignored and the dialog stays open; otherwise the dialog closes, the
     * keyboard hides and the join starts.
     */
    private void onPasswordContinue(EditText inputPassword, AlertDialog dialog, String title, View view) {
        String password = inputPassword.getText().toString();

        if (password.isEmpty()) {
            return;
        }

        dialog.dismiss();
        AppUtils.hideKeyboardFromField(inputPassword);
        joinWifiNetwork(title, password);
    }

    /**
     * Back key: a running tutorial is cancelled first, returning false only when a sequence
     * exists. Otherwise SenderSession is detached and stopped, unless App's isLoadingContactsFlag
     * is set, and the screen closes; true marks the key as handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isTutorialShowing) {
                isTutorialShowing = false;
                if (sequence != null) {
                    sequence.cancel();
                    return false;
                }
            }
            if (!App.getInstance().isLoadingContactsFlag) {
                Log.v("delegate", "delegate null line 275");
                SenderSession.getInstance().listener = null;
                SenderSession.getInstance().stop();
            }

            closeScreen();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Mirrors the tutorial handling of onKeyDown: when a tutorial is showing and a sequence
     * exists, cancel it and stay on the screen.
     */
    @Override
    public void onBackPressed() {
        if (isTutorialShowing) {
            isTutorialShowing = false;
            if (sequence != null) {
                sequence.cancel();
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * Dismisses the wait dialog before finishing so it is not left attached to a closed window;
     * finishes through sourceActivity when init has set it.
     */
    public final void closeScreen() {
        dismissWaitDialog();
        Activity activityToClose = sourceActivity;
        if (activityToClose != null) {
            activityToClose.finish();
        } else {
            finish();
        }
    }

    /**
     * Three cases. Discovery mode with a network restarts discovery and shows the list with the
     * account name. Code-entry mode resumes a pending payload according to setupState. Discovery
     * mode without a network stops discovery and shows the no-network layout.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (App.getInstance().isConnected && DeviceInfo.isNetworkConnected()) {
            if (discoveryAgent != null) {
                discoveryAgent.stop();
                discoveryAgent.start();
            }
            setNetworkViewsVisible(true);
            sourceLabel.setText(AccountName.getDisplayName(this, !App.getInstance().isConnected));
        } else if (!App.getInstance().isConnected) {
            if (setupState == LocationSetupState.ST_SETTING_PERMISSION) {
                resetSetupState();
            } else if (qrCodeValue != null && !qrCodeValue.isEmpty() && setupState == LocationSetupState.ST_LOCATION_PERMISSION) {
                // Runs a silent check first; only if it passes does the prompting check run, and
                // it passes as well, so handleQrCode runs once the permission was granted outside
                // the app. A still-missing permission just resets the stage.
                if (checkLocationPermissionOreo(false)) {
                    if (checkLocationPermissionOreo(true)) {
                        handleQrCode(qrCodeValue);
                    }
                } else {
                    resetSetupState();
                }
            } else if (qrCodeValue != null && !qrCodeValue.isEmpty() && setupState == LocationSetupState.ST_LOCATION_ENABLE) {
                // Location services had been off: both silent checks must now pass for the pending
                // payload to run; otherwise the stage is reset without prompting again.
                if (checkLocationPermissionOreo(false) && checkLocationEnabledOreo(false)) {
                    handleQrCode(qrCodeValue);
                } else {
                    resetSetupState();
                }
            } else if (barcodeView != null && !barcodeResultReceived) {
                resetSetupState();
            }
        } else {
            if (discoveryAgent != null) {
                discoveryAgent.stop();
            }
            setNetworkViewsVisible(false);
            logWriter.write("Invalid IP Address");
        }
    }

    public final void resetSetupState() {
        boolean online = App.getInstance().isConnected;
        setupState = LocationSetupState.ST_NONE;
    }

    /**
     * true shows the discovery layout and hides the no-network one; false does the reverse and
     * also blanks the source label.
     */
    public final void setNetworkViewsVisible(boolean state) {
        if (state) {
            noNetworkLayout.setVisibility(View.INVISIBLE);
            hasNetworkLayout.setVisibility(View.VISIBLE);
        } else {
            sourceLabel.setText("");
            noNetworkLayout.setVisibility(View.VISIBLE);
            hasNetworkLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v("barcodeScannerView", "onPause");
        boolean connected = App.getInstance().isConnected;
    }

    /**
     * Releases what this screen set up: dialogs, the Wi-Fi status receiver, then discovery with
     * its listener cleared first so no callback arrives during stop, the network receiver if still
     * registered, and the banner, before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        dismissWaitDialog();
        if (wifiStatusReceiver != null) {
            wifiStatusReceiver.unregister(this.getApplicationContext());
            wifiStatusReceiver = null;
        }

        if (discoveryAgent != null) {
            discoveryAgent.listener = null;
            discoveryAgent.stop();
        }
        if (networkReceiver != null) {
            if (networkReceiver.registered) {
                networkReceiver.unregister(getApplicationContext());
            }
            networkReceiver = null;
        }
        BannerAds.destroyBanner(adSession, this);
        super.onDestroy();
    }

    /**
     * Chains the six code boxes so that focus moves on after one character each, blanks the status
     * label, and registers the Wi-Fi status receiver, which onStop unregisters.
     */
    @Override
    public void onStart() {
        super.onStart();

        boolean connected = App.getInstance().isConnected;

        advanceFocusOnFill(binding.activationCode.txtCode1, binding.activationCode.txtCode2);
        advanceFocusOnFill(binding.activationCode.txtCode2, binding.activationCode.txtCode3);
        advanceFocusOnFill(binding.activationCode.txtCode3, binding.activationCode.txtCode4);
        advanceFocusOnFill(binding.activationCode.txtCode4, binding.activationCode.txtCode5);
        advanceFocusOnFill(binding.activationCode.txtCode5, binding.activationCode.txtCode6);
        advanceFocusOnFill(binding.activationCode.txtCode6, null);

        binding.activationCode.lblConnectionStatus.setText("");
        // The receiver reports to onWifiConnected and onWifiDisconnected, which keep
        // lblConnectionStatus up to date while the screen is visible.
        wifiStatusReceiver.register(getApplicationContext(), this);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (wifiStatusReceiver != null) {
            wifiStatusReceiver.unregister(this.getApplicationContext());
        }
    }

    /**
     * Only request code 1236 on API 23 or later is handled: if writing settings is still not
     * allowed nothing happens; otherwise the location checks run with prompts and the pending
     * payload is handled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1236 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return;
            }

            if (checkLocationPermissionOreo(true) && checkLocationEnabledOreo(true)) {
                handleQrCode(qrCodeValue);
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Request code 1166 is treated as the camera permission: a denial stores whether a
        // rationale would still be shown and explains the settings route, while a grant clears the
        // inputs.
        if (requestCode == 1166) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                boolean isDeniedOnce = PermissionUtils.shouldShowRationale(this, Manifest.permission.CAMERA);
                PrefsStore.getInstance().put(Manifest.permission.CAMERA, isDeniedOnce);

                showCameraPermissionDialog();
            } else {
                resetInputIfNotConnected(true);
            }
        } else if (requestCode == 1156) {
            if (!PermissionUtils.isPermissionGranted(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                PrefsStore.getInstance().put(Manifest.permission.ACCESS_FINE_LOCATION, "");
                resetSetupState();
            } else if (checkLocationEnabledOreo(true)) {
                handleQrCode(qrCodeValue);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public final boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Returns true when a dialog was shown because a location permission is missing. The first
     * time, with no stored entry, it explains and requests. After a denial it requests again only
     * when a rationale would still be shown; otherwise it points to app settings, since the system
     * prompt would not appear again.
     */
    public final boolean requestLocationPermission() {
        if (!PermissionUtils.hasAllPermissions(getApplicationContext(), PermissionUtils.locationPermissions())) {
            if (PrefsStore.getInstance().contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (PermissionUtils.shouldShowRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    showLocationRequestDialog();
                } else {
                    showLocationSettingsDialog();
                }
            } else {
                showLocationRequestDialog();
            }
            return true;
        }
        return false;
    }

    public final void showLocationRequestDialog() {
        messageDialog = AppUtils.replaceDialog(this, messageDialog);
        messageDialog.setCancelable(false);

        messageDialog.setDescriptionText(getString(R.string.permission_message_of_location));
        messageDialog.setPositiveButtonText(getString(R.string.ok), view -> onRequestLocationPermission(view));
        messageDialog.show();
    }

    public final void showLocationSettingsDialog() {
        if (!PermissionUtils.isPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            messageDialog = AppUtils.replaceDialog(this, messageDialog);
            messageDialog.setErrorStyle(true);
            messageDialog.setCancelable(false);

            messageDialog.setDescriptionText(getString(R.string.permission_message_of_location));
            messageDialog.setPositiveButtonText(getString(R.string.ok), view -> onLocationPermissionOk(view));
            messageDialog.show();
        }
    }

    /**
     * Requests the location permissions with code 1156, which onRequestPermissionsResult matches.
     */
    private void onRequestLocationPermission(View view) {
        AppUtils.dismissDialog(messageDialog);
        PermissionUtils.requestPermissions(sourceActivity, PermissionUtils.locationPermissions(), 1156);
    }

    /**
     * Builds a fresh TapTargetSequence over the target list and a listener that rebuilds the
     * sequence when it finishes or is cancelled, so showTutorial always has an unused sequence to
     * start.
     */
    public final void startTutorial() {
        // No tutorial targets are defined at the moment.
        ArrayList<TapTarget> values = new ArrayList<>();

        sequence = new TapTargetSequence(this);
        sequence.targets(values);
        sequence.listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceFinish() {
                Log.v("TapTargetView", "onSequenceFinish ");
                isTutorialShowing = false;
                startTutorial();
            }

            @Override
            public void onSequenceStep(TapTarget g, boolean b) {
                Log.v("TapTargetView", "Clicked on " + g.id());
            }

            @Override
            public void onSequenceCanceled(TapTarget g) {
                Log.v("TapTargetView", "onSequenceCanceled on " + g.id());
                onTutorialCanceled();
            }
        });
        // A cancel on one target moves on to the next one instead of ending the sequence, and a
        // tap on the outer circle counts as a cancel.
        sequence.continueOnCancel(true);
        sequence.considerOuterCircleCanceled(true);

    }

    /**
     * Acts only while the tutorial is marked as showing: it cancels the current sequence and
     * builds a new one for the next showTutorial.
     */
    public final void onTutorialCanceled() {
        if (isTutorialShowing) {
            isTutorialShowing = false;
            if (sequence != null) {
                sequence.cancel();
                startTutorial();
            }
        }

    }

    /**
     * Ignored while a tutorial is showing; otherwise it marks the tutorial as showing and starts
     * the prepared sequence.
     */
    public final void showTutorial() {
        Log.v("TapTargetView", "showTutorial, isTutorialShowing = " + isTutorialShowing);
        if (isTutorialShowing) {
            return;
        }
        Log.v("TapTargetView", "sequence is null = " + (sequence == null));
        if (sequence != null) {
            isTutorialShowing = true;
            sequence.start();
        }
    }

    /**
     * Each finished discovery round starts the next one, so discovery keeps running until stop is
     * called in onResume, reportMessage or onDestroy.
     */
    @Override
    public void onScanFinished() {
        logEvent("onDiscoveryFinished");
        if (discoveryAgent != null) {
            discoveryAgent.start();
        }
    }

    /**
     * Keeps all hosts in items and the displayed subset in filteredItems; getCount, getItem and
     * getView read only filteredItems. A host added or removed therefore appears or disappears
     * only after the filter runs again, which is why every caller filters again with the current
     * search text.
     */
    public class HostListAdapter extends BaseAdapter implements Filterable {
        public final ArrayList<HashMap<String, String>> items;
        public LayoutInflater inflater = null;
        public ArrayList<HashMap<String, String>> filteredItems;
        /**
         * android.widget.Filter runs performFiltering on a worker thread and publishResults on the
         * UI thread. An empty or null constraint returns items itself; otherwise the match is a
         * case-insensitive substring on name, e.g. "ph" keeps "Phone" and drops "Tablet".
         */
        public Filter filter = new Filter() {
            @Override
            public Filter.FilterResults performFiltering(CharSequence constraint) {
                Filter.FilterResults results = new Filter.FilterResults();
                if (constraint == null || constraint.length() == 0) {
                    results.values = items;
                    results.count = items.size();
                } else {
                    constraint = constraint.toString().toLowerCase();
                    ArrayList<HashMap<String, String>> filteredItems = new ArrayList<HashMap<String, String>>();

                    for (HashMap<String, String> item : items) {
                        String name = item.get("name");

                        if (name.toLowerCase().contains(constraint)) {
                            filteredItems.add(item);
                        }
                    }
                    results.values = filteredItems;
                    results.count = filteredItems.size();
                }
                return results;
            }

            @Override
            public void publishResults(CharSequence constraint, Filter.FilterResults results) {
                filteredItems = (ArrayList<HashMap<String, String>>) results.values;
                notifyDataSetChanged();
            }
        };

        public HostListAdapter() {
            inflater = (LayoutInflater) App.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            items = new ArrayList<HashMap<String, String>>();
            filteredItems = new ArrayList<HashMap<String, String>>();
        }

        public void addHost(HashMap<String, String> host) {
            items.add(host);
            notifyDataSetChanged();
        }

        /**
         * Matches ipAddress ignoring case; server-list hosts have no ipAddress, and
         * equalsIgnoreCase with null is false, so they never match.
         */
        public boolean hasHostWithIp(String ipAddress) {
            for (HashMap<String, String> host : items) {
                if (ipAddress.equalsIgnoreCase(host.get("ipAddress"))) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public HashMap<String, String> getItem(int position) {
            return filteredItems.get(position);
        }

        /**
         * Removes the first host whose ipAddress, or id for server-list hosts, equals the argument
         * ignoring case. Returning right after items.remove ends the for-each before its iterator
         * steps again, which would otherwise throw ConcurrentModificationException.
         */
        public boolean removeHost(String ip) {
            for (HashMap<String, String> host : items) {
                // LAN peers are keyed by address, server-list hosts by id
                String key = host.containsKey("ipAddress") ? host.get("ipAddress") : host.get("id");
                if (key != null && key.equalsIgnoreCase(ip)) {
                    items.remove(host);
                    notifyDataSetChanged();
                    return true;
                }
            }
            return false;
        }

        @Override
        public int getCount() {
            return filteredItems.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // Display the retrieved data in ListView
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item, null);
            }

            TextView name = (TextView) convertView.findViewById(R.id.list_item_name);
            name.setText(filteredItems.get(position).get("name"));
            return convertView;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }
    }

    /**
     * Only in discovery mode: creates the DiscoveryAgent with this activity as its listener,
     * filters the list on every keystroke, and turns a row tap into a connection request.
     */
    public final void setupWebListeners() {
        if (com.zenvira.smartio.App.getInstance().isConnected) {
            // Initialize the discoveryAgent
            discoveryAgent = new DiscoveryAgent(this, this, logWriter);

            // Assign the filter to the edit text
            searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                // Filter the data
                @Override
                public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                    // When user changed the Text
                    hostListAdapter.getFilter().filter(cs);
                }
            });

            // Click event for single list row
            peerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                /**
                 * Sends a connection request to the selected host.
                 */
                @Override
                public synchronized void onItemClick(AdapterView<?> parent, final View v, final int position, long id) {
                    // A wait dialog that is still showing means a request is already under way, so
                    // further taps are ignored.
                    if (waitDialog != null && waitDialog.isShowing()) {
                        return;
                    }

                    v.setEnabled(false); // Only let people pick one.
                    // Cancelable by Back but not by an outside touch; cancelling detaches and
                    // stops the session and closes the screen.
                    waitDialog = ProgressDialog.show(sourceActivity, "", getString(R.string.please_wait), false, true);
                    waitDialog.setCanceledOnTouchOutside(false);
                    waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            SenderSession.getInstance().listener = null;
                            SenderSession.getInstance().stop();
                            closeScreen();
                        }
                    });

                    // Retrieve the selected HashMap from the ListView
                    HashMap<String, String> selectedHost = hostListAdapter.getItem(position);
                    logWriter.write("sending connection request: Web:" + com.zenvira.smartio.App.getInstance().isConnected);
                    // A host from the server list (it has an "id") goes through queue mode; a LAN
                    // peer (only an "ipAddress") gets a direct connection, in either mode.
                    if (com.zenvira.smartio.App.getInstance().isConnected && selectedHost.containsKey("id")) {
                        SenderSession.getInstance().stop();
                        SenderSession.getInstance().startQueueSession();

                        SenderSession.getInstance().listener = sourceActivity;
                        SenderSession.getInstance().setRemoteName(selectedHost.get("name"));
                        SenderSession.getInstance().connect(selectedHost.get("id"));
                        logWriter.write("Internet based");
                    } else {
                        SenderSession.getInstance().stop();
                        SenderSession.getInstance().startClient();
                        SenderSession.getInstance().listener = sourceActivity;
                        SenderSession.getInstance().connect(selectedHost.get("ipAddress"));
                        logWriter.write("Wifi based");
                    }
                    // connect returns before the outcome, so the row is enabled again at once; the
                    // outcome arrives later through reportMessage, reportFlags or logError.
                    v.setEnabled(true);
                }
            });
        }
    }

    /**
     * Adds a LAN peer only when its IP is not listed yet, storing name and ipAddress, the key LAN
     * rows are identified by, then filters again with the current search text so the row becomes
     * visible.
     */
    @Override
    public void onPeerFound(String ip, String name) {
        logEvent("onNewHostFound");
        if (!hostListAdapter.hasHostWithIp(ip)) {
            logWriter.write("Adding: " + ip + " Name: " + name);
            HashMap<String, String> map = new HashMap<String, String>(2);
            map.put("name", name);
            map.put("ipAddress", ip);
            hostListAdapter.addHost(map);
            hostListAdapter.getFilter().filter(searchInput.getText());
        }
    }

    @Override
    public void onPeerRemoved(String ip, String name) {
        logEvent("onNewHostDown");
        // Filters again only when a matching host was actually removed.
        if (hostListAdapter.removeHost(ip)) {
            logWriter.write("Removing: " + ip + " Name: " + name);
            hostListAdapter.getFilter().filter(searchInput.getText());
        }
    }

    /**
     * Logs under the tag "SourceActivitylogs", built from getSourceName.
     */
    public final void logEvent(String log) {
        Log.v(getSourceName() + "logs", "" + log);
    }

    /**
     * Acts only when discoveryAgent.useBridge is set. A failure shows the error; otherwise the
     * whole list is replaced by the hosts in the "list" array, each stored with id and name, the
     * filter runs again and discovery restarts. LAN peers dropped by the clear come back only when
     * onPeerFound reports them again.
     */
    @Override
    public void onWebResponse(int ResponseCode, String result, Boolean success, Error error) {
        logEvent("AMDiscoveryAgentOnWebResponse");
        if (discoveryAgent.useBridge) {
            if (!success) {
                logWriter.write("Web Error" + error.getMessage());
                Dialogs.showErrorDialog(this, error, true);
            } else {
                try {
                    JSONObject json = new JSONObject(result);
                    JSONArray array = json.getJSONArray("list");
                    hostListAdapter.items.clear();
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject item = (JSONObject) array.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>(2);
                        map.put("id", item.getString("id"));
                        map.put("name", item.getString("name"));
                        hostListAdapter.addHost(map);
                    }
                    hostListAdapter.getFilter().filter(searchInput.getText());
                    discoveryAgent.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows an error only for a failed response while SenderSession.approvalPending is set; other
     * responses are ignored here.
     */
    @Override
    public void onResponse(int responseCode, String result, boolean success, Error error) {
        if (SenderSession.getInstance().approvalPending && !success) {
            dismissWaitDialog();
            logWriter.write("Web Error" + error.getMessage());
            Dialogs.showErrorDialog(this, error, true);
        }
    }

    public void onStartedUi() {
        Log.v("IAMClientPauseView", "IAMClientPauseView SourceActivity");
    }

    public void onKdtArrayUpdated() {
        Log.v("AMClientKDTArrayUpdated", "AMClientKDTArrayUpdated SourceActivity");
    }

    public void onTransferPaused() {
        Log.v("AMClientTransferPaused", "AMClientTransferPaused SourceActivity");
    }

    /**
     * WifiJoiner succeeded: the progress text is replaced, and the connect waits 1000 ms on the
     * main handler before starting.
     */
    @Override
    public void onConnected() {
        logWriter.write("Successfully join user WiFi network");
        dismissProgress();
        showProgress("" + getString(R.string.please_wait_connecting));
        handler.postDelayed(() -> connectToReceiver(), 1000L);
    }

    /**
     * Uses receiverIp and receiverName saved from the payload by handleQrCode, since the Wi-Fi
     * join in between does not carry them.
     */
    private void connectToReceiver() {
        logWriter.write("Receiver device => " + receiverName + " , Receiver IP => " + receiverIp);
        SenderSession.getInstance().listener = sourceActivity;
        SenderSession.getInstance().setRemoteName(receiverName);
        SenderSession.getInstance().stop();
        SenderSession.getInstance().startClient();
        boolean res = SenderSession.getInstance().connect(receiverIp);
        logWriter.write("Connection request status => " + res);
    }

    /**
     * A failed request offers Wi-Fi settings. A reply with success 1 carries the payload in
     * qr_code, which passes the same write-settings and location gates as a scan; -2 shows the
     * expired-code message, any other value the re-enter message, and unparsable JSON a generic
     * error.
     */
    @Override
    public void onTaskComplete(HttpPostTask task) {
        cancelActivation();
        dismissProgress();
        if (task.failed) {
            messageDialog = AppUtils.replaceDialog(this, messageDialog);
            messageDialog.setErrorStyle(false);
            messageDialog.setCancelable(false);

            messageDialog.setTitle(R.string.app_name);
            messageDialog.setDescription(R.string.internet_not_available);
            messageDialog.setPositiveButton(R.string.ok, view -> onInternetUnavailableOk(view));
            messageDialog.setNegativeButton(R.string.cancel, null);
            messageDialog.show();
        } else {
            try {
                JSONObject jObject = new JSONObject(task.result);
                if (jObject.getInt("success") == 1) {
                    qrCodeValue = jObject.getString("qr_code");
                    if (!checkWriteSettings() && checkLocationPermissionOreo(true) && checkLocationEnabledOreo(true)) {
                        handleQrCode(qrCodeValue);
                    }
                } else if (jObject.getInt("success") == -2) {
                    showErrorMessage("", getString(R.string.activation_code_expire_message));

                } else {
                    showErrorMessage(getString(R.string.connection_failed), getString(R.string.please_try_again_and_carefully_reenter_the_code));

                }
            } catch (JSONException e) {
                e.printStackTrace();
                showErrorMessage(getString(R.string.error), getString(R.string.an_error_occurred_try_again));
            }
        }
    }

    private void onInternetUnavailableOk(View view) {
        AppUtils.dismissDialog(messageDialog);
        startActivity(new Intent("android.settings.WIFI_SETTINGS"));
    }

    /**
     * Acts only on a task that is still RUNNING: cancel(true) may interrupt it, and suppressing
     * its callback and clearing its listener detach it from this screen before the reference is
     * dropped.
     */
    public final void cancelActivation() {
        if (activationTask != null && activationTask.getStatus() == AsyncTask.Status.RUNNING) {
            try {
                activationTask.cancel(true);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            activationTask.suppressCallback();
            activationTask.listener = null;
            activationTask = null;
        }
    }

    /**
     * An empty title leaves the dialog's title unset; the OK button uses the dialog's default
     * action.
     */
    public final void showErrorMessage(String title, String message) {
        messageDialog = AppUtils.replaceDialog(this, messageDialog);
        messageDialog.setErrorStyle(true);
        if (!title.isEmpty()) {
            messageDialog.setTitleText(title);
        }
        messageDialog.setDescriptionText(message);
        messageDialog.setPositiveButtonDefault(R.string.ok);
        messageDialog.show();
    }

    /**
     * Connection refused or host unreachable. The hotspot network binding is undone only when a
     * hotspot-initiated connect was pending, and the network receiver is dropped. The text is the
     * host message when unreachable, otherwise the ensure-network text if ssidConfirmed, otherwise
     * the host message; e.g. a refusal after Continue on the uncertain-SSID dialog shows the
     * ensure-network text.
     */
    @Override
    public void reportFlags(String message, boolean rejected, boolean unreachable) {
        logEvent("rejection");
        logWriter.write("Connection Rejected: " + message);
        connectionAccepted = false;
        if (awaitingConnection) {
            resetNetworkBinding();
        }
        dismissWaitDialog();
        if (networkReceiver != null && networkReceiver.registered) {
            networkReceiver.unregister(getApplicationContext());
        }
        connectionRejected = true;
        String description = unreachable ? getString(R.string.unable_to_connect_with_host)
                : ssidConfirmed ? getString(R.string.ensure_connected_network_description)
                : getString(R.string.unable_to_connect_with_host);
        showDialogWithOk(description, view -> onRejectionOk(view));
    }

    /**
     * Clears the rejection flag; unless App's isLoadingContactsFlag is set, it detaches and stops
     * the session and clears the inputs for a new attempt.
     */
    private void onRejectionOk(View view) {
        connectionRejected = false;
        AppUtils.dismissDialog(messageDialog);
        if (!App.getInstance().isLoadingContactsFlag) {
            Log.v("delegate", "delegate null line 399");
            SenderSession.getInstance().listener = null;
            SenderSession.getInstance().stop();
            resetInputIfNotConnected(true);
        }
    }

    /**
     * From here on, the empty StatusListener callbacks are events this screen ignores;
     * reportMessage, reportFlags and logError are the ones that drive it.
     */
    @Override
    public void onConnect() {

    }

    @Override
    public void onDisconnect() {

    }

    @Override
    public void reportDuration(long timeMS) {

    }

    @Override
    public void onTimeout() {

    }

    @Override
    public void reportPercent(int percent) {

    }

    @Override
    public void reportTag(String tag) {

    }

    public void reportResult(boolean success, String reason) {

    }

    @Override
    public void reportRate(double rate) {

    }

    @Override
    public void reportDetail(String s) {

    }

    @Override
    public void reportHost(String s) {

    }

    @Override
    public void reportScore(String name, double score) {

    }

    @Override
    public void reportLabel(String s) {

    }

    @Override
    public void onFinish() {

    }

    @Override
    public void reportLevel(int level) {

    }

    @Override
    public void reportSummary(ArrayList<String> summary) {

    }

    @Override
    public void reportPair(boolean success, boolean resume) {

    }

    @Override
    public void reportProgress(int progress) {

    }

    @Override
    public void reportCount(int count) {

    }

    public void reportLabelIndex(int offset) {

    }

    @Override
    public void onDone() {

    }

    @Override
    public void reportValue(double rate) {

    }

    @Override
    public void reportPairStrings(String name, String password) {

    }

    @Override
    public void onReset() {

    }

    @Override
    public void onStarted() {

    }

    @Override
    public void reportIndex(int index) {

    }

    /**
     * Default cancel listener for showWaitDialog, so cancelling a wait dialog does nothing beyond
     * closing it.
     */
    public static void ignoreCancel(DialogInterface arg0) {
    }

    @Override
    public void onWifiDisconnected() {
        binding.activationCode.lblConnectionStatus.setText(R.string.your_device_connection_is_unknown);
    }

    /**
     * On Oreo and later the label names the SSID only when location permission and services are
     * both available; otherwise it shows the same unknown-connection text as a disconnect.
     */
    @Override
    public void onWifiConnected() {
        if (AppUtils.isOreoOrLater()) {
            if (PermissionUtils.hasAllPermissions(this, PermissionUtils.locationPermissions()) && AppUtils.isLocationEnabled(getApplicationContext())) {
                String ssid = AppUtils.takePasswordOf(AppUtils.getWifiSsid(getApplicationContext()));
                String description = String.format(getString(R.string.your_device_is_connected_to_the), ssid);
                binding.activationCode.lblConnectionStatus.setText(description);
            } else {
                onWifiDisconnected();
            }
        } else {
            String ssid = AppUtils.takePasswordOf(AppUtils.getWifiSsid(getApplicationContext()));
            String description = String.format(getString(R.string.your_device_is_connected_to_the), ssid);
            binding.activationCode.lblConnectionStatus.setText(description);
        }
    }

    /**
     * Session dropped or failed: a toast appears only if a connection had been accepted, then the
     * session is detached and stopped. The inputs are cleared unless a rejection dialog is pending
     * or App's isLoadingContactsFlag is set.
     */
    @Override
    public void logError(String message) {
        logEvent("connectionDisconnected");
        dismissWaitDialog();
        if (connectionAccepted) {
            if (App.getInstance().isConnected) {
                Toast.makeText(this, R.string.disconnected_from_host, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.disconnected_from) + " " + message, Toast.LENGTH_SHORT).show();
            }
        }
        logWriter.write("Connection Disconnect: " + message);

        connectionAccepted = false;

        Log.v("delegate", "delegate null line 530");
        SenderSession.getInstance().listener = null;
        SenderSession.getInstance().stop();
        if (!App.getInstance().isLoadingContactsFlag && !connectionRejected) {
            resetInputIfNotConnected(true);
        }
    }

    /**
     * Connection accepted: discovery is stopped with its listener cleared, the dashboard intent
     * gets a copy of this activity's intent extras, the network receiver is dropped, and this
     * screen closes.
     */
    @Override
    public void reportMessage(String message) {
        logWriter.write("Connection Accepted: " + message);

        Log.v("IAMClientPauseView", "connectionRequestAccepted");

        connectionAccepted = true;
        if (discoveryAgent != null) {
            discoveryAgent.listener = null;
            discoveryAgent.stop();
        }
        // The dashboard is started before closeScreen, so the session outlives this screen;
        // SenderSession's listener is not cleared here.
        Intent i = IntentFactory.srDashboardIntent(sourceActivity);
        i.putExtras(this.getIntent());
        startActivity(i);
        if (networkReceiver != null) {
            if (networkReceiver.registered) {
                networkReceiver.unregister(getApplicationContext());
            }
        }

        closeScreen();

    }

    @Override
    public void reportBatch(ArrayList<String> batch) {
    }

    @Override
    public void reportAll(ArrayList<String> all) {
    }

    @Override
    public void reportAddress(String address) {

    }

    @Override
    public void reportRange(String unit, long start, long finish) {

    }

    @Override
    public void reportNamed(String name, int id) {

    }

    @Override
    public void reportItems(ArrayList<String> items) {

    }

    @Override
    public void reportSized(int id, long size) {
    }

    @Override
    public void reportNames(ArrayList<String> names) {
    }

    @Override
    public void reportList(ArrayList<String> list) {
    }

    @Override
    public void reportTotal(int total) {

    }

    @Override
    public void reportTitle(String file) {

    }

    @Override
    public void reportSizedName(String name, long size) {
    }

    public void reportFileSize(String name, long size) {
    }

    public void reportState(boolean done) {

    }

    public void onDisconnected() {

    }

    @Override
    public void onIdle() {

    }

    public void onPaired() {

    }

    public void onCancelled() {

    }

    public void onCompleted() {

    }

    @Override
    public void onRefresh() {

    }

    public void onRetry() {

    }

    @Override
    public void reportCode(int errorCode) {

    }

    @Override
    public void reportFlagged(boolean flagged, int start) {
        Log.v("InAppPurchase", "AMClientWaitForInAppPurchase, " + getSourceName());
    }

    @Override
    public void reportError(String error) {

    }

    public void reportName(String p) {

    }

    public void reportSender(String s) {

    }

    public void reportStatus(String s) {

    }

    public void reportPath(String s) {

    }

    /**
     * Returned as this screen's name and used as the prefix of the logEvent tag.
     */
    @Override
    public String getSourceName() {
        return "SourceActivity";
    }

    /**
     * Overwrites waitDialog without dismissing an earlier one, so callers call dismissWaitDialog
     * first, as connectToHotspot does. A null cancel listener is replaced by ignoreCancel.
     */
    public final void showWaitDialog(final String title, final String message, final boolean indeterminate, final boolean cancelable, final boolean touchClose, DialogInterface.OnCancelListener listener) {
        waitDialog = ProgressDialog.show(sourceActivity, title, message, indeterminate, cancelable);
        waitDialog.setCanceledOnTouchOutside(touchClose);
        if (listener == null) {
            listener = SourceActivity::ignoreCancel;
        }
        waitDialog.setOnCancelListener(listener);
    }

    /**
     * Dismisses BaseActivity's progress and this screen's wait dialog, then clears the reference;
     * a second call finds nothing to dismiss.
     */
    public final void dismissWaitDialog() {
        dismissProgress();
        if (waitDialog != null) {
            if (waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
        }
        waitDialog = null;
    }

    @Override
    public void logInfo(String message) {
        NoOpLogger.logMessage(AppUtils.getAndroidId(), SenderSession.getInstance().getRemoteDeviceId());
        NoOpLogger.logError(AppUtils.getNetworkOperatorName(),
                SenderSession.getInstance().getRemoteToken());
    }

    /**
     * In discovery mode nothing changes; in code-entry mode all six boxes are cleared.
     */
    public final void resetInputIfNotConnected(boolean executePendingBindings) {
        if (App.getInstance().isConnected) return;

        clearInputs();
    }

    /**
     * Setting empty text leaves each box with length 0, so the focus watchers do not move focus,
     * and focus ends on the first box.
     */
    public final void clearInputs() {
        binding.activationCode.txtCode1.setText("");
        binding.activationCode.txtCode2.setText("");
        binding.activationCode.txtCode3.setText("");
        binding.activationCode.txtCode4.setText("");
        binding.activationCode.txtCode5.setText("");
        binding.activationCode.txtCode6.setText("");
        binding.activationCode.txtCode1.requestFocus();
    }

    /**
     * Passing null removes any process-wide network binding: API 23 and later use
     * bindProcessToNetwork, and API 21–22 use the older static setProcessDefaultNetwork.
     */
    public final void resetNetworkBinding() {
        if (AppUtils.isMarshmallowOrLater()) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            connectivityManager.bindProcessToNetwork(null);
        } else if (AppUtils.isLollipopOrLater()) {
            ConnectivityManager.setProcessDefaultNetwork(null);
        }
    }

    public final void showMessageDialog(String title, String description, View.OnClickListener listener) {
        showDialogWithButton(title, description, getString(R.string.ok), listener);
    }

    /**
     * WifiJoiner failed: an authentication error shows the wrong-password text, and any other
     * error shows the failed-to-connect text with joinSsid. OK clears the inputs.
     */
    @Override
    public void onFailure(WifiConnectError errorCode) {
        logWriter.write("failed join user WiFi network due to " + errorCode);
        String message;
        if (errorCode == WifiConnectError.AUTHENTICATION_ERROR_OCCURRED) {
            message = getString(R.string.wrong_password_of_network);
        } else {
            message = String.format(getString(R.string.failed_to_connect_with_network), joinSsid);
        }
        dismissProgress();
        messageDialog = AppUtils.replaceDialog(this, messageDialog);
        messageDialog.setCancelable(false);
        messageDialog.setErrorStyle(true);
        messageDialog.setDescriptionText(message);
        messageDialog.setPositiveButton(R.string.ok, view -> onJoinFailedOk(view));
        messageDialog.show();
    }

    private void onJoinFailedOk(View view) {
        AppUtils.dismissDialog(messageDialog);
        resetInputIfNotConnected(true);
    }

    /**
     * Shared body for non-cancelable, error-styled dialogs with a title, a description and one
     * button.
     */
    public final void showDialogWithButton(String title, String description, String buttonText, View.OnClickListener listener) {
        messageDialog = AppUtils.replaceDialog(this, messageDialog);
        messageDialog.setCancelable(false);
        messageDialog.setErrorStyle(true);
        messageDialog.setTitleText(title);
        messageDialog.setDescriptionText(description);
        messageDialog.setPositiveButtonText(buttonText, listener);
        messageDialog.show();
    }

    /**
     * Skipped while the activity is finishing; unlike showDialogWithButton, this has no title or
     * error style.
     */
    public final void showDialogWithOk(String message, View.OnClickListener listener) {
        if (isFinishing()) return;
        messageDialog = AppUtils.replaceDialog(sourceActivity, messageDialog);
        messageDialog.setCancelable(false);
        messageDialog.setDescriptionText(message);
        messageDialog.setPositiveButton(R.string.ok, listener);
        messageDialog.show();
    }

    /**
     * The analytics event name is the banner's ad-type name from transferService followed by the
     * click suffix; onBannerFilled builds its name the same way with the filled suffix.
     */
    @Override
    public void onBannerClick() {
        String adName = App.getInstance().transferService.getAdTypeName(AdType.Banner) + AnalyticsEvents.bnr_ad_click;
        Analytics.INSTANCE.logEvent(adName, null);
    }

    @Override
    public void onBannerFilled() {
        String adName = App.getInstance().transferService.getAdTypeName(AdType.Banner) + AnalyticsEvents.banr_ad_filled;
        Analytics.INSTANCE.logEvent(adName, null);
    }

    // SenderSession events this screen does not act on
    @Override
    public void onPause2() {
    }

    @Override
    public void onResume2() {
    }

    @Override
    public void onCancel2() {
    }

    @Override
    public void onStart2() {
    }

    @Override
    public void reportFailure(int code, String message, Boolean success, Error error) {
    }

    @Override
    public void reportStep(int step) {
    }

    @Override
    public void logTrace(String message) {
    }

    @Override
    public void logDebug(String message) {
    }

    @Override
    public void logWarning(String message) {
    }

    @Override
    public void onEnd() {
    }

    @Override
    public void logNotice(String message) {
    }
}

/*
 * Runs the receiving side of a device-to-device connection: it brings up the network mode
 * (internet, local Wi-Fi or hotspot), describes this device as JSON, posts that to an activation
 * URL, and shows the returned verification code with the network credentials. Calls go in a fixed
 * order: onCreate runs init, which binds views and creates the handler and Wi-Fi receiver. Then
 * each onResume runs refreshConnectionState, which calls updateQr, which starts the HttpPostTask
 * whose result arrives in onTaskComplete. TransferManager then reports incoming peers through
 * onItemAdded; accepting opens the dashboard, while rejecting waits for onReset to close the
 * screen. One shared MessageDialog, one progress dialog and the last IP/SSID pair are reused
 * across all these paths. onDestroy detaches everything and stops the network session when no
 * connection was made.
 */
package com.zenvira.smartio.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.zenvira.smartio.greenrobot.GRApplication;
import com.zenvira.smartio.models.TransferProtocol;
import com.zenvira.smartio.util.BillingErrorCode;
import com.zenvira.smartio.util.HotspotUtils;
import com.zenvira.smartio.util.JsonHelper;
import com.zenvira.smartio.util.WifiApState;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.my.hi.data.transfer.client.R;

import ads.AdDelegate;
import ads.AdSession;
import ads.AdType;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.transfer2.AccountName;
import app.transfer2.CategoryList;
import app.transfer2.RequestQueue;
import app.transfer2.TransferListener;
import app.transfer2.TransferManager;

import app.sync.AppModeHelper;
import app.sync.AsyncTaskUtils;
import app.sync.BannerAds;
import app.sync.BillingManager;
import app.sync.DeviceInfo;
import app.sync.Dialogs;
import app.sync.HttpPostTask;
import app.sync.IntentFactory;
import app.sync.LogFileWriter;
import app.sync.PrefsStore;
import app.sync.TimeoutManager;
import app.sync.ViewBackgrounds;

import app.transfer.SmartioConfig;
import app.ui.MessageDialog;

import app.analytics.Analytics;
import app.events.AnalyticsEvents;
import app.billing.BillingListener;
import callbacks.TimeoutListener;

public class TargetActivity extends BaseActivity implements TransferListener, BillingListener, HttpPostTask.TaskListener, TimeoutListener, AdDelegate
{
    /**
     * Created in init and registered only in the local Wi-Fi branch of refreshConnectionState;
     * onDestroy unregisters it and drops the reference.
     */
    public WifiStateReceiver wifiReceiver;

    public ConstraintLayout verificationCodeLayout;
    public ConstraintLayout qrCodeLayoutView;
    public RelativeLayout internetLayoutView;
    public LinearLayout adLayout;

    public RelativeLayout networkInfoLayout;
    public LinearLayout networkPasswordLayout;
    public LinearLayout networkSecurityLayout;
    public AppCompatTextView verificationCodeInfoText;
    public AppCompatTextView networkSsidText;
    public AppCompatTextView networkPasswordText;
    public AppCompatTextView networkSecurityText;
    public AppCompatTextView verificationCodeText;
    public TextView scanTextView;

    /**
     * lastIpAddress and lastNetworkSsid let updateQr skip a new activation request when neither
     * the IP nor the SSID has changed since the last one it sent.
     */
    public String lastIpAddress;
    public String lastNetworkSsid;

    /**
     * Built by startTapSequence, started by replayTapSequenceIfIdle and set to null in onDestroy,
     * so every user must null-check it.
     */
    public TapTargetSequence tapTargetView;

    /**
     * Self-reference set in onCreate; finishActivity clears it after the first finish, so later
     * calls fall through to a plain finish().
     */
    public TargetActivity ownerActivity;

    /**
     * Read from the EXTRA_AS_TRIAL_BOOL intent extra in init; it is passed on to the dashboard and
     * turns on TransferManager trial mode when the client is started.
     */
    public boolean trialMode;

    public TextView deviceNameText;
    public TextView waitingText;
    public TextView noNetworkText;
    /**
     * Ten-second TimeoutManager that polls the hotspot; onTimeout re-arms it while the hotspot is
     * up, and onDestroy resets and clears it.
     */
    public TimeoutManager retryTimer;

    /**
     * Latch that makes showHotspotOffDialog act only once per activity, whether the timer or the
     * hotspot-stopped listener reaches it first.
     */
    public boolean hotspotErrorShown;

    /**
     * Created in init during onCreate, so it posts to the main thread; it carries the one-second
     * request retry, the delayed connection packets and the receiver's QR refresh.
     */
    public Handler handler;

    /**
     * Counts failed activation requests in onTaskComplete; the third failure shows the no-internet
     * dialog instead of retrying.
     */
    public int ipRetryCount;

    /**
     * When set, onDestroy ends its connection and clears it.
     */
    public BillingManager bannerAd;

    /**
     * Cancelled and cleared before refreshConnectionState or onUrlChanged change the connection
     * state.
     */
    public AlertDialog alertDialog = null;
    /**
     * The one "please wait" dialog; every place that shows a new one first dismisses the old one
     * if it is showing, so two never stack.
     */
    public ProgressDialog progressDialog9;
    /**
     * The activation POST in flight, if any; cancelWebRequest cancels and detaches it before a new
     * one is created.
     */
    public HttpPostTask webRequest;

    /**
     * The single message dialog; most paths swap it through AppUtils.replaceDialog so only one is
     * on screen at a time.
     */
    public MessageDialog activeDialog;

    public LogFileWriter logger;

    /**
     * Banner session returned by BannerAds.loadBanner; it is handed back to
     * BannerAds.destroyBanner in onDestroy.
     */
    public AdSession adController;

    /**
     * True while the tap sequence is on screen; the back key, the replay button and the cancel
     * handler all read it to decide what to do.
     */
    public boolean tapSequenceActive;

    /**
     * The restart task only wraps resetNetworkSession; onDestroy runs it on a new thread when
     * TransferManager has no active connection.
     */
    public TargetActivity()
    {
        ipRetryCount = 0;
        restartRunnable = () -> resetNetworkSession();
    }


    public Runnable restartRunnable;

    /**
     * Hotspot watching is set up only when the device is not in internet mode and is not reusing
     * an existing network. In that case it registers a hotspot-stopped callback on API 26 and
     * later, and starts the ten-second poll.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_target);
        // Keeps the display awake while the screen waits for a peer to scan and connect.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Log.v("relaunchAfterCrash", getSourceName() + ", onCreate");

        this.ownerActivity = this;

        logger = App.getInstance().logger;
        logger.write("TargetActivity");
        int sdkVersion = Build.VERSION.SDK_INT;

        // When isConnected is true, init shows the internet layout instead of the activation code,
        // so no hotspot needs watching.
        if (!App.getInstance().isConnected)
        {
            // With isLoadingContactsFlag set, the existing network is kept; resetNetworkSession
            // also skips stopping the hotspot in this case.
            if (!App.getInstance().isLoadingContactsFlag)
            {
                if (sdkVersion >= 26)
                {
                    HotspotUtils.setOnHotspotStoppedListener(() -> showHotspotOffDialog());
                }

                // 10000L is ten seconds; each onTimeout either re-arms the timer or shows the
                // hotspot-off dialog.
                retryTimer = new TimeoutManager(10000L, this);
                retryTimer.schedule();
            }
            else
            {
                logger.write("-> Using Existing network");
            }
        }

        // init must run before startTapSequence and before any onResume, because it binds the
        // views and creates the handler and receiver that later code uses without null checks.
        init();
        startTapSequence();

        Analytics.INSTANCE.logEvent(AnalyticsEvents.rcvr_actvn_view, null);

        // adLayout is bound in init, so the banner can only be loaded after it.
        adController = BannerAds.loadBanner(this, this, adLayout);
    }

    @Override
    public String getSourceName()
    {
        return "TargetActivity";
    }

    /**
     * These static helpers only forward to instance members; the anonymous receiver, cancel
     * listener and tap-sequence listener below reach the activity through them.
     */
    public static void dismissRequestDialog(TargetActivity activity) {
        activity.dismissActiveDialog();
    }

    public static Handler getHandler(TargetActivity activity) {
        return activity.handler;
    }

    public static void showErrorDialog(TargetActivity activity, String title, String message) {
        activity.showDialog(title, message);
    }

    public static ProgressDialog getProgressDialog(TargetActivity activity) {
        return activity.progressDialog9;
    }

    public static TargetActivity getOwnerActivity(TargetActivity activity) {
        return activity.ownerActivity;
    }

    public static LogFileWriter getLogger(TargetActivity activity) {
        return activity.logger;
    }

    public static MessageDialog getActiveDialog(TargetActivity activity) {
        return activity.activeDialog;
    }

    public static void updateQrCode(TargetActivity activity, String ip, TransferProtocol protocol, String name, boolean updateCompulsory) {
        activity.updateQr(ip, protocol, name, updateCompulsory);
    }

    /**
     * Returns the value it stored, so callers can use the assignment as an expression.
     */
    public static boolean setTapSequenceActive(TargetActivity activity, boolean active) {
        activity.tapSequenceActive = active;
        return active;
    }


    public static void showTapSequence(TargetActivity activity) {
        activity.startTapSequence();
    }

    public static void onTapSequenceCanceled(TargetActivity activity) {
        activity.onTapSequenceDismissed();
    }

    /**
     * Stores the new progress dialog and returns it, so a caller can show and keep it in one
     * expression.
     */
    public static ProgressDialog setProgressDialog(TargetActivity activity, ProgressDialog dialog) {
        activity.progressDialog9 = dialog;
        return dialog;
    }

    @Override
    public void onBannerFilled()
    {
        // The analytics event name is the banner ad type name with the filled-event suffix
        // appended.
        String eventName = App.getInstance().transferService.getAdTypeName(AdType.Banner) + AnalyticsEvents.banr_ad_filled;
        Analytics.INSTANCE.logEvent(eventName, null);
    }

    @Override
    public void onBannerClick() {
        String event = App.getInstance().transferService.getAdTypeName(AdType.Banner) + AnalyticsEvents.bnr_ad_click;
        Analytics.INSTANCE.logEvent(event, null);
    }

    /**
     * The purchase flag is stored in preferences before openConnectedActivity finishes this
     * screen, so later launches see the app as purchased; the peer is then told through
     * sendInAppStatus.
     */
    @Override
    public void onPurchaseComplete(boolean isAdSuccess)
    {
        handlePurchase();

        PrefsStore.getInstance().put("is-app-purchased", Boolean.TRUE);

        openConnectedActivity();
        TransferManager.getInstance().sendInAppStatus(false, 1);
    }

    public final void handlePurchase()
    {
    }

    /**
     * True on API 26 (O) and later; onResume then blocks on the location dialog until location
     * services are on.
     */
    public final boolean isLocationRequired()
    {
        int sdkVersion = Build.VERSION.SDK_INT;
        return sdkVersion >= Build.VERSION_CODES.O;
    }

    /**
     * On Android 11 and later it asks isHotspotActive; earlier versions read the AP state, where
     * ENABLING counts as alive so a hotspot that is still starting does not raise the dialog. The
     * dialog goes through runOnUiThread so it is shown on the main thread whichever thread
     * delivers the timeout; otherwise the timer is re-armed for another ten seconds.
     */
    @Override
    public void onTimeout(int state) {
        if (AppUtils.isAndroid11OrLater()) {
            boolean isShow = HotspotUtils.isHotspotActive(getApplicationContext());
            if (!isShow) {
                runOnUiThread(() -> showHotspotOffDialog());
            } else {
                retryTimer.schedule();
            }
        } else {
            WifiApState apState = HotspotUtils.getWifiApState(getApplicationContext());
            if (WifiApState.WIFI_AP_STATE_ENABLED == apState || apState == WifiApState.WIFI_AP_STATE_ENABLING)
            {
                retryTimer.schedule();
            }
            else
            {
                runOnUiThread(() -> showHotspotOffDialog());
            }
        }
    }

    /**
     * Category results are not used here; the capability request made in init and
     * onRemoteIdReceived is handled elsewhere.
     */
    @Override
    public void onCategoriesSelected(String categoryName, boolean success, ArrayList<String> categories, boolean isProgress, boolean isStep) {

    }

    /**
     * The finished task is detached first, so the field is clear before a retry or a dialog. A
     * failed request is retried after one second; for example, the first and second failures bring
     * ipRetryCount to 1 and 2 and schedule checkRequest, and the third shows the no-internet
     * dialog. A reply counts as good only if it parses and has "success" equal to 1 and a "code"
     * string.
     */
    @Override
    public void onTaskComplete(HttpPostTask task)
    {
        cancelWebRequest();

        if (task.failed)
        {
            ++ipRetryCount;
            if (ipRetryCount >= 3) {
                dismissProgress();
                activeDialog = AppUtils.replaceDialog(this, activeDialog);
                activeDialog.setErrorStyle(true);
                activeDialog.setTitle(R.string.app_name);
                activeDialog.setDescription(R.string.internet_not_available);
                // Settings opens the system Wi-Fi screen and leaves the dialog up; OK dismisses it
                // and closes this screen.
                activeDialog.setNegativeButton(R.string.settings, v -> onOpenWifiSettings(v));
                activeDialog.setPositiveButton(R.string.ok, v -> onInternetErrorOk(v));
                activeDialog.show();
            } else {
                // checkRequest forces updateQr, because the IP and SSID were already saved by the
                // failed attempt and would otherwise be skipped as unchanged.
                handler.postDelayed(() -> checkRequest(), 1000);

            }
        }
        else
        {
            dismissProgress();

            // Starts as an error, so any reply that does not reach success == 1, such as success
            // 0, ends in the error dialog.
            boolean responseError = true;

            try
            {
                JSONObject object = new JSONObject(task.result);
                int success = object.getInt("success");
                if (success == 1)
                {
                    responseError = false;

                    String code = object.getString("code");
                    // The server-issued code is what the other device has to enter; the network
                    // info shown with it comes from showHotspotCredentials.
                    verificationCodeText.setText(code);

                    verificationCodeLayout.setVisibility(View.VISIBLE);
                    networkInfoLayout.setVisibility(View.VISIBLE);

                    showHotspotCredentials();
                }

            }
            catch (JSONException e)
            {
                e.printStackTrace();
                responseError = true;
            }

            if (responseError)
            {
                activeDialog = AppUtils.replaceDialog(this, activeDialog);
                activeDialog.setErrorStyle(true);
                activeDialog.setTitle(R.string.error);
                activeDialog.setDescriptionText(getString(R.string.an_error_occurred_try_again));
                activeDialog.setPositiveButton(R.string.ok, v -> onWebErrorOk(v));
                activeDialog.show();
            }
        }
    }

    /**
     * Like the other empty callbacks in this class, these TransferListener events are received but
     * ignored while the screen waits for a connection request.
     */
    @Override
    public void onMessage(String message) {

    }

    @Override
    public void onSizeUpdate(String name, long size) {

    }

    @Override
    public void onRateUpdate(String name, double rate) {

    }

    @Override
    public void onLevelChanged(int level) {

    }

    /**
     * Billing errors and SKU loading get no response on this screen; only a completed purchase is
     * acted on.
     */
    @Override
    public void onBillingError(BillingErrorCode errorCode)
    {}

    @Override
    public void onSkuDetailsLoaded() {
    }

    @Override
    public void onClosed() {

    }

    @Override
    public void onCountUpdated(int count) {

    }

    @Override
    public void onIndexChanged(int index) {

    }

    @Override
    public void onTitleChanged(String title) {

    }

    @Override
    public void onFinished() {

    }

    @Override
    public void onCancelled() {

    }

    /**
     * A retry from the transfer layer is handled the same way as a reset: the screen is closed.
     */
    @Override
    public void onRetry() {
        onReset();
    }

    public void onSizeKnown(String size) {

    }

    @Override
    public void onStatusText(String text) {

    }

    @Override
    public void onConnectionChanged(boolean connected, int count) {

    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onAborted() {

    }

    public void onCode(int code) {
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onSkipped() {

    }

    @Override
    public void onPaused() {

    }

    public void onResumed() {

    }

    @Override
    public void onWarning(String message) {

    }

    public void onClientDisconnected() {

    }

    /**
     * Ends a rejection: the progress dialog shown by onRejectConnection or the cancel listener is
     * dismissed and the screen finishes.
     */
    @Override
    public void onReset()
    {
        logger.write("Connection Rejection Request Processed");
        if (progressDialog9 != null && progressDialog9.isShowing()) {
            progressDialog9.dismiss();
        }
        finishActivity();
    }

    @Override
    public void onPortChanged(int port) {

    }

    @Override
    public void onFileNameSet(String name)
    {
    }

    @Override
    public void onTransferReady(String path, boolean isDir, String fileName, boolean isReadyUrl, boolean openButton) {

    }

    public void onDisconnected() {

    }

    @Override
    public void onSizeReceived(long size) {

    }

    @Override
    public void onPathReceived(String path) {

    }

    @Override
    public void onBytesTransferred(String size, long numBytes) {

    }

    public void onFileProgress(String name, long bytes) {

    }

    @Override
    public void onFileStarted(String title, boolean isImage, String fileName, boolean overwrite) {

    }

    public void onApplicationReady(GRApplication application) {

    }

    public void onItemsReceived(String[] items) {

    }

    public void onProgressChanged(int progress) {

    }

    public void onStatusChanged(int status) {

    }

    /**
     * A peer's connection request arrives here. A peer version above 1 gets the update-required
     * dialog; for example, version 2 is refused, while version 1 or lower gets the Yes/No prompt.
     * The limit matches the supported_version 1 that buildQrContent puts in the QR payload.
     */
    @Override
    public void onItemAdded(String address, String message, int version) {
        logger.write("Got New Connection Request: " + address + " :: " + message + " :: supported version => " + version);

        // Any previous dialog is dismissed first, because the prompt path builds a fresh
        // MessageDialog directly instead of going through replaceDialog.
        dismissActiveDialog();
        if (1 < version) {
            showDialogWithListener(getString(R.string.update_required), AppUtils.formatAppName(getString(R.string.update_app_message)), v -> onUpdateRequiredDismissed(address, v));
        } else {
            activeDialog = new MessageDialog(this);
            activeDialog.setTitleText(getString(R.string.connection_request));
            activeDialog.setDescriptionText(getString(R.string.accept_connection_from) + "\n" + message + "?");
            activeDialog.setErrorStyle(false);
            activeDialog.setCancelable(false);
            activeDialog.setPositiveButton(R.string.yes, v -> onAcceptConnection(v));
            activeDialog.setNegativeButton(R.string.no, v -> onRejectConnection(address, v));
            // The cancel listener repeats the No path step by step, so a cancelled prompt is
            // treated as a rejection of this address.
            activeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dismissRequestDialog(TargetActivity.this);
                    if (getProgressDialog(TargetActivity.this) != null && getProgressDialog(TargetActivity.this).isShowing()) {
                        getProgressDialog(TargetActivity.this).dismiss();
                    }

                    // The progress dialog can't be cancelled; it stays until onReset dismisses it
                    // after the rejection is processed.
                    setProgressDialog(TargetActivity.this, ProgressDialog.show(getOwnerActivity(TargetActivity.this), "", getString(R.string.please_wait), false, false));
                    getLogger(TargetActivity.this).write("Connection Rejected");
                    TransferManager.getInstance().rejectPeer(address);
                }
            });
            activeDialog.show();
        }
    }

    /**
     * Rejects the peer whose version is too new but leaves this screen open for another device.
     */
    private void onUpdateRequiredDismissed(String address, View v) {
        AppUtils.dismissDialog(activeDialog);
        TransferManager.getInstance().rejectPeer(address);
    }

    /**
     * The connection packets are posted 100 ms later while the dashboard opens right away.
     * onDestroy does not remove that post, so it still runs after this screen has finished.
     */
    private void onAcceptConnection(View v) {
        dismissActiveDialog();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TransferManager.getInstance().sendConnectionPackets();
            }
        }, 100);

        logger.write("Connection Accepted");
        openConnectedActivity();
    }

    /**
     * Shows a blocking progress dialog, then asks TransferManager to reject the peer; the screen
     * closes only when onReset arrives.
     */
    private void onRejectConnection(String address, View v) {
        dismissActiveDialog();
        Analytics.INSTANCE.logEvent(AnalyticsEvents.Conct_Req_No, null);

        if (progressDialog9 != null && progressDialog9.isShowing()) {
            progressDialog9.dismiss();
        }

        progressDialog9 = ProgressDialog.show(ownerActivity, "", getString(R.string.please_wait), false, false);
        logger.write("Connection Rejected");
        TransferManager.getInstance().rejectPeer(address);
    }

    /**
     * Carries the trial flag to the dashboard and logs the accepted-request event; the purchase
     * path also uses this, so it logs the same event.
     */
    public final void openConnectedActivity() {
        Intent intent = IntentFactory.trDashboardIntent(ownerActivity);
        intent.putExtra("EXTRA_AS_TRIAL_BOOL", trialMode);

        // Open the next screen and finish the current activity
        startActivity(intent);
        Analytics.INSTANCE.logEvent(AnalyticsEvents.Conct_Req_Yes, null);
        finishActivity();
    }

    /**
     * Stores the remote platform name, then makes sure estimation data is in place before
     * sendLocation. If both sides run the same OS (case-insensitive) and contacts data is already
     * loaded, it sends at once. Otherwise it builds a key "<remote>_to_<local>" in lower case; for
     * example, remotes "Foo" and local "bar" give "foo_to_bar". On a cached hit it loads that JSON
     * and sends.
     */
    @Override
    public void onRemoteIdReceived(String message)
    {
        App.getInstance().platformName = message;

        String deviceOsName = DeviceInfo.getOsName(false);
        if (message.equalsIgnoreCase(deviceOsName) && App.getInstance().hasContacts) {
            TransferManager.getInstance().sendLocation();
            return;
        }

        message = deviceOsName.toLowerCase();
        final String key = App.getInstance().platformName.toLowerCase() + "_to_" + message;
        if (PrefsStore.getInstance().contains(key))
        {
            App.getInstance().lastDetailJson = PrefsStore.getInstance().getOrDefault(key, "");

            App.getInstance().hasContacts = JsonHelper.loadEstimations(App.getInstance().lastDetailJson);
            TransferManager.getInstance().sendLocation();
        }
        else {
            // Without a cached entry, a non-empty estimated-time config is enough to send the
            // location now; the capability request below is made either way.
            final String configuration = AppUtils.loadEstimatedTimeConfig();
            if (configuration != null && !TextUtils.isEmpty(configuration)) {
                TransferManager.getInstance().sendLocation();
            }

            // This OS comparison is case-sensitive, unlike the equalsIgnoreCase check above, and
            // its result is the flag passed to buildCategoryJson.
            message = CategoryList.buildCategoryJson(deviceOsName.equals(App.getInstance().platformName));
            App.getInstance().requestCapabilities(App.getInstance().platformName, message);
        }
    }

    private void onHotspotOffOk(View v) {
        finishActivity();
    }

    /**
     * Watches the "android.net.wifi.STATE_CHANGE" broadcast while the local Wi-Fi mode is active.
     * The registered flag keeps registration paired: a second startListening does not register
     * twice, and stopListening does nothing if the receiver was never registered.
     */
    public class WifiStateReceiver extends BroadcastReceiver
    {
        public boolean registered;

        public WifiStateReceiver()
        {

        }

        public void startListening()
        {
            if (!registered)
            {
                registered = true;

                IntentFilter filter = new IntentFilter();
                filter.addAction("android.net.wifi.STATE_CHANGE");
                registerReceiver(this, filter);
            }
        }

        public void stopListening()
        {
            if (registered)
            {
                registered = false;
                unregisterReceiver(this);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The lower-cased action is only logged; the logic depends on the NetworkInfo extra
            // alone.
            String action = intent.getAction().toLowerCase();
            Log.v("WifiAction", "action = " + action);
            boolean connected = false;
            String extra = null;
            // A broadcast without this extra, or one that reports a disconnected network, leaves
            // connected false and ends in the error dialog below.
            NetworkInfo info = intent.getParcelableExtra("networkInfo");
            if (info != null)
            {
                if (info.isConnected())
                {
                    // Connected but with no readable SSID still counts as not connected, and the
                    // error dialog then shows the unable-to-get-IP text instead of the default
                    // message.
                    String ssid = AppUtils.getWifiSsid(context);
                    if (ssid == null)
                    {
                        extra = getString(R.string.unable_to_get_ip);
                    }
                    else
                    {
                        connected = true;
                    }

                    if (getProgressDialog(TargetActivity.this) != null && getProgressDialog(TargetActivity.this).isShowing()) {
                        getProgressDialog(TargetActivity.this).dismiss();
                    }

                    if (getActiveDialog(TargetActivity.this) != null && getActiveDialog(TargetActivity.this).isShowing()) {
                        AppUtils.dismissDialog(getActiveDialog(TargetActivity.this));
                    }

                    // The QR refresh is posted even when the SSID is missing; updateQr skips it if
                    // the IP and SSID match the last request, so repeated broadcasts for the same
                    // network do not send the activation again.
                    getHandler(TargetActivity.this).post(new Runnable() {
                        @Override
                        public void run() {
                            String ip = AccountName.getIpAddress(TargetActivity.this);
                            String deviceName = AccountName.getDeviceName(TargetActivity.this, !App.getInstance().isConnected);
                            updateQrCode(TargetActivity.this, ip, TransferProtocol.LOCAL_WIFI, deviceName, false);
                        }
                    });
                }
            }

            if (! connected)
            {
                if (getProgressDialog(TargetActivity.this) != null && getProgressDialog(TargetActivity.this).isShowing()) {
                    getProgressDialog(TargetActivity.this).dismiss();
                }

                String msg = extra;
                if (msg == null)
                {
                    msg = TargetActivity.this.getString(R.string.wifi_not_connected);
                }

                // showErrorDialog goes through showDialog, whose OK button closes the whole
                // screen.
                showErrorDialog(TargetActivity.this, TargetActivity.this.getString(R.string.error), msg);
            }
        }
    }

    private void onInternetErrorOk(View v) {
        AppUtils.dismissDialog(activeDialog);
        finishActivity();
    }

    private void onWebErrorOk(View v) {
        AppUtils.dismissDialog(activeDialog);
        finishActivity();
    }

    private void onDialogOk(View v) {
        AppUtils.dismissDialog(activeDialog);
        finishActivity();
    }

    /**
     * Non-cancelable error dialog whose OK dismisses it and finishes the activity; used for IP and
     * Wi-Fi errors.
     */
    public final void showDialog(String title, String message)
    {
        activeDialog = AppUtils.replaceDialog(this, activeDialog);
        activeDialog.setErrorStyle(true);
        activeDialog.setCancelable(false);
        activeDialog.setTitleText(title);
        activeDialog.setDescriptionText(message);
        activeDialog.setPositiveButton(R.string.ok, v -> onDialogOk(v));
        activeDialog.show();
    }

    /**
     * Same dialog as showDialog, but OK runs the caller's listener, which must dismiss the dialog
     * itself.
     */
    public final void showDialogWithListener(String title, String message, View.OnClickListener listener)
    {
        activeDialog = AppUtils.replaceDialog(this, activeDialog);
        activeDialog.setCancelable(false);
        activeDialog.setErrorStyle(true);
        activeDialog.setTitleText(title);
        activeDialog.setDescriptionText(message);
        activeDialog.setPositiveButton(R.string.ok, listener);
        activeDialog.show();
    }

    /**
     * Opens the system Wi-Fi settings without dismissing the dialog, so it is still there when the
     * user comes back.
     */
    private void onOpenWifiSettings(View v) {
        Intent wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");
        startActivity(wifiSettingsIntent);
    }

    /**
     * Dismisses the prompt and opens location settings; the check runs again in onResume when the
     * user returns.
     */
    private void onOpenLocationSettings(View v) {
        AppUtils.dismissDialog(activeDialog);
        AppUtils.openLocationSettings(this);
    }

    @Override
    public void onCountChanged(int count) {

    }

    /**
     * Only dismisses the dialog; the screen stays in the no-SD-card state set by
     * showNoSdCardState.
     */
    private void onSdCardErrorOk(View v) {
        dismissActiveDialog();
    }

    /**
     * Runs on every resume, so coming back from Wi-Fi or location settings rechecks everything. On
     * API 26 and later, location services must be on before refreshConnectionState is allowed to
     * run.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        App.getInstance().isHostMode = true;

        if (isLocationRequired() && ! AppUtils.isLocationEnabled(this))
        {
            logger.write("Required Location and location is not turn on");
            showLocationRequiredDialog();
        }
        else
        {
            refreshConnectionState();
        }
    }

    /**
     * Teardown order: detach the web request, unregister the receiver, stop the hotspot timer and
     * dismiss the dialog. Then, only if TransferManager has no active connection,
     * resetNetworkSession runs on a background thread. An accepted connection keeps its network
     * for the dashboard.
     */
    @Override
    public void onDestroy() {
        tapTargetView = null;

        cancelWebRequest();

        if (wifiReceiver != null)
        {
            wifiReceiver.stopListening();
            wifiReceiver = null;
        }

        if (retryTimer != null)
        {
            retryTimer.reset();
            retryTimer = null;
        }

        dismissActiveDialog();
        TransferManager transferManager = TransferManager.getInstance();
        if (!transferManager.hasActiveConnection()) {
            (new Thread(this.restartRunnable)).start();
        }

        if (bannerAd != null) {
            bannerAd.endConnection();
            bannerAd = null;
        }

        BannerAds.destroyBanner(adController, this);

        super.onDestroy();
    }

    /**
     * The hotspot is stopped only if this screen did not reuse an existing network. Clearing the
     * delegate stops TransferManager from calling back into a destroyed activity.
     */
    private void resetNetworkSession() {
        if (!App.getInstance().isLoadingContactsFlag) {
            HotspotUtils.stopHotspot(this.getApplicationContext());
        }

        TransferManager.getInstance().delegate = null;
        TransferManager.getInstance().cancelPendingTimer();
    }

    /**
     * If the tap sequence is showing, Back cancels it and returns false without finishing the
     * screen. The flag is cleared first, so the cancel callback that follows does nothing. If the
     * flag is set but no sequence exists, or the sequence is not active, Back logs and closes the
     * screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Deactivate the tap sequence if pressed
            if (tapSequenceActive)
            {
                tapSequenceActive = false;
                if (tapTargetView != null)
                {
                    tapTargetView.cancel();
                    return false;
                }
            }

            logger.write("Back Clicked");

            finishActivity();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handled only in server mode. A failure that is not a disk error is logged with the error's
     * message, turns on file logging and shows the error dialog. A disk-flagged result for the
     * device-name request carries JSON instead: a non-empty "name" updates the label and the
     * server is toggled. A reply that does not parse skips both steps.
     */
    @Override
    public void onFailure(int requestCode, String message, Boolean diskError, Error mClient)
    {
        if (TransferManager.getInstance().serverMode)
        {
            if (progressDialog9 != null && progressDialog9.isShowing())
            {
                progressDialog9.dismiss();
            }

            if (! diskError)
            {
                logger.write("Web Error" + mClient.getMessage());
                logger.enabled = true;
                Dialogs.showErrorDialog(this, mClient, true);
            }
            else if (requestCode == SmartioConfig.deviceNameRequestCode)
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(message);
                    String name = jsonObject.getString("name");
                    if (name != null && name.length() > 0)
                    {
                        deviceNameText.setText(name);
                    }

                    TransferManager.getInstance().startOrStopServer();

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Runs once per activity because of the latch. It stops the pending request and progress
     * dialog, then shows a non-cancelable dialog whose OK finishes the screen. If the activity is
     * already finishing, no dialog is shown and the screen is just finished.
     */
    public final void showHotspotOffDialog()
    {
        if (this.hotspotErrorShown) {
            return;
        }

        hotspotErrorShown = true;
        cancelWebRequest();

        dismissProgress();
        activeDialog = AppUtils.replaceDialog(this, activeDialog);
        activeDialog.setErrorStyle(true);
        activeDialog.setCancelable(false);
        activeDialog.setDescription(R.string.unfortunately_hotspot_has_been_turn_off);
        activeDialog.setPositiveButton(R.string.ok, v -> onHotspotOffOk(v));
        if (! isFinishing())
        {
            activeDialog.show();
        }
        else
            {
            finishActivity();
        }
    }

    /**
     * Toggles the "no network found" label. The waiting label changes only when
     * isLoadingContactsFlag is set; otherwise it keeps whatever visibility the layout gave it.
     */
    public final void setNetworkUi(boolean connected)
    {
        boolean connecting = App.getInstance().isLoadingContactsFlag;

        if (connected)
        {
            noNetworkText.setVisibility(View.INVISIBLE);
            if (connecting)
            {
                waitingText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            noNetworkText.setText(R.string.no_network_found);
            noNetworkText.setVisibility(View.VISIBLE);
            if (connecting)
            {
                waitingText.setVisibility(View.INVISIBLE);
            }
        }

        Log.v("TargetActivity_", "back from setUI");
    }

    /**
     * The first call finishes through ownerActivity and clears it. Later calls, such as a second
     * dialog button, see null and call finish() directly.
     */
    public final void finishActivity()
    {
        if (ownerActivity != null && ! ownerActivity.isFinishing()) {
            ownerActivity.finish();
            ownerActivity = null;
            return;
        }

        finish();
    }

    public final void dismissActiveDialog()
    {
        AppUtils.dismissDialog(activeDialog);
    }

    /**
     * Only a RUNNING task is cancelled with interruption, and any runtime exception from that is
     * printed. A pending or finished task is still detached: its callback is suppressed and its
     * listener cleared, so a late completion has no path back to onTaskComplete.
     */
    public final void cancelWebRequest()
    {
        if (this.webRequest != null)
        {
            AsyncTask.Status status = this.webRequest.getStatus();
            if (status == AsyncTask.Status.RUNNING)
            {
                try
                {
                    this.webRequest.cancel(true);
                }
                catch (RuntimeException e)
                {
                    e.printStackTrace();
                }
            }

            this.webRequest.suppressCallback();
            this.webRequest.listener = null;
            webRequest = null;
        }
    }


    /**
     * Builds a new sequence every time. continueOnCancel(true) makes a cancel report to the
     * listener, and considerOuterCircleCanceled(true) makes a tap outside the circle count as a
     * cancel. On finish, the flag is cleared and the sequence rebuilt, so the help button can
     * start it again.
     */
    public final void startTapSequence()
    {
        // Create an empty list of tutorial targets
        ArrayList<TapTarget> sequenceList = new ArrayList<>();

        this.tapTargetView = new TapTargetSequence(this);

        this.tapTargetView.targets(sequenceList);
        this.tapTargetView.listener(new TapTargetSequence.Listener()
        {
            @Override
            public void onSequenceFinish()
            {
                // The user reached the end of the sequence
                Log.v("TapTargetView", "onSequenceFinish ");

                setTapSequenceActive(TargetActivity.this, false);
                showTapSequence(TargetActivity.this);
            }

            @Override
            public void onSequenceStep(TapTarget target, boolean targetClicked)
            {
                // The user has clicked on a sequence item and so has progressed to the next sequence item
                Log.v("TapTargetView", "Clicked on " + target.id());
            }

            @Override
            public void onSequenceCanceled(TapTarget target)
            {
                // The user canceled the sequence
                Log.v("TapTargetView", "onSequenceCanceled on " + target.id());
                onTapSequenceCanceled(TargetActivity.this);
            }
        });

        this.tapTargetView.continueOnCancel(true);
        this.tapTargetView.considerOuterCircleCanceled(true);
    }

    /**
     * Acts only if the sequence is still marked active. It clears the flag, cancels the old
     * sequence and builds a fresh one for the next replay; the back key clears the flag first, so
     * its cancel does not get here twice.
     */
    public final void onTapSequenceDismissed()
    {
        if (tapSequenceActive)
        {
            tapSequenceActive = false;

            TapTargetSequence tapSequence = this.tapTargetView;
            if (tapSequence != null) {
                tapSequence.cancel();
                startTapSequence();
            }
        }
    }

    /**
     * Binds every view the other methods use and picks the layout. Internet mode shows the
     * internet panel; otherwise the activation-code panel is shown, and the QR panel is hidden in
     * both cases. It also asks for this device's own capabilities, sizes the QR area, creates the
     * receiver and handler, and reads the trial extra.
     */
    public final void init()
    {
        networkInfoLayout = (RelativeLayout) findViewById(R.id.networkInfoLayout);
        AppCompatTextView wifiNameText = (AppCompatTextView) findViewById(R.id.wifiName);
        AppCompatTextView wifiPasswordText = (AppCompatTextView) findViewById(R.id.wifiPwd);
        AppCompatTextView wifiSecurityText = (AppCompatTextView) findViewById(R.id.wifiSecurity);
        verificationCodeInfoText = (AppCompatTextView) findViewById(R.id.verificationCodeInfo);
        networkSsidText = (AppCompatTextView) findViewById(R.id.networkSSID);
        networkPasswordText = (AppCompatTextView) findViewById(R.id.networkPassword);
        networkSecurityText = (AppCompatTextView) findViewById(R.id.networkSecurity);
        networkPasswordLayout = (LinearLayout) findViewById(R.id.networkPasswordLayout1);
        networkSecurityLayout = (LinearLayout) findViewById(R.id.networkSecurityLayout1);
        verificationCodeText = (AppCompatTextView) findViewById(R.id.verificationCode);
        verificationCodeLayout = (ConstraintLayout) findViewById(R.id.verificationCodeLayout);
        qrCodeLayoutView = (ConstraintLayout) findViewById(R.id.qrCodeLayoutView);
        internetLayoutView = (RelativeLayout) findViewById(R.id.internetLayoutView);
        adLayout = (LinearLayout) findViewById(R.id.layoutAdView);

        if (App.getInstance().isConnected) {
            internetLayoutView.setVisibility(View.VISIBLE);
            qrCodeLayoutView.setVisibility(View.GONE);
            verificationCodeLayout.setVisibility(View.GONE);
            setTitleText(getString(R.string.title_target_activity) + " (" + getString(R.string.internet) + ")");
            ViewBackgrounds.setBackgroundColorRes(getApplicationContext(), adLayout, R.color.colorWhite);
        } else {
            verificationCodeLayout.setVisibility(View.VISIBLE);
            internetLayoutView.setVisibility(View.GONE);
            qrCodeLayoutView.setVisibility(View.GONE);
            ViewBackgrounds.setBackgroundColorRes(getApplicationContext(), adLayout, R.color.zxing_custom_viewfinder_mask);
            verificationCodeInfoText.setText(AppUtils.formatAppName(getString(R.string.receiver_activiation_code_directions)));
            setTitleText(getString(R.string.activation_code));
        }

        setDeviceInfo(App.pageTitle);
        showBackButton();

        // Capabilities for this device's own OS are requested with the same-platform flag set to
        // true; onRemoteIdReceived asks again once the peer's platform is known.
        String deviceOs = DeviceInfo.getOsName(false);
        String data = CategoryList.buildCategoryJson(true);
        App.getInstance().requestCapabilities(deviceOs, data);

        // The QR container's height is set to the width from getQrCodeSize, giving a square area.
        int qrCodeSize = getQrCodeSize();
        ConstraintLayout qrCodeLayout = (ConstraintLayout) findViewById(R.id.qrCodeLayout);
        ViewGroup.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) qrCodeLayout.getLayoutParams();
        layoutParams.height = qrCodeSize;
        qrCodeLayout.setLayoutParams(layoutParams);
        scanTextView = (TextView)findViewById(R.id.scanTextmessage);

        ImageView indicator = (ImageView)findViewById(R.id.imageView);

        // The receiver exists from here on but is registered only by the local Wi-Fi branch of
        // refreshConnectionState.
        wifiReceiver = new WifiStateReceiver();
        handler = new Handler();

        trialMode = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            trialMode = extras.getBoolean("EXTRA_AS_TRIAL_BOOL");
        }

        deviceNameText = (TextView)findViewById(R.id.lblDeviceName);
        waitingText = (TextView)findViewById(R.id.lblWaiting);
        noNetworkText = (TextView)findViewById(R.id.lblNoNetwork);


        // The help button gets its replay handler but is then hidden, so the sequence can't be
        // replayed from it while it stays gone.
        showHelpButton();
        helpButton.setOnClickListener(v -> onReplayTapSequence(v));
        helpButton.setVisibility(View.GONE);

        // SMS mode uses its own hint; otherwise the long app name is inserted into the receiver
        // directions.
        String hint = (AppModeHelper.isSmsMode()) ? getString(R.string.sms_receiver_qr_directions) : String.format(getString(R.string.receiver_qr_directions), getString(R.string.app_name_long));
        scanTextView.setText(hint);
    }

    private void onReplayTapSequence(View v) {
        replayTapSequenceIfIdle();
    }

    /**
     * Does nothing while a sequence is showing; the flag is set before start so a fast second tap
     * is ignored.
     */
    public final void replayTapSequenceIfIdle() {
        if( this.tapSequenceActive) {
            return;
        }

        Log.v("TapTargetView", "sequence is null = " + (this.tapTargetView == null));
        if (this.tapTargetView != null) {
            this.tapSequenceActive = true;
            this.tapTargetView.start();
        }
    }

    /**
     * Non-cancelable prompt; its only button dismisses it and opens the location settings.
     */
    public final void showLocationRequiredDialog()
    {
        activeDialog = AppUtils.replaceDialog(this, activeDialog);
        activeDialog.setErrorStyle(false);
        activeDialog.setTitle(R.string.action_required);
        activeDialog.setDescription(R.string.turn_on_your_location_services_to_proceed_further);
        activeDialog.setCancelable(false);
        activeDialog.setPositiveButton(R.string.ok, v -> onOpenLocationSettings(v));
        activeDialog.show();
    }

    /**
     * In hotspot mode it reads the hotspot config JSON and fills SSID, password and security in
     * that order. If a key is missing, the fields before it are already set and the rest keep
     * their old text; an empty config changes nothing. In other modes it shows the current SSID
     * with double quotes removed, e.g. "\"Home\"" becomes Home, and hides the password and
     * security rows.
     */
    public final void showHotspotCredentials()
    {
        if (App.getInstance().transferProtocol == TransferProtocol.WIFI_HOTSPOT)
        {
            String hotspotInfo = HotspotUtils.getHotspotConfigJson(this.getApplicationContext());

            if (!TextUtils.isEmpty(hotspotInfo))
            {
                try
                {
                    JSONObject jo = new JSONObject(hotspotInfo);
                    networkSsidText.setText(jo.getString("ssid"));
                    networkPasswordText.setText(jo.getString("password"));
                    networkSecurityText.setText(jo.getString("security"));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            String networkSsid = AppUtils.getWifiSsid(getApplicationContext());
            if (networkSsid != null) {
                networkSsid = networkSsid.replace("\"", "");
            }
            networkSsidText.setText(networkSsid);
            networkPasswordLayout.setVisibility(View.GONE);
            networkSecurityLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Chooses one of five outcomes and logs each to RequestQueue: a missing external storage gives
     * the SD-card dialog ("-3"). Internet mode with a network starts a session behind a progress
     * dialog ("0"). Local Wi-Fi with the hotspot on and an IP starts the client and server ("0"
     * with the IP); without an IP it reports "-2". Hotspot mode with an IP starts them the same
     * way. Anything else, including hotspot mode with no IP, marks no network ("-1").
     */
    public final void refreshConnectionState()
    {
        String deviceName = AccountName.getDeviceName(this, ! App.getInstance().isConnected);
        deviceNameText.setText(deviceName);

        if (! AppUtils.isExternalStorageMounted()) {
            logger.write("external Storage Not Available");

            if (alertDialog != null) {
                alertDialog.cancel();
                alertDialog = null;
            }

            activeDialog = AppUtils.replaceDialog(this, activeDialog);
            activeDialog.setErrorStyle(true);
            activeDialog.setTitle(R.string.error);
            activeDialog.setDescription(R.string.insert_sd_card);
            activeDialog.setPositiveButton(R.string.ok, v -> onSdCardErrorOk(v));
            activeDialog.show();
            showNoSdCardState();

            RequestQueue.getInstance().addSessionReport("NA", "-3");
        } else {
            String ip;
            if (App.getInstance().isConnected && DeviceInfo.isNetworkConnected()) {
                if (alertDialog != null) {
                    alertDialog.cancel();
                    alertDialog = null;
                }

                if (progressDialog9 != null && progressDialog9.isShowing()) {
                    progressDialog9.dismiss();
                }

                progressDialog9 = ProgressDialog.show(this, "", getString(R.string.please_wait), false, false);
                // The pending timer is cancelled before initSession, and the delegate is set so
                // the session's callbacks reach this screen.
                TransferManager.getInstance().cancelPendingTimer();
                TransferManager.getInstance().initSession();
                TransferManager.getInstance().delegate = this;
                TransferManager.getInstance().setConnectionMode(true);
                setNetworkUi(true);

                deviceNameText.setText(deviceName);
                RequestQueue.getInstance().addSessionReport("NA", "0");
            } else if (!App.getInstance().isConnected && DeviceInfo.isHotspotEnabled() && App.getInstance().transferProtocol == TransferProtocol.LOCAL_WIFI) {
                ip = AccountName.getIpAddress(this);
                if (ip != null && ip.length() != 0) {
                    // A non-null connection means an earlier resume already started the client and
                    // server, so returning from settings does not start them twice.
                    if (TransferManager.getInstance().connection == null) {
                        TransferManager.getInstance().cancelPendingTimer();
                        TransferManager.getInstance().delegate = this;
                        TransferManager.getInstance().startClient();
                        TransferManager.getInstance().setConnectionMode(true);
                        TransferManager.getInstance().startOrStopServer();

                        if (trialMode) {
                            TransferManager.getInstance().enableTrialMode();
                        }
                    }

                    setNetworkUi(true);
                    deviceNameText.setText(deviceName + " (" + ip + ")");
                    RequestQueue.getInstance().addSessionReport(ip, "0");
                    updateQr(ip, App.getInstance().transferProtocol, deviceName, false);
                    // Only this branch watches Wi-Fi changes; the receiver's flag makes repeated
                    // resumes register it once.
                    wifiReceiver.startListening();
                } else {
                    showDialogWithListener(getString(R.string.error), getString(R.string.unable_to_get_ip), v -> onIpErrorOk(v));
                    TransferManager.getInstance().cancelPendingTimer();
                    setNetworkUi(false);
                    logger.write("invalid IP: " + ip);
                    RequestQueue.getInstance().addSessionReport("NA", "-2");
                }
            } else if (App.getInstance().transferProtocol == TransferProtocol.WIFI_HOTSPOT) {
                ip = AccountName.getIpAddress(this);
                if (TextUtils.isEmpty(ip)) {
                    setNetworkUi(false);
                    logger.write("wifi not Connected.");
                    RequestQueue.getInstance().addSessionReport("NA", "-1");
                    return;
                }

                if (TransferManager.getInstance().connection == null) {
                    TransferManager.getInstance().cancelPendingTimer();
                    TransferManager.getInstance().delegate = this;
                    TransferManager.getInstance().startClient();
                    TransferManager.getInstance().setConnectionMode(true);
                    TransferManager.getInstance().startOrStopServer();

                    if (trialMode) {
                        TransferManager.getInstance().enableTrialMode();
                    }
                }

                setNetworkUi(true);
                deviceNameText.setText(deviceName + " (" + ip + ")");
                RequestQueue.getInstance().addSessionReport(ip, "0");
                updateQr(ip, App.getInstance().transferProtocol, deviceName, false);
            } else {
                TransferManager.getInstance().cancelPendingTimer();
                setNetworkUi(false);
                logger.write("wifi not Connected.");
                RequestQueue.getInstance().addSessionReport("NA", "-1");
            }
        }
    }

    /**
     * Retry entry used by onTaskComplete after a failure. It re-reads the name and IP and forces a
     * new request; if the IP is now empty, the dialog's OK closes the screen.
     */
    public final void checkRequest() {
        Log.v("checkRequest", "mRequest.hasError");

        String deviceName = AccountName.getDeviceName(this, ! App.getInstance().isConnected);
        String ip = AccountName.getIpAddress(this);

        if (ip != null && ip.length() != 0) {
            updateQr(ip, App.getInstance().transferProtocol, deviceName, true);
        } else {
            Log.v("checkRequest", "mRequest.hasError");

            this.showDialogWithListener(this.getString(R.string.error), this.getString(R.string.unable_to_get_ip), v -> onIpErrorRetry(v));
        }
    }

    private void onIpErrorRetry(View v) {
        AppUtils.dismissDialog(activeDialog);
        finishActivity();
    }

    private void onIpErrorOk(View v) {
        AppUtils.dismissDialog(activeDialog);
        finishActivity();
    }

    /**
     * Returns the screen width minus 20 dp on each side. For example, on a 1080 px wide screen
     * where 20 dp is 60 px, the padding is 120 and the result is 960.
     */
    public final int getQrCodeSize()
    {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        float padding = 2 * AppUtils.dpToPx(20.0f, this);
        return (int)(displaymetrics.widthPixels - padding);
    }

    /**
     * Treated as a lost connection: the alert is cleared, the delegate dropped and the state
     * rebuilt; refreshConnectionState may set the delegate again.
     */
    @Override
    public void onUrlChanged(String url) {
        logger.write("Disconnected Called in TargetActivity? why?");
        if (alertDialog != null) {
            alertDialog.cancel();
            alertDialog = null;
        }

        TransferManager.getInstance().delegate = null;
        refreshConnectionState();
    }

    /**
     * An empty or null IP shows an error dialog that closes the screen. Otherwise a request is
     * sent only if the IP or SSID changed, or the update is forced. For example, the first call
     * (last IP null) sends; a repeat with the same IP and SSID and updateCompulsory false is
     * skipped; checkRequest's forced call sends again.
     */
    public final void updateQr(String ip, TransferProtocol protocol, String name, boolean updateCompulsory)
    {
        logger.write("updateQR, ip => " + ip + ", protocol => " + protocol + ", updateCompulsory => " + updateCompulsory);

        if (ip == null || TextUtils.isEmpty(ip)) {
            showDialog(getString(R.string.error), getString(R.string.unable_to_get_ip));
        } else {
            String networkSSID = AppUtils.getWifiSsid(getApplicationContext());

            logger.write("lastIPAddress => " + lastIpAddress + ", lastNetworkSSID => " + lastNetworkSsid + ", current => " + networkSSID);

            // TextUtils.equals accepts null, so a missing SSID compares equal to an earlier
            // missing SSID instead of throwing.
            if (!ip.equals(lastIpAddress) || !TextUtils.equals(networkSSID, lastNetworkSsid) || updateCompulsory) {
                // The pair is saved before the request succeeds, which is why failure retries must
                // pass updateCompulsory as true.
                lastIpAddress = ip;
                lastNetworkSsid = networkSSID;

                logger.write("try to update data");
                // The network info stays hidden until onTaskComplete receives a valid code and
                // shows it again.
                networkInfoLayout.setVisibility(View.GONE);

                showProgress(this.getString(R.string.please_wait));
                // Any earlier request is detached first, so only the newest request's result can
                // reach onTaskComplete.
                cancelWebRequest();

                webRequest = new HttpPostTask(SmartioConfig.connectionActivationUrl);
                String data = buildQrContent(ip, protocol, name);
                logger.write("qr_code => " + data);
                webRequest.addParam("qr_code", data);
                webRequest.progress = 3214;
                webRequest.listener = this;

                AsyncTaskUtils.executeTask(webRequest);
            }
        }
    }

    /**
     * Marks the network as missing, then replaces the label text with the insert-SD-card message.
     */
    public void showNoSdCardState() {
        setNetworkUi(false);
        noNetworkText.setText(R.string.insert_sd_card);
    }

    /**
     * Every payload carries the IP, device type, protocol, app name and supported_version 1, which
     * is the same limit onItemAdded enforces. Local Wi-Fi adds the device name and current SSID;
     * hotspot mode adds the device name and the hotspot info as a string; any other protocol gets
     * only the common fields.
     */
    public final String buildQrContent(String ip, TransferProtocol protocol, String deviceName) {
        JSONObject jsonObject = new JSONObject();
        JsonHelper.putString(jsonObject, "ip_address", ip);
        JsonHelper.putString(jsonObject, "device_type", "android");
        JsonHelper.putString(jsonObject, "protocol", protocol.toString());
        JsonHelper.putString(jsonObject, "appidentifier", "" + getString(R.string.app_name));
        JsonHelper.putInt(jsonObject, "supported_version", 1);
        if (protocol == TransferProtocol.LOCAL_WIFI) {
            JsonHelper.putString(jsonObject, "device_name", deviceName);
            JsonHelper.putString(jsonObject, "ssid", AppUtils.getWifiSsid(getApplicationContext()));
        } else if (protocol == TransferProtocol.WIFI_HOTSPOT) {
            JsonHelper.putString(jsonObject, "device_name", deviceName);
            JsonHelper.putString(jsonObject, "hotspot_info",
                HotspotUtils.getHotspotInfo(getApplicationContext()).toString());
        } else {
            TransferProtocol transferProtocol = TransferProtocol.WIFI_DIRECT;
        }

        Log.v("QRCodeContent", "Content of QR Code = " + jsonObject.toString());

        return jsonObject.toString();
    }

    // TransferManager events this screen does not act on
    @Override
    public void onResumed(String capability) {
    }

    @Override
    public void onDisconnected(String host) {
    }

    @Override
    public void onProgressPercent(int p) {
    }

    @Override
    public void onError(String message) {
    }

    @Override
    public void onFileSizeKnown(String name, long size) {
    }

    @Override
    public void onStepChanged(int step) {
    }

    @Override
    public void onCodeReceived(int code) {
    }

    @Override
    public void onNameReceived(String message) {
    }

    @Override
    public void onListReceived(String[] list) {
    }

    @Override
    public void onAppReady(GRApplication item) {
    }

    @Override
    public void onContactsCount(int count) {
    }

    @Override
    public void onContactsEnd() {
    }

    @Override
    public void onSmsCount(int count) {
    }

    @Override
    public void onSmsEnd() {
    }

    @Override
    public void onMmsCount(int count) {
    }

    @Override
    public void onMmsEnd() {
    }

    @Override
    public void onCallLogCount(int count) {
    }

    @Override
    public void onCallLogsEnd() {
    }

    @Override
    public void onCalendarsCount(int count) {
    }

    @Override
    public void onCalendarsEnd() {
    }

    @Override
    public void onBookmarkCount(int count) {
    }

    @Override
    public void onBookmarksEnd() {
    }

    @Override
    public void onSettingsCount(int count) {
    }

    @Override
    public void onSettingsEnd() {
    }

    @Override
    public void onItemsResult(String capability, boolean success, ArrayList<String> items, boolean pause, boolean last) {
    }

    @Override
    public void onProgress(String capability, long bytes) {
    }

    @Override
    public void onFileSize(long size) {
    }

    @Override
    public void onValues(String[] capabilities) {
    }

    @Override
    public void onContinue(String capability) {
    }

    @Override
    public void onPauseReceived() {
    }

    @Override
    public void onRemoteDeviceReceived(String name) {
    }

    @Override
    public void onPurchaseStatus(boolean waitForReceiver, int status) {
    }

    @Override
    public void onFreeTestNotify(String name, double value) {
    }

    @Override
    public void onWaitingSmsPermission() {
    }

    @Override
    public void onDebugMessage(String capability) {
    }
}

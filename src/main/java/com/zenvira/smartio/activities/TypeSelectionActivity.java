/*
 * Lets the user choose whether this device receives (server button) or sends (client button), then
 * routes to the next screen using the shared App state flags (isPaused, isHostMode, isConnected,
 * isLoadingContactsFlag, transferProtocol), stored purchases and login results. The receiver path
 * runs onServerClicked, then sendAutoLoginRequest, then onTaskComplete, then startTransferFlow or
 * startHotspotFlow and startHotspot, ending in openTransferScreen. Login screens report back
 * through onActivityResult under request code 212. The screen also switches between a first-run
 * view and the main buttons, builds a tap-target tutorial, loads a banner ad from a background
 * thread and reuses one dialog slot for its prompts. The navigating flag blocks a second launch
 * while another screen is opening.
 */
package com.zenvira.smartio.activities;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.zenvira.smartio.greenrobot.GRApplication;
import com.zenvira.smartio.models.TransferProtocol;
import com.zenvira.smartio.util.HotspotUtils;
import com.zenvira.smartio.util.JsonHelper;
import com.zenvira.smartio.util.LoginStore;
import com.zenvira.smartio.util.PurchaseUtils;
import com.zenvira.smartio.util.SourceSessionManager;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.my.hi.data.transfer.client.R;

import ads.AdDelegate;
import ads.AdSession;
import ads.AdType;

import app.analytics.Analytics;

import app.transfer2.CategoryList;

import app.transfer.SmartioConfig;

import app.ui.MessageDialog;

import app.events.AnalyticsEvents;

import app.ui2.NavigationBaseActivity;

import app.sync.AppModeHelper;
import app.sync.BannerAds;
import app.sync.ConnectivityListener;
import app.sync.DeviceInfo;
import app.sync.FontHelper;
import app.sync.HttpPostTask;
import app.sync.Logger;
import app.sync.PermissionUtils;
import app.sync.PrefsStore;
import app.sync.TutorialHelper;



import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TypeSelectionActivity extends NavigationBaseActivity implements HttpPostTask.TaskListener, ConnectivityListener,
        View.OnClickListener, TapTargetSequence.Listener, AdDelegate {

    public LinearLayout initialImageBottomView;
    public LinearLayout imageBottomContent;
    public LinearLayout initialButtonView;
    public LinearLayout buttonView;
    public LinearLayout adLayout;
    /**
     * Records which button asked for location access, true for the client and false for the
     * server, so onRequestPermissionsResult can replay that same click once access is granted.
     */
    public boolean pendingLocationRetry;
    public AdSession adView;
    public AppCompatTextView privacyPolicyLabel;
    /**
     * Rebuilt by showTapTargetTutorial, started only by showNextTutorialStep and set to null in
     * onDestroy, so every use checks it for null first.
     */
    public TapTargetSequence tapTargetSequence;
    /**
     * True from showNextTutorialStep until the sequence finishes or is cancelled; while it is set,
     * a back press cancels the tutorial instead of leaving the screen.
     */
    public boolean tutorialShowing;
    /**
     * Set only when the returning-user view is shown in updateInitialViews, so the help button
     * does nothing while the first-run view is up.
     */
    public boolean tutorialReady;
    public Handler handler;
    public AppCompatButton serverButton;
    public AppCompatButton clientButton;
    public AppCompatButton continueButton;
    /**
     * Single dialog slot shared by every prompt here; each prompt passes the current value to
     * AppUtils.replaceDialog and stores the result before filling it in.
     */
    public MessageDialog dialog;
    public CheckBox networkCheckBox;
    public CheckBox internetCheckBox;
    public LinearLayout initialImageTopView;
    /**
     * When true, onResume opens the exit confirmation and then clears it; onExitCancelled also
     * clears it.
     */
    public boolean exitOnResume = false;
    /**
     * Limits the pending-actions check to once per init; init sets it back to false.
     */
    public boolean pendingActionsShown = false;
    /**
     * Set just before another screen is launched; onClientClicked and onServerClicked return early
     * while it is set, and onResume and onActivityResult clear it.
     */
    public boolean navigating = false;

    private void onDismissClicked(View v) {
        dismissDialog();
    }

    /**
     * Static so the lambda built inside the static openTransferScreen can call it. Clearing
     * isConnected before calling openTransferScreen again with fromCloudTransferActivity true
     * skips both the no-purchase branch and the connected branch, so the same dialog is not shown
     * again and the call goes on to the product check or to login.
     */
    public static void onUseLocalWifiClicked(MessageDialog dialog, Context context, String iapId, String promoCode, TypeSelectionActivity typeSelectionActivity, View v) {
        AppUtils.dismissDialog(dialog);
        App.getInstance().isConnected = false;
        TypeSelectionActivity.openTransferScreen(context, true, iapId, promoCode, typeSelectionActivity);
    }

    private void onOpenSettingsClicked(View v) {
        AppUtils.openAppSettings(this, getPackageName());
        AppUtils.dismissDialog(dialog);
    }

    private void onExitConfirmed(View v) {
        AppUtils.dismissDialog(dialog);
        finish();
    }

    private void onExitCancelled(View v) {
        exitOnResume = false;
        AppUtils.dismissDialog(dialog);
    }

    private void onLocationSettingsOk(View v) {
        dismissDialog();
        AppUtils.openLocationSettings(this);
    }

    private void onPendingActionsOk(View v) {
        dismissDialog();
        startActivity(new Intent(App.getContext(), AskPendingCTActivity.class));
    }

    /**
     * Storing the flag makes showPermissionInfoDialog return early on every later call, so the
     * popup is shown once per install.
     */
    private void onPermissionAlertOk(AlertDialog alertDialog, View v) {
        alertDialog.dismiss();
        PrefsStore.getInstance().put("permissionAlertShown", Boolean.TRUE);
    }

    /**
     * Chooses the next screen from the global mode flags. A paused transfer resumes through
     * network selection in either mode. A receiver without a purchase, unless the caller passes
     * fromCloudTransferActivity, goes to the target screen. A connected receiver is offered local
     * Wi-Fi. A receiver with the transfer product goes to the target screen, and any other
     * receiver logs in. A sender always opens the source screen. The activity argument may be
     * null; it is used only to set navigating.
     */
    public static void openTransferScreen(Context context, boolean fromCloudTransferActivity, String iapId, String promoCode, TypeSelectionActivity activity) {
        // Checked before the mode, so a paused transfer resumes the same way for a sender and a
        // receiver.
        if (App.getInstance().isPaused) {
            if (activity != null) {
                activity.navigating = true;
            }
            context.startActivity(new Intent(context, NetworkSelectionActivity.class));
        } else if (App.getInstance().isHostMode) // Receiver Activities
        {
            // Example: fromCloudTransferActivity false and no purchase lands here even when
            // isConnected is true, so the internet dialog below is reached only by callers that
            // pass true or by users who have a purchase.
            if (!fromCloudTransferActivity && !PurchaseUtils.hasPurchase()) {
                if (activity != null) {
                    activity.navigating = true;
                }

                // The hotspot protocol is kept only when the contacts flag is off and the protocol
                // is already hotspot; every other case is forced to local Wi-Fi. If
                // ensureWifiEnabled returns false, the method stops before any screen opens.
                if (!App.getInstance().isLoadingContactsFlag && App.getInstance().transferProtocol == TransferProtocol.WIFI_HOTSPOT) {
                    if (!HotspotUtils.ensureWifiEnabled(context))
                        return;
                } else {
                    App.getInstance().transferProtocol = TransferProtocol.LOCAL_WIFI;
                }

                // The analytics event names which network the receiver is about to use: hotspot
                // when neither the contacts flag nor isConnected is set, Wi-Fi otherwise.
                if (!App.getInstance().isLoadingContactsFlag && !App.getInstance().isConnected)
                    Analytics.INSTANCE.logEvent(AnalyticsEvents.rcvr_ntwrksselct_htspt, null);
                else
                    Analytics.INSTANCE.logEvent(AnalyticsEvents.rcvr_ntwrksselct_wifi, null);

                Analytics.INSTANCE.logEvent(AnalyticsEvents.rcvr_press_btn, null);
                context.startActivity(new Intent(context, TargetActivity.class));
            } else if (App.getInstance().isConnected) {
                // The positive button re-enters this method through onUseLocalWifiClicked with
                // isConnected cleared; cancel only closes the dialog.
                final MessageDialog dialog2 = new MessageDialog(context);
                dialog2.setErrorStyle(true);
                dialog2.setTitle(R.string.error);
                dialog2.setDescription(R.string.internet_not_available_for_appstore_users);
                dialog2.setPositiveButton(R.string.use_local_wifi, view -> TypeSelectionActivity.onUseLocalWifiClicked(dialog2, context, iapId, promoCode, activity, view));
                dialog2.setNegativeButton(R.string.cancel, null);
                dialog2.show();
            } else if (PurchaseUtils.hasProduct(PurchaseUtils.ProductType.TRANSFER.getValue())) {
                if (activity != null) {
                    activity.navigating = true;
                }

                if (!App.getInstance().isLoadingContactsFlag && App.getInstance().transferProtocol == TransferProtocol.WIFI_HOTSPOT) {
                    if (!HotspotUtils.ensureWifiEnabled(context))
                        return;
                } else {
                    App.getInstance().transferProtocol = TransferProtocol.LOCAL_WIFI;
                }

                context.startActivity(new Intent(context, TargetActivity.class));
            } else {
                if (activity != null) {
                    activity.navigating = true;
                }

                // A limited licence with nothing left goes to its own screen, the rest log in first.
                Intent loginIntent = new Intent(context, PurchaseUtils.isLimited() ? LimitedLicenseActivity.class : LoginActivity.class);
                ((Activity) context).startActivityForResult(loginIntent, 212);
            }
        } else // Data Provider Activities
        {
            if (activity != null) {
                activity.navigating = true;
            }

            Analytics.INSTANCE.logEvent(AnalyticsEvents.sender_press_button, null);
            context.startActivity(new Intent(context, SourceActivity.class));
        }
    }

    /**
     * Only the absent and unknown SIM states count as having no card; every other state, including
     * locked ones, counts as present.
     */
    public static boolean hasSimCard(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT
                && telephonyManager.getSimState() != TelephonyManager.SIM_STATE_UNKNOWN;
    }

    private void onAlertOk(View v) {
        dismissDialog();
    }

    /**
     * Must run on the UI thread because it adds the banner to adLayout; loadBannerWhenReady posts
     * it there.
     */
    private void loadBanner() {
        adView = BannerAds.loadBanner(this, this, adLayout);
        logAd("banner: " + adView);
    }

    /**
     * Runs on the thread made by startBannerLoading. It returns at once when ads are off,
     * otherwise polls every 5 seconds until mediation has finished initializing. An interrupt is
     * printed and the polling continues.
     */
    private void loadBannerWhenReady() {
        logAd("loadBannerIfMediationInitialize");
        logAd("isAdEnabled: " + App.getInstance().transferService.isAdEnabled());
        if (!App.getInstance().transferService.isAdEnabled()) {
            return;
        }
        logAd("isInitializing: " + App.getInstance().transferService.isInitializing());
        // wait for the ad mediation to finish initializing
        while (App.getInstance().transferService.isInitializing()) {
            try {
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        runOnUiThread(this::loadBanner);
    }

    private void onMobileDataAlertOk(View v) {
        dismissDialog();
    }

    /**
     * Reached from onServerClicked with true, which starts the auto-login request; false shows a
     * plain no-internet error and does nothing else.
     */
    @Override
    public void onConnectivityChecked(boolean isConnected) {
        dismissProgress();

        if (isConnected) {
            sendAutoLoginRequest();
        } else {
            dialog = getOrCreateDialog();
            dialog.setTitle(R.string.error);
            dialog.setDescription(R.string.internet_not_available);
            dialog.setErrorStyle(true);
            dialog.setPositiveButton(R.string.ok, null);
            dialog.show();
        }
    }

    /**
     * Builds a fresh sequence after the last target so the next help tap starts again from the
     * first target.
     */
    @Override
    public void onSequenceFinish() {
        Log.v("TapTargetView", "onSequenceFinish ");
        tutorialShowing = false;
        showTapTargetTutorial();
    }

    /**
     * Runs the wait for ad mediation on its own thread so the sleep loop never blocks the UI
     * thread.
     */
    public final void startBannerLoading() {
        new Thread(this::loadBannerWhenReady).start();
    }

    public void logAd(String message) {
        Log.v("adRepository", message);
    }

    /**
     * Entry point for the receiver once auto-login or the hotspot is ready. A paused transfer
     * needs a logged-in user; login with BOOLCanSkip false returns through onActivityResult.
     * Without the transfer product, a connected device logs in first, while an offline one picks
     * hotspot or local Wi-Fi from the contacts flag and calls openTransferScreen with
     * fromCloudTransferActivity true; in host mode that skips the no-purchase and connected
     * branches, so the call reaches the product check and then the login or limited-licence
     * screen.
     */
    public final void startTransferFlow() {

        if (App.getInstance().isPaused) {
            if (!LoginStore.isLoggedIn()) {
                navigating = true;
                Intent loginIntent = new Intent(this, LoginActivity.class); // login
                loginIntent.putExtra("BOOLCanSkip", false);
                startActivityForResult(loginIntent, 212);
            } else {
                TypeSelectionActivity.openTransferScreen(this, false, "", "", this);
            }
        } else if (!PurchaseUtils.hasProduct(PurchaseUtils.ProductType.TRANSFER.getValue())) {
            if (App.getInstance().isConnected) {
                navigating = true;
                Intent loginIntent = new Intent(this, LoginActivity.class); // login first
                startActivityForResult(loginIntent, 212);
            } else {
                if (!App.getInstance().isLoadingContactsFlag)
                    App.getInstance().transferProtocol = TransferProtocol.WIFI_HOTSPOT;
                else
                    App.getInstance().transferProtocol = TransferProtocol.LOCAL_WIFI;

                TypeSelectionActivity.openTransferScreen(this, true, "", "", this);
            }
        } else {
            TypeSelectionActivity.openTransferScreen(this, false, "", "", this);
        }
    }

    /**
     * Builds the sequence without starting it; showNextTutorialStep starts it. The network
     * checkbox target is added only when the checkbox is visible, and onCreate hides it when
     * offline, so the sequence has two or three targets. A tap outside the outer circle counts as
     * a cancel, and the sequence moves on after a cancel.
     */
    public final void showTapTargetTutorial() {
        final List<TapTarget> sequence = new ArrayList<>();
        tapTargetSequence = new TapTargetSequence(this);

        sequence.add(TutorialHelper.showTutorialDefault(serverButton, "", getString(R.string.receive_info)));
        sequence.add(TutorialHelper.showTutorialDefault(findViewById(R.id.bnClient), "", getString(R.string.send_info)));

        if (networkCheckBox.getVisibility() == View.VISIBLE)
            sequence.add(TutorialHelper.showTutorial(networkCheckBox, "", getString(R.string.existing_network_info), Gravity.BOTTOM));

        tapTargetSequence.targets(sequence);
        tapTargetSequence.listener(this);
        tapTargetSequence.continueOnCancel(true);
        tapTargetSequence.considerOuterCircleCanceled(true);
    }

    /**
     * First request: stores an empty marker under the permission name so later calls can tell the
     * system prompt has already been shown, then asks with code 1122. Later requests ask again
     * only while the rationale flag allows it; otherwise the dialog offers the app settings
     * screen, on its negative button, since the system prompt cannot be shown again.
     */
    public final void requestLocationPermission(boolean onClient) {
        if (!PrefsStore.getInstance().contains(permission.ACCESS_FINE_LOCATION)) {
            pendingLocationRetry = onClient;
            PrefsStore.getInstance().put(permission.ACCESS_FINE_LOCATION, "");
            PermissionUtils.requestPermissions(this, PermissionUtils.locationPermissions(), 1122);
        } else {
            if (PermissionUtils.shouldShowRationale(this, permission.ACCESS_FINE_LOCATION)) {
                pendingLocationRetry = onClient;
                PermissionUtils.requestPermissions(this, PermissionUtils.locationPermissions(), 1122);
            } else {
                dialog = AppUtils.replaceDialog(this, dialog);
                dialog.setDescription(R.string.permission_message_of_location);
                dialog.setPositiveButton(R.string.cancel, null);
                dialog.setNegativeButton(R.string.settings, this::onOpenSettingsClicked);
                dialog.show();
            }
        }
    }

    /**
     * Returns the transfer service's ad flag; onCreate starts banner loading only when it is true.
     */
    @Override
    public Boolean isBillingAvailable()
    {
        return App.getInstance().transferService.isAdEnabled();
    }

    public final void clearAppDialogs() {
        AppUtils.clearAppDialogs();
    }

    /**
     * Removes the banner, collapses the ad area to zero minimum height and turns ads off on the
     * transfer service.
     */
    @Override
    public void refreshPurchaseState()
    {
        BannerAds.destroyBanner(adView, this);
        adLayout.setMinimumHeight(0);
        App.getInstance().transferService.disableAds();
    }

    /**
     * A missing startAPPFirstTime flag is handled like true: the first-run view with Continue and
     * policy links. Only a stored false, written by onContinueClicked, shows the main buttons, the
     * help button and the permission popup, and makes the tutorial available. Each view group is
     * hidden before the other group is shown.
     */
    public final void updateInitialViews() {
        /**
         * If old user then existing flow otherwise login/tutorial activity
         */
        if (PrefsStore.getInstance().contains("startAPPFirstTime")) {

            if ((Boolean) PrefsStore.getInstance().get("startAPPFirstTime")) {
                helpButton.setVisibility(View.GONE);

                if (!(imageBottomContent.getVisibility() == View.GONE))
                    imageBottomContent.setVisibility(View.GONE);

                if (!(buttonView.getVisibility() == View.GONE))
                    buttonView.setVisibility(View.GONE);

                initialImageTopView.setVisibility(View.VISIBLE);
                initialImageBottomView.setVisibility(View.VISIBLE);
                initialButtonView.setVisibility(View.VISIBLE);

                setPrivacyPolicyLinks();
            } else {
                helpButton.setVisibility(View.VISIBLE);
                showPermissionInfoDialog();
                tutorialReady = true;

                if (!(initialImageTopView.getVisibility() == View.GONE))
                    initialImageTopView.setVisibility(View.GONE);

                if (!(initialImageBottomView.getVisibility() == View.GONE))
                    initialImageBottomView.setVisibility(View.GONE);

                if (!(initialButtonView.getVisibility() == View.GONE))
                    initialButtonView.setVisibility(View.GONE);

                imageBottomContent.setVisibility(View.VISIBLE);
                buttonView.setVisibility(View.VISIBLE);
            }
        } else {
            helpButton.setVisibility(View.GONE);

            if (!(imageBottomContent.getVisibility() == View.GONE))
                imageBottomContent.setVisibility(View.GONE);

            if (!(buttonView.getVisibility() == View.GONE))
                buttonView.setVisibility(View.GONE);

            initialImageTopView.setVisibility(View.VISIBLE);
            initialImageBottomView.setVisibility(View.VISIBLE);
            initialButtonView.setVisibility(View.VISIBLE);

            setPrivacyPolicyLinks();
        }
    }

    /**
     * Looks up setWifiApEnabled among the declared methods of the runtime WifiManager class and
     * calls it with a null configuration. Any exception is ignored, and if no such method exists
     * nothing happens. The loop stops after the first match.
     */
    public final void setHotspotEnabled(boolean enabled) {
        WifiManager wifiM = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        for (Method method : wifiM.getClass().getDeclaredMethods())
            if (method.getName().equals("setWifiApEnabled")) {
                try {
                    method.invoke(wifiM, null, enabled);
                } catch (Exception ex) {
                }
                break;
            }
    }

    @Override
    public void onSequenceStep(TapTarget tapTargetBuilder, boolean longClick) {
        Log.v("TapTargetView", "Clicked on " + tapTargetBuilder.id());
    }

    /**
     * The dialog cannot be cancelled, so the user must choose; yes closes the activity, no clears
     * exitOnResume.
     */
    public final void confirmExit() {
        dialog = AppUtils.replaceDialog(this, dialog);
        dialog.setCancelable(false);
        dialog.setDescription(R.string.are_you_sure_you_want_to_exit);
        dialog.setPositiveButton(R.string.yes, this::onExitConfirmed);
        dialog.setNegativeButton(R.string.no, this::onExitCancelled);
        dialog.show();
    }

    public final void showLocationServicesDialog() {
        dialog = AppUtils.replaceDialog(this, dialog);
        dialog.setErrorStyle(false);
        dialog.setTitle(R.string.action_required);
        dialog.setDescription(R.string.turn_on_your_location_services_to_proceed_further);
        dialog.setPositiveButton(R.string.ok, this::onLocationSettingsOk);
        dialog.show();
    }

    /**
     * The flag is set even when nothing is pending, so at most one check runs until init resets
     * it. The dialog appears only when the installed count from the database session is above
     * zero; OK opens the pending-actions screen.
     */
    public final void showPendingActionsDialog() {

        if (pendingActionsShown)
            return;

        long installedCount = GRApplication.getInstalledCount(App.getInstance().daoSession);
        if (installedCount > 0) {
            dialog = getOrCreateDialog();
            dialog.setErrorStyle(false);
            dialog.setDescription(R.string.actions_pending);
            dialog.setPositiveButton(R.string.ok, this::onPendingActionsOk);
            dialog.setNegativeButton(R.string.cancel, null);
            dialog.show();
        }

        pendingActionsShown = true;
    }

    /**
     * Shown only when the app mode asks for it and the popup has not been confirmed before. It
     * cannot be cancelled, so only its OK button, which stores the confirmation flag, closes it.
     */
    public final void showPermissionInfoDialog() {
        if (!AppModeHelper.shouldShowPermissionInfo())
            return;

        if (PrefsStore.getInstance().getOrDefault("permissionAlertShown", Boolean.FALSE).booleanValue())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View popupView = LayoutInflater.from(getApplicationContext())
                .inflate(R.layout.view_popup_about_required_permission, null);
        builder.setView(popupView);
        builder.setCancelable(false);

        TextView permissionMessageLabel = popupView.findViewById(R.id.lblPermissionMessage);
        permissionMessageLabel.setText(AppUtils.fromHtml(getString(R.string.permissions_required_message)));

        Button okButton = popupView.findViewById(R.id.btnSend);
        okButton.setText(R.string.ok);
        okButton.setTextColor(getResources().getColor(R.color.textColorWhite));

        AlertDialog alertDialog = builder.create();
        okButton.setOnClickListener(v -> onPermissionAlertOk(alertDialog, v));
        alertDialog.show();
    }

    @Override
    public void onBannerFilled()
    {
        // The event name is the banner network's type name followed by the fill event suffix, so
        // each ad network is counted separately.
        String name = App.getInstance().transferService.getAdTypeName(AdType.Banner) + AnalyticsEvents.banr_ad_filled;
        Analytics.INSTANCE.logEvent(name, null);
    }

    /**
     * Does nothing while a run is in progress or before the main view has made the tutorial
     * available, so repeated help taps cannot start overlapping runs.
     */
    public final void showNextTutorialStep() {
        if (tutorialShowing || !tutorialReady)
            return;
        if (tapTargetSequence != null) {
            tutorialShowing = true;
            tapTargetSequence.start();
        }
    }

    /**
     * Sets the hotspot protocol before anything else so later steps see it. When the hotspot is
     * already on, the flow continues at once; otherwise the listener continues it after the
     * hotspot comes up.
     */
    public final void startHotspot() {
        App.getInstance().transferProtocol = TransferProtocol.WIFI_HOTSPOT;
        if (!HotspotUtils.isHotspotOn(this)) {
            showProgress(getString(R.string.turn_on_hotspot));
            HotspotUtils.enableHotspot(this, new HotspotUtils.WifiConnectorListener() {
                @Override
                public void onReady() {
                    // onReady and onSuccess both close the progress dialog and continue the
                    // transfer flow.
                    dismissProgress();
                    startTransferFlow();
                }

                @Override
                public void onSettingsRequired() {
                    // When the hotspot needs system settings, the location settings screen is
                    // opened and the flow stops until the user tries again.
                    dismissProgress();
                    AppUtils.openLocationSettings(TypeSelectionActivity.this);
                }

                @Override
                public void onSuccess() {
                    dismissProgress();
                    startTransferFlow();
                }

                @Override
                public void onError(Object status) {
                    // A null status gives the use-existing-network text, an Integer status gives
                    // the disable-hotspot text, and any other status leaves the text empty.
                    String errorMessage = status == null ? getString(R.string.please_use_existing_network) : "";
                    if (status instanceof Integer) {
                        errorMessage = getString(R.string.disable_hotspot);
                    }

                    dialog = AppUtils.replaceDialog(TypeSelectionActivity.this, dialog);
                    dialog.setDescriptionText("" + errorMessage);
                    dialog.setPositiveButton(R.string.ok, null);
                    dialog.show();
                    dismissProgress();
                }

                @Override
                public void onMessage(String message) {

                }
            });

            return;
        }

        startTransferFlow();
    }

    /**
     * Handles the reply of sendAutoLoginRequest, which tags its task with progress 11; only tagged
     * replies are parsed. Success needs the string "1" in success, compared ignoring case. Any
     * missing required key throws a JSONException, which is swallowed and leaves isAutoLoggedIn
     * false, so the error dialog appears.
     */
    @Override
    public void onTaskComplete(HttpPostTask task) {

        dismissProgress();

        boolean isAutoLoggedIn = false;
        if (task.failed) {
            if (task.error != null)
                Logger.logDebug(task.error.getMessage());
        } else {

            Log.v("autoLogin", "mRequest.data = " + task.result);

            if (task.progress == 11) {
                // parse auto login response
                try {
                    Log.v("auto_login", "data = " + task.result);

                    JSONObject jsonRootObject = new JSONObject(task.result);
                    String success = jsonRootObject.getString("success");

                    // is log in successful?
                    if (success.equalsIgnoreCase("1")) {
                        String loginId = jsonRootObject.getString("user_login_id");
                        boolean internetUse = jsonRootObject.getBoolean("internet_use");
                        boolean showWarning = jsonRootObject.getBoolean("show_warning");
                        boolean isLimited = jsonRootObject.getBoolean("is_limited");
                        boolean dontCalculateSpace = jsonRootObject.getBoolean("dont_calculate_space");
                        // Each capability is kept only if it also appears in the device's
                        // available categories. Example: a cap_list of three entries of which two
                        // are available saves just those two.
                        List capsList = JsonHelper.toList(jsonRootObject.getJSONArray("cap_list"));

                        ArrayList<String> categoryList = CategoryList.getAvailableCategories();

                        // keep only the capabilities this device supports
                        ArrayList<String> capsArrayList = new ArrayList<>();
                        for (int i = 0; capsList != null && i < capsList.size(); i++) {
                            if (categoryList.contains(capsList.get(i)))
                                capsArrayList.add((String) capsList.get(i));
                        }

                        // An empty or absent user_type falls back to the transfer product value.
                        String userType = JsonHelper.getStringOrEmpty(jsonRootObject, "user_type");
                        userType = AppUtils.nullToEmpty(userType);
                        if (userType.length() == 0)
                            userType = PurchaseUtils.ProductType.TRANSFER.getValue();

                        String tokenKey = JsonHelper.getStringOrEmpty(jsonRootObject, "token");
                        if (tokenKey == null)
                            tokenKey = "";

                        // in_app_user is optional and defaults to false when the key is absent.
                        boolean isInAppUser = jsonRootObject.has("in_app_user") ? jsonRootObject.getBoolean("in_app_user")
                                : false;

                        PurchaseUtils.saveUser("auto", loginId, capsArrayList, isInAppUser, isLimited, internetUse, showWarning
                                , dontCalculateSpace, userType, tokenKey);

                        isAutoLoggedIn = true;
                    }
                } catch (JSONException ignored) {
                }
            }
        }

        // After a saved login, the contacts-flag path goes straight to the transfer flow and the
        // other path first brings up the hotspot.
        if (isAutoLoggedIn) {
            if (App.getInstance().isLoadingContactsFlag)
                startTransferFlow();
            else
                startHotspotFlow();
        } else {
            dialog = AppUtils.replaceDialog(this, dialog);
            dialog.setErrorStyle(true);
            dialog.setTitle(R.string.error);
            dialog.setDescriptionText(this.getString(R.string.an_error_occurred_try_again));
            dialog.setPositiveButton(R.string.ok, null);
            dialog.show();
            // The server button was disabled in onServerClicked; it is enabled again one second
            // after the error is shown.
            serverButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    serverButton.setEnabled(true);
                }
            }, 1000);
        }
    }

    /**
     * Must run after setContentView and before anything that reads the view fields, since it is
     * where they are looked up; updateInitialViews depends on them. Click listeners are attached
     * last, once every target field is set.
     */
    public final void init() {
        showTitle("" + getString(R.string.choose_device_type));
        showDeviceInfo(App.pageTitle);
        showHelpButton();

        AppCompatTextView appPrivacyPolicyLabel = findViewById(R.id.appPrivacyPolicy);
        appPrivacyPolicyLabel.setText(String.format(getString(R.string.privacy_policy_app_purpose), getString(R.string.app_name_long)));

        helpButton.setOnClickListener(this);

        pendingActionsShown = false;

        initialImageTopView = findViewById(R.id.initialImageTopView);
        initialImageBottomView = findViewById(R.id.initialImageBottomView);
        imageBottomContent = findViewById(R.id.imageBottomContent);
        initialButtonView = findViewById(R.id.initialButtonView);
        buttonView = findViewById(R.id.buttonView);
        adLayout = findViewById(R.id.layoutAdView);

        clientButton = findViewById(R.id.bnClient);
        serverButton = findViewById(R.id.bnServer);
        continueButton = findViewById(R.id.btnContinue);

        internetCheckBox = findViewById(R.id.useInternetFunctionality);
        networkCheckBox = findViewById(R.id.networkCheckbox);
        FontHelper.applyFont(networkCheckBox, 6);

        privacyPolicyLabel = findViewById(R.id.lblPrivacyPolicy);

        updateInitialViews();

        handler = new Handler();

        // A paused transfer is reset each time the screen is built.
        if (App.getInstance().isPaused)
            App.getInstance().resetTransfer();

        // Clearing the app dialogs runs on the worker handler rather than in this call.
        App.getInstance().workerHandler.post(new Runnable() {
            @Override
            public void run() {
                clearAppDialogs();
            }
        });

        continueButton.setOnClickListener(this);
        serverButton.setOnClickListener(this);
        clientButton.setOnClickListener(this);
    }

    /**
     * Formats the policy sentence with both titles, then makes the first occurrence of each title
     * a LinkSpan. It relies on the formatted text containing both titles, which the format call
     * inserts; otherwise indexOf returns -1 and setSpan would throw. The movement method is set so
     * taps on the spans reach LinkSpan.onClick.
     */
    public final void setPrivacyPolicyLinks() {

        String privacyPolicy = String.format(getString(R.string.privacy_policy_permission_purpose),
                getString(R.string.privacy_policy_camelcased), getString(R.string.terms_and_conditions_camelcased));

        String privacyPolicyTitle = getString(R.string.privacy_policy_camelcased);
        String termsAndConditionsTitle = getString(R.string.terms_and_conditions_camelcased);

        Spannable spannableSpan = new SpannableString(privacyPolicy);
        spannableSpan.setSpan(new LinkSpan(privacyPolicyTitle, "https://app.example/privacy-policy.html"),
                privacyPolicy.indexOf(privacyPolicyTitle),
                privacyPolicy.indexOf(privacyPolicyTitle) + privacyPolicyTitle.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableSpan.setSpan(new LinkSpan(termsAndConditionsTitle, "https://app.example/terms-conditions.html"),
                privacyPolicy.indexOf(termsAndConditionsTitle),
                privacyPolicy.indexOf(termsAndConditionsTitle) + termsAndConditionsTitle.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        privacyPolicyLabel.setMovementMethod(LinkMovementMethod.getInstance());
        privacyPolicyLabel.setText(spannableSpan, TextView.BufferType.SPANNABLE);
    }

    /**
     * Sends device details and the role, 0 for a receiver and 1 for a sender, to the auto-login
     * URL. The progress field is set to 11 as the tag that onTaskComplete checks, and the progress
     * dialog shown here is closed there.
     */
    public void sendAutoLoginRequest() {
        showProgress(getString(R.string.please_wait) + ", " + getString(R.string.processing));
        HttpPostTask requestAutoLogin = new HttpPostTask(SmartioConfig.authAutoUrl);
        requestAutoLogin.addParam("imei", DeviceInfo.getDeviceId());
        requestAutoLogin.addParam("os", DeviceInfo.getOsName(false));
        requestAutoLogin.addParam("model", DeviceInfo.getDeviceModel());
        requestAutoLogin.addParam("version", "" + "1");
        requestAutoLogin.addParam("appidentifier", "" + getString(R.string.app_name));
        requestAutoLogin.addParam("is_source", App.getInstance().isHostMode ? "0" : "1");
        requestAutoLogin.progress = 11;
        requestAutoLogin.listener = this;
        Log.v("autoLogin", "execute");
        requestAutoLogin.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cleared before any result check, so the selection buttons work again even after a
        // cancelled login.
        navigating = false;

        // For request 123 on M and later, the activity closes if system settings still cannot be
        // written.
        if (requestCode == 123) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.System.canWrite(this)) {
                    finish();

                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        onWriteSettingsGranted();
                    }
                }
            }
        }

        boolean isHost = App.getInstance().isHostMode;
        // Only successful results go further.
        if (resultCode != RESULT_OK) {
            return;
        }

        // Request 212 is used by every login launch here. A successful result must carry an
        // intent, since its extras are read without a null check.
        if (requestCode == 212) {
            boolean skipped = intent.getBooleanExtra("BOOLSkipped", false);
            String iapId = intent.getStringExtra("IAP_ID");
            String promoCode = intent.getStringExtra("PromoCode");
            // A paused transfer resumes only if the login actually stored a user.
            if (App.getInstance().isPaused) {

                if (LoginStore.isLoggedIn()) {
                    TypeSelectionActivity.openTransferScreen(this, skipped, iapId, promoCode, this);
                }

            } else if (skipped && App.getInstance().isHostMode) {
                // A receiver that skipped the licence login chooses what to buy, or a trial.
                Intent inAppIntent = new Intent(this, InAppActivity.class);
                inAppIntent.putExtra("EXTRA_IAP_ID", iapId);
                inAppIntent.putExtra("EXTRA_PROMO_CODE", promoCode);
                startActivity(inAppIntent);
            } else if (skipped || !App.getInstance().isHostMode) {
                TypeSelectionActivity.openTransferScreen(this, skipped, iapId, promoCode, this);
            } else if (PurchaseUtils.hasProduct(PurchaseUtils.ProductType.TRANSFER.getValue())) {
                TypeSelectionActivity.openTransferScreen(this, skipped, iapId, promoCode, this);
            } else {
                dialog = getOrCreateDialog();
                dialog.setTitle(R.string.app_name);
                dialog.setDescription(R.string.not_authorized_for_tranfer);
                dialog.setErrorStyle(true);
                dialog.setPositiveButton(R.string.ok, null);
                dialog.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press while the tutorial runs only cancels the tutorial.
        if (tutorialShowing) {
            tutorialShowing = false;
            if (tapTargetSequence != null) {
                tapTargetSequence.cancel();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onBannerClick()
    {
        String name = App.getInstance().transferService.getAdTypeName(AdType.Banner) + AnalyticsEvents.bnr_ad_click;
        Analytics.INSTANCE.logEvent(name, null);
    }

    /**
     * Dispatches by view identity to the handler for each button; any other view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        if (v == helpButton) {
            showNextTutorialStep();
        } else if (v == continueButton) {
            onContinueClicked(continueButton);
        } else if (v == serverButton) {
            onServerClicked(serverButton);
        } else if (v == clientButton) {
            onClientClicked(clientButton);
        }
    }

    /**
     * Sender entry point. It sets sender mode, resets the app state unless a transfer is active,
     * and, in internet mode, takes isConnected from the checkbox. The button is disabled for the
     * rest of the call and enabled again at its end.
     */
    public void onClientClicked(View v) {

        if (navigating) {
            return;
        }

        startSession(false);

        App.getInstance().isHostMode = false;

        if (!App.getInstance().hasActiveTransfer())
            App.getInstance().resetAppState();

        if (AppModeHelper.isInternetEnabled() && internetCheckBox != null) {
            App.getInstance().isConnected = internetCheckBox.isChecked();
        }

        AppUtils.setViewEnabled(v, false);

        // Without the contacts flag, the hotspot is switched off both through reflection and
        // through HotspotUtils before sending starts.
        if (!App.getInstance().isLoadingContactsFlag) {
            setHotspotEnabled(false);
            HotspotUtils.disableHotspot(this);
        }

        // A paused transfer opens the insure screen instead of the normal sender path.
        if (App.getInstance().isPaused) {
            navigating = true;
            startActivity(new Intent(App.getContext(), InsureActivity.class));
        } else if (App.getInstance().isConnected && !SourceSessionManager.hasSession()
                && !PurchaseUtils.hasProduct(PurchaseUtils.ProductType.TRANSFER.getValue())) {
            if (!SourceSessionManager.hasSession() && App.getInstance().isConnected) {
                navigating = true;
                Intent loginIntent = new Intent(this, LoginActivity.class); // login first
                loginIntent.putExtra("BOOLCanSkip", false);
                startActivityForResult(loginIntent, 212);
            } else {
                TypeSelectionActivity.openTransferScreen(this, false, "", "", this);
            }
        } else {
            // reuse the purchase session for the sender side
            if (App.getInstance().isConnected && !SourceSessionManager.hasSession()
                    && PurchaseUtils.hasProduct(PurchaseUtils.ProductType.TRANSFER.getValue())) {
                SourceSessionManager.startSession(PurchaseUtils.getEmail(), PurchaseUtils.getLoginId(),
                        PurchaseUtils.isInternetUse(), PurchaseUtils.isShowWarning(), PurchaseUtils.isLimited());
            }
            TypeSelectionActivity.openTransferScreen(this, false, "", "", this);
        }

        AppUtils.setViewEnabled(v, true);
    }

    /**
     * Storing false switches updateInitialViews to the main buttons, which also starts the
     * permission popup and readies the tutorial.
     */
    public void onContinueClicked(View v) {
        PrefsStore.getInstance().put("startAPPFirstTime", Boolean.FALSE);
        updateInitialViews();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_typeselection);
        // Registers this screen on the App singleton so other code can reach it.
        App.getInstance().typeSelectionScreen = this;
        init();
        // Hidden before showTapTargetTutorial runs, so the tutorial leaves out the network
        // checkbox target when offline.
        if (!App.getInstance().isConnected) {
            networkCheckBox.setVisibility(View.GONE);
        }
        showTapTargetTutorial();
        Analytics.INSTANCE.logEvent(AnalyticsEvents.Dash_Scrn_View, null);
        if (isBillingAvailable()) {
            // The banner hands this screen to the ad repository as its delegate when it is made (loadBanner).
            startBannerLoading();
        }
    }

    /**
     * Removes the pending-actions callback posted in onResume so it cannot run after the screen is
     * gone.
     */
    @Override
    public void onDestroy() {
        tapTargetSequence = null;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Back closes an open drawer first, and otherwise asks to confirm the exit; returning false in
     * both cases keeps super from handling the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getDrawerLayout().isDrawerOpen(GravityCompat.START)) {
                getDrawerLayout().closeDrawer(GravityCompat.START);
                return false;
            } else {
                confirmExit();
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Code 1122 replays the click that asked for location: coarse location is checked for the
     * client and fine location for the server. Code 12 records which denied permissions can still
     * be requested, marks permissions as no longer pending and loads contacts when that permission
     * was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ArrayList<String> deniedPermissions = new ArrayList<>();
        if (requestCode != 12) {
            if (requestCode == 1122 && PermissionUtils.isPermissionGranted(this,
                    pendingLocationRetry ? permission.ACCESS_COARSE_LOCATION : permission.ACCESS_FINE_LOCATION)) {
                if (pendingLocationRetry) {
                    onClientClicked(clientButton);
                } else {
                    onServerClicked(serverButton);
                }
            }
        } else {
            if (grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++) {
                    String permissionName = permissions[i];
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        deniedPermissions.add(permissionName);
                    }
                }
            }
            // Example: if A and B are denied and the rationale check returns false only for A, the
            // list becomes [B] and askPermission is stored as true. Decrementing i after a removal
            // keeps the loop on the element that moved into that slot. askPermission is written
            // only when something was denied.
            if (deniedPermissions.size() > 0) {
                // keep only the permissions that can still be asked for
                for (int i = 0; i < deniedPermissions.size(); i++) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, deniedPermissions.get(i))) {
                        deniedPermissions.remove(i);
                        i--;
                    }
                }
                if (deniedPermissions.size() > 0) {
                    PrefsStore.getInstance().put("askPermission", Boolean.TRUE);
                } else {
                    PrefsStore.getInstance().put("askPermission", Boolean.FALSE);
                }
            }
            App.getInstance().settingsManager.setPermissionsPending(false);
            if (PermissionUtils.isPermissionGranted(this, permission.READ_CONTACTS)) {
                App.getInstance().loadContacts();
            }
        }
    }

    /**
     * Enables the server button again, since onServerClicked may have disabled it before opening
     * another screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        navigating = false;
        serverButton.setEnabled(true);
        if (exitOnResume) {
            confirmExit();
            exitOnResume = false;
        }

        // posted after init's clearAppDialogs, which would otherwise close the prompt as soon as it shows
        handler.post(this::showPendingActionsDialog);
    }

    /**
     * Receiver entry point. isConnected is read from the checkbox before anything else, because
     * the offline branch, the Wi-Fi check and auto-login all depend on it. An offline device goes
     * to network choice before the navigating guard is checked. On Android O and later, fine
     * location access and location services are required, and each failure opens its own prompt
     * and stops.
     */
    public void onServerClicked(View v) {
        if (AppModeHelper.isInternetEnabled() && internetCheckBox != null) {
            App.getInstance().isConnected = internetCheckBox.isChecked();
        }

        startSession(true);

        App.getInstance().isHostMode = true;

        if (!App.getInstance().isConnected) {
            Analytics.INSTANCE.logEvent(AnalyticsEvents.rcvr_press_btn, null);
            startActivity(new Intent(this, ChooseNetworkActivity.class));
            return;
        }

        // The network checkbox decides the contacts flag, which later chooses between the transfer
        // flow and the hotspot flow.
        boolean selected = this.networkCheckBox.isChecked();
        App.getInstance().isLoadingContactsFlag = selected;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (!PermissionUtils.isPermissionGranted(this, permission.ACCESS_FINE_LOCATION)) {
                requestLocationPermission(false);
                return;
            } else if (!AppUtils.isLocationEnabled(this)) {
                showLocationServicesDialog();
                return;
            }
        }

        if (navigating) {
            return;
        }

        // Disabled until the posted runnables below or onResume enable it again, so repeated taps
        // cannot send several login requests.
        serverButton.setEnabled(false);
        App.getInstance().isHostMode = true;

        // The app state is reset only when no transfer is active and the app is not paused, so a
        // paused transfer keeps its state.
        if (!App.getInstance().hasActiveTransfer() && App.getInstance().appState != App.AppState.ST_PAUSED) {
            App.getInstance().resetAppState();
        }

        if (App.getInstance().isLoadingContactsFlag || App.getInstance().isConnected) {
            // This path needs a Wi-Fi connection; without one, the error is shown and the button
            // is enabled again after one second.
            if (!DeviceInfo.getConnectedNetInfo(getApplicationContext()).isConnectedWifi) {
                dialog = AppUtils.replaceDialog(this, dialog);
                dialog.setTitleText("");
                dialog.setDescriptionText("" + getString(R.string.wifi_not_connected));
                dialog.setPositiveButton(R.string.ok, null);
                dialog.show();
                serverButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        serverButton.setEnabled(true);
                    }
                }, 1000);
                return;
            }
            sendAutoLoginRequest();
        }

        /**
         * no wifi or network: needs a sim card
         */
        else {
            // A SIM with mobile data on goes to onConnectivityChecked(true), which starts the
            // auto-login request.
            if (hasSimCard(this)) {
                if (isMobileDataEnabled()) {
                    showProgress(getString(R.string.test_internet_availability_with_host));
                    onConnectivityChecked(true);
                } else {
                    dialog = getOrCreateDialog();
                    dialog.setErrorStyle(true);
                    dialog.setTitle(R.string.error);
                    dialog.setDescription(R.string.mobile_data_disable);
                    dialog.setPositiveButton(R.string.ok, this::onMobileDataAlertOk);
                    dialog.show();
                }
            } else {
                dialog = getOrCreateDialog();
                dialog.setErrorStyle(true);
                dialog.setTitle(R.string.error);
                dialog.setDescription(R.string.sim_not_supporting);
                dialog.setPositiveButton(R.string.ok, this::onDismissClicked);
                dialog.show();
            }
        }
        // Enables the button one second after the request or prompt, on every path that reaches
        // here.
        serverButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                serverButton.setEnabled(true);
            }
        }, 1000);
    }

    /**
     * Acts only while a run is in progress. Clearing tutorialShowing before cancel means that if
     * cancel reports back through onSequenceCanceled, this method does not rebuild the sequence
     * twice.
     */
    public final void resetTutorial() {
        if (tutorialShowing) {
            tutorialShowing = false;
            if (tapTargetSequence != null)
                tapTargetSequence.cancel();
            showTapTargetTutorial();
        }
    }

    @Override
    public void onSequenceCanceled(TapTarget lastTarget) {
        Log.v("TapTargetView", "onSequenceCanceled on " + lastTarget.id());
        resetTutorial();
    }

    /**
     * The hotspot path needs mobile data; otherwise the error is shown and the server button,
     * disabled in onServerClicked, is enabled again after one second.
     */
    public final void startHotspotFlow() {
        if (isMobileDataEnabled()) {
            startHotspot();
        } else {
            dialog = getOrCreateDialog();
            dialog.setTitle(R.string.error);
            dialog.setDescription(R.string.mobile_data_disable);
            dialog.setErrorStyle(true);
            dialog.setPositiveButton(R.string.ok, this::onAlertOk);
            dialog.show();
            serverButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    serverButton.setEnabled(true);
                }
            }, 1000);
        }
    }

    public final void dismissDialog() {
        AppUtils.dismissDialog(dialog);
    }

    /**
     * Only in internet mode. A receiver gets a saved purchase user with every available category:
     * not in-app, not limited, internet use on, no warning, space calculation on, user type
     * "transfer" and an empty token. A sender gets a session with internet use on and the warning
     * and limited flags off.
     */
    public final void startSession(boolean isHost) {

        // demo start session
        if (AppModeHelper.isInternetEnabled()) {
            final ArrayList<String> categoryList = CategoryList.getAvailableCategories();
            final String loginId = "YOUR_LOGIN_ID";
            String localEmail = "demo_user";
            if (isHost) {
                String transferRedeemCode = "";
                PurchaseUtils.saveUser( localEmail, loginId, categoryList
                                                  , false, false, true, false
                                                  , false, "transfer", transferRedeemCode);
            } else {
                SourceSessionManager.startSession(localEmail, loginId, true, false, false);
            }

        }
    }

    /**
     * Same as AppUtils.replaceDialog on the current slot; callers store the result back into
     * dialog.
     */
    public final MessageDialog getOrCreateDialog() {
        return AppUtils.replaceDialog(this, dialog);
    }

    /**
     * Reads the getMobileDataEnabled method through reflection. Any failure leaves the default of
     * true, so a failed lookup counts as mobile data being on.
     */
    public boolean isMobileDataEnabled() {

        boolean mobileDataEnabled = true;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            Class<?> cmClass = Class.forName(cm.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true); // Make the method callable
            // get the setting for "mobile data"
            mobileDataEnabled = (Boolean) method.invoke(cm);
        } catch (Exception e) {
        }
        return mobileDataEnabled;
    }

    public final void onWriteSettingsGranted() {
    }

    /**
     * Inner class because a tap must start the web view screen from this activity.
     */
    public class LinkSpan extends ClickableSpan {

        public String url;
        public String title;

        public LinkSpan(String title, String url) {
            this.url = url;
            this.title = title;
        }

        @Override
        public void onClick(View widget) {
            // Passes the link title and URL to the in-app web view; the title is concatenated with
            // an empty string, so a null title becomes the text "null".
            Intent browserIntent = new Intent(TypeSelectionActivity.this, WebViewActivity.class);
            browserIntent.putExtra("title", "" + title);
            browserIntent.putExtra("url", url);
            startActivity(browserIntent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(getResources().getColor(R.color.hyperlink_color));
            super.updateDrawState(ds);
        }
    }
}

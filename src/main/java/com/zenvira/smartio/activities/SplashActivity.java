package com.zenvira.smartio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.my.hi.data.transfer.client.R;

import ads.AdManager;
import app.analytics.Analytics;
import app.events.AnalyticsEvents;
import app.sync.DeviceInfo;
import app.sync.IntentFactory;
import app.sync.PrefsStore;
import app.ui.MessageDialogFragment;

/**
 * Splash screen. A worker thread checks the ad state and either opens the type-selection screen
 * after 3 s or shows a dialog. The dialog's button result comes back through handleResultRequest.
 */
public class SplashActivity extends AppCompatActivity {
    private static final String UPDATE_DIALOG_TAG = "updatePopup";
    private static final String ERROR_DIALOG_TAG = "ErrorMessage";
    public Thread workerThread;
    public Handler uiHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay ahead
        // of it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        Analytics.INSTANCE.logEvent(AnalyticsEvents.Splsh_Scrn_View, null);

        // checkAppState runs on workerThread alongside the rest of onCreate, so it must not rely
        // on the fields set below.
        startWorker();
        App.pageTitle = AppUtils.getDeviceName(this);
        App.getInstance().platformName = DeviceInfo.getOsName(false);
        App.getInstance().isTransferring = AppUtils.isScreenAtLeast(this, 7);

        PrefsStore prefs = PrefsStore.getInstance();
        // Example key: an OS name of "iOS" gives "ios_to_android". The config loads in the
        // background only when that key is absent, and nothing waits for it.
        if (!prefs.contains(App.getInstance().platformName.toLowerCase() + "_to_android")) {
            Thread configThread = new Thread(AppUtils::loadEstimatedTimeConfig);
            configThread.start();
        }
        // The key must match the "request" argument both dialogs pass. Because the listener is
        // bound to this activity's lifecycle, results arrive only while it is started.
        this.getSupportFragmentManager().setFragmentResultListener(
                "requestKey",
                this,
                (requestKey, bundle) -> handleResultRequest(requestKey, bundle)
        );

        Analytics.INSTANCE.trackIntent(getIntent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (workerThread != null) {
            workerThread.interrupt();
        }
    }

    /**
     * The bundle keys are the PositiveRequest/NegativeRequest values set on the dialogs. A bundle
     * with none of them leaves the splash open.
     */
    private void handleResultRequest(String requestKey, Bundle bundle) {
        if (bundle.containsKey("errorRequest")) {
            finishActivity();
            return;
        }
        if (bundle.containsKey("posUpdateReq")) {
            AppUtils.openStoreListing(this, "com.aomatatech.datatransferapp.filesharing");
            finishActivity();
            return;
        }
        if (bundle.containsKey("negUpdateReq")) {
            finishActivity();
        }
    }

    public final void finishActivity() {
        finish();
    }

    private void launchNextScreen() {
        Intent nextIntent = IntentFactory.typeSelectionIntent(this);
        startActivity(nextIntent);
        finishActivity();
    }

    public final void startWorker() {
        workerThread = new Thread(this::checkAppState);
        workerThread.start();
    }

    /**
     * Runs on workerThread: the server's answer to the version / mediation check picks the next step.
     */
    private void checkAppState() {
        int state = App.getInstance().transferService.fetchMediationConfig(
                "com.aomatatech.datatransferapp.filesharing",
                "2.4.95_325"
        );

        if (state == AdManager.getSUCCESS()) {
            App.getInstance().isAppStarted = true;
            Analytics.INSTANCE.logEvent(AnalyticsEvents.ad_init_splash, null);
            scheduleLaunch();
        } else if (state == AdManager.getNO_MEDIATION()) {
            Analytics.INSTANCE.logEvent(AnalyticsEvents.ad_rp_not_handle, null);
            App.getInstance().workerHandler.post(this::showWrongMessage);
        } else if (state == AdManager.getERROR()) {
            App.getInstance().workerHandler.post(this::showLoginError);
        } else if (state == AdManager.getNO_RESPONSE()) {
            App.getInstance().workerHandler.post(this::showUpdateDialog);
        } else {
            App.getInstance().workerHandler.post(this::showGenericError);
        }
    }

    /**
     * uiHandler was created on the main thread, so the launch runs there even when this is called
     * from the worker.
     */
    public final void scheduleLaunch() {
        uiHandler.postDelayed(this::launchNextScreen, 3000);
    }

    private void showWrongMessage() {
        showMessageDialog(getString(R.string.wrong));
    }

    private void showLoginError() {
        showMessageDialog(getString(R.string.login_error_message3));
    }

    private void showGenericError() {
        showMessageDialog(getString(R.string.login_error_message3));
    }

    /**
     * The dialog is not cancelable, so only OK closes it. OK returns "errorRequest", which
     * finishes the splash.
     */
    public final void showMessageDialog(String description) {
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setCancelable(false);

        Bundle args = new Bundle();
        args.putString("description", description);
        args.putString("positive", getString(R.string.ok));
        args.putBoolean("error", false);
        args.putString("request", "requestKey");
        args.putString("PositiveRequest", "errorRequest");
        dialog.setArguments(args);

        getSupportFragmentManager().beginTransaction().add(dialog, ERROR_DIALOG_TAG).commit();
    }

    /**
     * Both buttons close the splash. Continue first opens the store listing.
     */
    public final void showUpdateDialog() {
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setCancelable(false);

        Bundle args = new Bundle();
        args.putString("title", getString(R.string.update_required));
        args.putString("description",
                getString(R.string.update_app_message, getString(R.string.app_name)));
        args.putString("positive", getString(R.string.continue_camelcased));
        args.putString("negative", getString(R.string.cancel));
        args.putBoolean("error", false);
        args.putString("request", "requestKey");
        args.putString("PositiveRequest", "posUpdateReq");
        args.putString("NegativeRequest", "negUpdateReq");
        dialog.setArguments(args);

        getSupportFragmentManager().beginTransaction().add(dialog, UPDATE_DIALOG_TAG).commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // This drops the pending delayed launch, so the next screen is not opened after the user
        // backs out.
        if (keyCode == KeyEvent.KEYCODE_BACK && uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        return super.onKeyDown(keyCode, event);
    }
}

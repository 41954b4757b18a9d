/*
 * Collects a feedback message and email from the user, posts them with device details and optional
 * logs to a remote endpoint, and reports the outcome in a dialog. onCreate inflates the layout,
 * wires the views through init, and then loads a banner ad into the container that init found. The
 * send click validates the email, disables the button, shows a progress dialog and starts an
 * HttpPostTask with this activity as listener. onTaskComplete undoes those steps and reads the
 * JSON reply. requestTask holds the one live request, and its listener is detached whenever the
 * task is replaced, finished or the activity is destroyed.
 */
package com.zenvira.smartio.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.my.hi.data.transfer.client.R;

import ads.AdDelegate;
import ads.AdSession;
import ads.AdType;

import org.json.JSONObject;

import app.transfer.SmartioConfig;
import app.transfer2.RequestQueue;

import app.sync.BannerAds;
import app.sync.DeviceInfo;
import app.sync.DialogHelper;
import app.sync.FontHelper;
import app.sync.HttpPostTask;

import app.analytics.Analytics;
import app.events.AnalyticsEvents;

public class FeedbackActivity extends BaseActivity
        implements View.OnClickListener, HttpPostTask.TaskListener, AdDelegate {
    public ProgressDialog progressDialog;
    public HttpPostTask requestTask;
    public EditText feedbackText;
    public EditText emailText;
    public CheckBox attachLogsCheckBox;
    public AppCompatButton sendButton;
    public LinearLayout adContainer;
    public AdSession adSession;
    /**
     * Tells the recipient which screen opened feedback; it stays "NA" unless the launching intent
     * has a "source" extra.
     */
    public String source = "NA";

    @Override
    public String getSourceName() {
        return "FeedbackActivity";
    }

    @Override
    public void onBannerFilled() {
        // The event name is the name getAdTypeName returns for banners with the fill suffix
        // appended, so the logged event varies with that name.
        String name = App.getInstance().transferService.getAdTypeName(AdType.Banner) + AnalyticsEvents.banr_ad_filled;
        Analytics.INSTANCE.logEvent(name, null);
    }

    @Override
    public void onBannerClick() {
        String name = App.getInstance().transferService.getAdTypeName(AdType.Banner) + AnalyticsEvents.bnr_ad_click;
        Analytics.INSTANCE.logEvent(name, null);
    }

    @Override
    public void onTaskComplete(HttpPostTask task) {
        dismissProgress();
        // Re-enables the button that onClick disabled, whatever the outcome.
        sendButton.setEnabled(true);
        // Detaching the listener before dropping the reference keeps this finished task from
        // calling back again.
        if (requestTask != null) {
            requestTask.listener = null;
            requestTask = null;
        }

        // On failure, the generic no-internet message appears only when the task carries an error
        // object.
        if (task.failed) {
            Error e = task.error;
            if (e != null) {
                e.getMessage();
                DialogHelper.showMessageById(this, R.string.error, R.string.text_internet_not_available, true);
            }
        } else {
            String msg = getString(R.string.an_error_occurred);
            boolean postClose = true;
            try {
                // The reply must be JSON with string fields "success" and "des". A missing field
                // or non-JSON text throws, and that is reported as a no-internet error with no
                // feedback dialog.
                JSONObject object = new JSONObject(task.result);
                String status = object.getString("success");
                msg = object.getString("des");
                // Only "1" (in any case) counts as success. The form and log checkbox are reset,
                // stored logs are cleared, and the server's "des" text is replaced by a local
                // success message. Any other status shows the "des" text and passes true instead
                // of false as the last dialog argument.
                if (status.equalsIgnoreCase("1")) {
                    this.attachLogsCheckBox.setVisibility(View.GONE);
                    this.attachLogsCheckBox.setChecked(false);
                    this.emailText.setText("");
                    this.feedbackText.setText("");
                    postClose = false;
                    msg = getString(R.string.sent_successfully);
                    App.getInstance().logger.clearLogs();
                }
            } catch (Exception e2) {
                DialogHelper.showMessageById(this, R.string.error, R.string.text_internet_not_available, true);
                return;
            }
            DialogHelper.showOkDialog(this, getString(R.string.feedback), msg, postClose);
        }
    }

    @Override
    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * A tap outside the focused text field, measured in screen coordinates, removes focus and
     * hides the keyboard. The event is always passed on, so the tapped view still receives it.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view instanceof EditText) {
                Rect outRect = new Rect();
                view.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    view.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void showProgress(String message) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Any earlier dialog is dismissed first so only one is on screen. This one cannot be
        // cancelled by the user, so it stays until dismissProgress.
        progressDialog = ProgressDialog.show(this, "", message, false, false);
    }

    public final void init() {
        this.feedbackText = (EditText) findViewById(R.id.txtFeedback);
        this.emailText = (EditText) findViewById(R.id.txtEmail);
        this.attachLogsCheckBox = (CheckBox) findViewById(R.id.chkAttachLogs);
        this.sendButton = (AppCompatButton) findViewById(R.id.btnSend);
        adContainer = (LinearLayout) findViewById(R.id.layoutAdView);


        this.sendButton.setOnClickListener(this);
        if (getIntent() != null && getIntent().hasExtra("source")) {
            this.source = getIntent().getStringExtra("source");
        }

        // The log checkbox appears only when a logger exists and holds logs, so attaching is
        // offered only when there is something to attach.
        if (App.getInstance().logger != null && App.getInstance().logger.hasLogs()) {
            this.attachLogsCheckBox.setVisibility(View.VISIBLE);
        } else {
            this.attachLogsCheckBox.setVisibility(View.GONE);
        }
        FontHelper.applyFontToBox(attachLogsCheckBox, 6);
    }

    public void onClick(View v) {
        if (v == this.sendButton) {
            // Disabled at once to block repeated taps. Each path that does not start a request
            // enables it again, and onTaskComplete does so after a request.
            this.sendButton.setEnabled(false);
            String email = this.emailText.getText().toString();
            // A blank or whitespace-only email is refused before the format check.
            if (email.trim().length() == 0) {
                DialogHelper.showMessageById(this, R.string.error, R.string.enter_email_feedback, true);
                this.sendButton.setEnabled(true);
            } else if (!CloudSignupActivity.isValidEmail(email)) {
                DialogHelper.showMessageById(this, R.string.error, R.string.vaild_email, true);
                this.sendButton.setEnabled(true);
            } else {
                showProgress(getString(R.string.please_wait));
                // A previous task, if any, loses its listener so its late reply cannot reach this
                // screen.
                if (requestTask != null) {
                    requestTask.listener = null;
                    requestTask = null;
                }
                requestTask = new HttpPostTask(SmartioConfig.errorLogsUrl);
                requestTask.addParam("tag", "FEEDBACK");
                // Builds one HTML-style text. For example, feedback "Hi" from source
                // "HomeActivity" gives "User Wrote : Hi<br/>Source : HomeActivity<br/>App Version
                // : " followed by the version name and the code in brackets. Empty feedback gives
                // "User Wrote : NA".
                StringBuilder userWrote = new StringBuilder();
                String text = feedbackText.getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    userWrote.append("User Wrote : ");
                    userWrote.append(text);
                } else {
                    userWrote.append("User Wrote : NA");
                }

                userWrote.append("<br/>Source : ");
                userWrote.append(source);
                userWrote.append("<br/>App Version : ");
                userWrote.append(AppUtils.getVersionName() + " (" + AppUtils.getVersionCodeString() + ")");
                requestTask.addParam("scenario", userWrote.toString());
                requestTask.addParam("email", email);
                Log.v("FEEDBACK", "attachLogs = " + this.attachLogsCheckBox.isChecked());
                // Logs are sent only when the box is ticked, and the box is visible only when logs
                // existed at init.
                if (this.attachLogsCheckBox.isChecked()) {
                    requestTask.addParam("details", App.getInstance().logger.getLogs());
                }
                requestTask.addParam("appidentifier", "" + getString(R.string.app_name));
                requestTask.addParam("os", DeviceInfo.getOsName(false));
                requestTask.addParam("model", DeviceInfo.getDeviceModel());
                requestTask.addParam("osversion", DeviceInfo.getOsVersion());
                requestTask.addParam("id", AppUtils.getLoginId(App.getInstance().isHostMode));
                requestTask.addParam("session", RequestQueue.getInstance().transferId);
                // The listener is set before execute so that a result cannot arrive without one.
                requestTask.listener = this;
                requestTask.execute();
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setTitleText(getString(R.string.feedback_caps));
        setDeviceInfo(App.pageTitle);
        showBackButton();
        init();
        // Runs after init, which is where adContainer is found.
        adSession = BannerAds.loadBanner(this, this, adContainer);
    }

    public void onDestroy() {
        dismissProgress();
        // Suppressing the callback and clearing the listener keep an unfinished request from
        // reaching this destroyed activity.
        if (requestTask != null) {
            requestTask.suppressCallback();
            requestTask.listener = null;
            requestTask = null;
        }
        BannerAds.destroyBanner(adSession, this);
        super.onDestroy();
    }
}

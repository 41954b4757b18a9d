/*
 * Shared base for the app's screens: it drives a common header found by view id (title, back, help
 * and settings buttons, device-info line), builds the settings popup menu on first click, and runs
 * two server calls, a refund request and a cloud subscription sync. The loginAllowed,
 * refundAllowed and instanceSelectionAllowed flags are read only while the menu is built, and
 * onSettingsClicked builds it once and reuses it. Both network calls show the single
 * progressDialog, post through HttpPostTask and dismiss the dialog in their completion callbacks.
 * onStop also dismisses it and clears started. The login item starts LoginActivity with request
 * code 1, and onActivityResult uses that code to open the transfer screen and finish.
 */
package com.zenvira.smartio.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenvira.smartio.App;
import com.zenvira.smartio.util.JsonHelper;
import com.zenvira.smartio.util.PurchaseStore;
import com.zenvira.smartio.util.PurchaseUtils;
import com.my.hi.data.transfer.client.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.sync.AsyncTaskUtils;
import app.sync.Dialogs;
import app.sync.DeviceInfo;
import app.sync.HttpPostTask;
import app.sync.LoginSession;
import app.sync.SubscriptionStore;
import app.sync.UserDeviceStore;
import app.transfer.ServerUrls;
import app.transfer.SmartioConfig;

public abstract class BaseActivity extends AppCompatActivity {
    public AppCompatImageButton backButton;
    /**
     * When set, onBackClicked calls this instead of finishing the activity.
     */
    public BackListener backListener;

    public ImageButton settingsButton;
    public PopupMenu settingsMenu;
    /**
     * If set before the first settings click, onSettingsClicked builds the menu with this listener
     * in place of the default item handling.
     */
    public PopupMenu.OnMenuItemClickListener settingsMenuListener;

    public AppCompatTextView titleView;
    public AppCompatImageView dropDownView;

    public AppCompatImageView helpButton;

    public TextView deviceInfoView;

    /**
     * True between onStart and onStop; read through isStarted.
     */
    public boolean started;
    /**
     * These three flags are read only while the settings menu is built; true reveals the login,
     * refund or instance-selection item.
     */
    public boolean loginAllowed = false;
    public boolean instanceSelectionAllowed = false;
    public boolean refundAllowed = false;

    /**
     * The one progress dialog this screen tracks; showProgress replaces it and dismissProgress
     * sets it back to null.
     */
    public ProgressDialog progressDialog;

    public interface BackListener {
        void handleBack();
    }

    /**
     * Sent as the "source" extra when the feedback item opens FeedbackActivity.
     */
    public abstract String getSourceName();

    /**
     * Inflates the settings menu anchored on btnSettings, or returns with settingsMenu still null
     * if the layout has no such button. Refund, instance selection and cloud settings are hidden
     * first and shown only when their condition holds; refund, for example, needs refundAllowed
     * and at least one TRANSFER purchase counted.
     */
    public final void createSettingsMenu() {
        settingsButton = (ImageButton) findViewById(R.id.btnSettings);
        if (settingsButton == null)
            return;

        settingsMenu = new PopupMenu(this, settingsButton);
        settingsMenu.inflate(R.menu.settings);
        settingsMenu.getMenu().findItem(R.id.menu_refund).setVisible(false);
        settingsMenu.getMenu().findItem(R.id.menu_instance_selection).setVisible(false);
        settingsMenu.getMenu().findItem(R.id.menu_cloud_settings).setVisible(false);
        if (loginAllowed)
            settingsMenu.getMenu().findItem(R.id.menu_login).setVisible(true);
        if (refundAllowed && PurchaseUtils.getCountByType(PurchaseUtils.ProductType.TRANSFER.getValue()) > 0)
            settingsMenu.getMenu().findItem(R.id.menu_refund).setVisible(true);
        // Cloud settings appear when UserDeviceStore reports the device as protected or as
        // selected for restore.
        if (UserDeviceStore.isDeviceProtected() || UserDeviceStore.isSelectedForRestore())
            settingsMenu.getMenu().findItem(R.id.menu_cloud_settings).setVisible(true);
        if (instanceSelectionAllowed)
            settingsMenu.getMenu().findItem(R.id.menu_instance_selection).setVisible(true);

        settingsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returning true for every item, including ones not handled below, marks each
                // click as consumed.
                switch (item.getItemId()) {
                    case R.id.menu_cloud_settings:
                        // Opens nothing when the current screen already is the cloud settings
                        // screen.
                        if (BaseActivity.this instanceof CloudSettingsActivity)
                            break;

                        startActivity(new Intent(BaseActivity.this, CloudSettingsActivity.class));
                        break;

                    case R.id.menu_refund:
                        runRefund(BaseActivity.this);
                        break;

                    case R.id.menu_login:
                        runLogin(BaseActivity.this);
                        break;

                    case R.id.menu_feedback:
                        // The intent's context only names the target class; this activity's
                        // startActivity launches it.
                        Intent intent = new Intent(App.getContext(), FeedbackActivity.class);
                        intent.putExtra("source", getSourceName());
                        startActivity(intent);
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Static route the anonymous menu listener uses to start a refund on the given activity.
     */
    public static void runRefund(BaseActivity activity) {
        activity.requestRefund();
    }

    public static void runLogin(BaseActivity activity) {
        activity.openLogin();
    }

    // Same as createSettingsMenu, but with a caller-supplied item listener
    public final void createSettingsMenuWith(PopupMenu.OnMenuItemClickListener listener) {
        settingsButton = (ImageButton) findViewById(R.id.btnSettings);
        if (settingsButton == null)
            return;

        settingsMenu = new PopupMenu(this, settingsButton);
        settingsMenu.inflate(R.menu.settings);

        // Unlike createSettingsMenu, the instance-selection item is not hidden here, so when
        // instanceSelectionAllowed is false it keeps the visibility set in the menu resource.
        settingsMenu.getMenu().findItem(R.id.menu_refund).setVisible(false);
        settingsMenu.getMenu().findItem(R.id.menu_cloud_settings).setVisible(false);
        if (loginAllowed)
            settingsMenu.getMenu().findItem(R.id.menu_login).setVisible(true);
        if (refundAllowed && PurchaseUtils.getCountByType(PurchaseUtils.ProductType.TRANSFER.getValue()) > 0)
            settingsMenu.getMenu().findItem(R.id.menu_refund).setVisible(true);
        if (UserDeviceStore.isDeviceProtected() || UserDeviceStore.isSelectedForRestore())
            settingsMenu.getMenu().findItem(R.id.menu_cloud_settings).setVisible(true);
        if (instanceSelectionAllowed)
            settingsMenu.getMenu().findItem(R.id.menu_instance_selection).setVisible(true);

        // The caller's listener replaces all item handling, so login, refund, cloud settings and
        // feedback react only if it handles them.
        settingsMenu.setOnMenuItemClickListener(listener);
    }

    /**
     * Static route the sync callback uses to show the retry-or-close dialog on the given activity.
     */
    public static void showCloudError(final BaseActivity activity, String result) {
        activity.showCloudErrorDialog(result);
    }

    public final void openLogin() {
        // Request code 1 is the one onActivityResult checks before going on to the transfer
        // screen.
        startActivityForResult(new Intent(this, LoginActivity.class), 1);
    }

    /**
     * Asks the server to refund the locally counted TRANSFER purchases. With none counted it only
     * shows a message; otherwise it shows the wait dialog, posts the count, the stored refund ids
     * and device details, and reads the JSON reply on completion.
     */
    public final void requestRefund() {
        int refundCount = PurchaseUtils.getCountByType(PurchaseUtils.ProductType.TRANSFER.getValue());
        if (refundCount <= 0) {
            Dialogs.showMessage(this, getString(R.string.app_name), getString(R.string.no_purchases_to_refund));
            return;
        }

        showPleaseWait();

        HttpPostTask task = new HttpPostTask(SmartioConfig.authRefundUrl, new HttpPostTask.TaskListener() {
            @Override
            public void onTaskComplete(HttpPostTask task) {
                dismissProgress();
                // A transport failure shows the exception message; an error reply shows its
                // description, or a generic message when that description is empty.
                if (task.failed) {
                    String msg = task.error.getMessage();
                    Dialogs.showMessage(BaseActivity.this, getString(R.string.error), msg);
                } else {
                    try {
                        JSONObject jsonResult = new JSONObject(task.result);

                        String status = jsonResult.getString("success");
                        // The server sends success as a string, so it is compared as text with
                        // "1"; any other value is treated as an error reply.
                        if (!status.equals("1")) {
                            String msg = jsonResult.getString("description");
                            if (msg.length() == 0)
                                msg = getString(R.string.an_error_occurred);

                            Dialogs.showMessage(BaseActivity.this, getString(R.string.error), msg);
                        } else {
                            // refunded_count arrives as a string and is parsed; a non-numeric
                            // value throws into the catch, which only logs, so no dialog is shown.
                            int refundedCount = Integer.parseInt(jsonResult.getString("refunded_count"));
                            ArrayList<String> refundIds = new ArrayList<>();
                            JSONArray jsonIds = jsonResult.getJSONArray("refund_ids");
                            // The ids are copied in reply order and passed with the count to
                            // PurchaseStore.
                            if (jsonIds != null)
                                for (int i = 0; i < jsonIds.length(); i++)
                                    refundIds.add(jsonIds.getString(i));
                            PurchaseStore.applyRefunds(refundedCount, refundIds);

                            // purchases_refunded1 is a format string that takes the refunded
                            // count, e.g. 2.
                            String msg = App.getContext().getString(R.string.purchases_refunded1, refundedCount);
                            Dialogs.showMessage(BaseActivity.this, getString(R.string.success), msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // The count goes as a decimal string, e.g. 3 becomes "3"; the stored ids go as a single
        // JSON text.
        task.addParam("refund_count", refundCount + "");
        task.addParam("refund_ids", JsonHelper.listToJson(PurchaseStore.getRefundIds()));
        task.addParam("imei", DeviceInfo.getDeviceId());
        task.addParam("os", DeviceInfo.getOsName(false));
        task.addParam("model", DeviceInfo.getDeviceModel());
        task.execute();
    }

    /**
     * Requires the layout to contain lblTitle; the view is looked up again on each call and kept
     * in titleView.
     */
    public String getTitleText() {
        titleView = (AppCompatTextView) findViewById(R.id.lblTitle);
        return titleView.getText().toString();
    }

    public void hideHeaderLine() {
        findViewById(R.id.headerBottomLine).setVisibility(View.GONE);
    }

    /**
     * Requires lowerView to be a ConstraintLayout, since the view is cast before being hidden.
     */
    public void hideLowerView() {
        View vwLower = findViewById(R.id.lowerView);
        ((ConstraintLayout) vwLower).setVisibility(View.GONE);
    }

    /**
     * While the activity is finishing nothing is dismissed; otherwise a showing dialog is closed
     * and the reference dropped, and a dialog that is not showing keeps its reference.
     */
    public void dismissProgress() {
        if (!isFinishing())
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
    }

    public void hideSettingsButton() {
        settingsButton = (ImageButton) findViewById(R.id.btnSettings);
        settingsButton.setVisibility(View.GONE);
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the login started by openLogin is handled: the reply's BOOLSkipped flag, IAP_ID and
        // PromoCode are forwarded with the app's typeSelectionScreen, then this screen closes.
        if (resultCode == RESULT_OK && requestCode == 1) {
            TypeSelectionActivity.openTransferScreen(this, data.getBooleanExtra("BOOLSkipped", false), data.getStringExtra("IAP_ID"),
                    data.getStringExtra("PromoCode"), App.getInstance().typeSelectionScreen);
            finish();
        }
    }

    public void onBackClicked(View v) {
        if (backListener != null)
            backListener.handleBack();
        else
            finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before any content view is set, so it comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
    }

    public void onSettingsClicked(View v) {
        // Built on the first click and reused afterwards, so flag changes after this point do not
        // reach the menu.
        if (settingsMenu == null) {
            if (settingsMenuListener == null)
                createSettingsMenu();
            else
                createSettingsMenuWith(settingsMenuListener);
        }

        settingsMenu.show();
    }

    @Override
    public void onStart() {
        super.onStart();

        started = true;
    }

    @Override
    public void onStop() {
        super.onStop();

        started = false;

        // Any progress dialog is closed whenever the screen stops.
        dismissProgress();
    }

    public void setDeviceInfo(String info) {
        // Non-empty text is shown in deviceInfo, revealing that view if it was GONE; null or empty
        // text hides the dropDown arrow instead and leaves deviceInfo as it is.
        if (info != null && !TextUtils.isEmpty(info)) {
            deviceInfoView = (TextView) findViewById(R.id.deviceInfo);
            deviceInfoView.setText(info);
            if (deviceInfoView.getVisibility() == View.GONE)
                deviceInfoView.setVisibility(View.VISIBLE);
        } else {
            dropDownView = (AppCompatImageView) findViewById(R.id.dropDown);
            dropDownView.setVisibility(View.GONE);
        }
    }

    public void setTitleResource(int resourceId) {
        titleView = (AppCompatTextView) findViewById(R.id.lblTitle);
        titleView.setText(resourceId);
    }

    public void setTitleText(String title) {
        titleView = (AppCompatTextView) findViewById(R.id.lblTitle);
        titleView.setText(title);
    }

    public void findHeaderLayout() {
        LinearLayout headerLayout = (LinearLayout) findViewById(R.id.rl_header);

    }

    public void showHelpButton() {
        // Looked up once and cached in helpButton.
        if (helpButton == null)
            helpButton = (AppCompatImageView) findViewById(R.id.btnHelp);

        helpButton.setVisibility(View.VISIBLE);
    }

    public void showBackButton() {
        if (backButton == null)
            backButton = (AppCompatImageButton) findViewById(R.id.btnBackNew);

        backButton.setVisibility(View.VISIBLE);
        // A new click listener is set on each call; it goes through onBackClicked so a
        // backListener still applies.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClicked(v);
            }
        });
    }

    public void showPleaseWait() {
        showProgress(getString(R.string.please_wait));
    }

    public void showProgress(String msg) {
        // Closing the previous dialog first keeps a single tracked dialog; the new one cannot be
        // cancelled.
        dismissProgress();

        progressDialog = ProgressDialog.show(this, "", msg, false, false);
    }

    /**
     * Unlike showProgress this does nothing while finishing and does not dismiss an earlier
     * dialog; cancelling, for example with the back key when cancelable is true, finishes the
     * activity.
     */
    public void showCancelableProgress(String msg, boolean cancelable) {
        if (!isFinishing()) {
            progressDialog = ProgressDialog.show(this, "", msg, false, cancelable);
            progressDialog.setCanceledOnTouchOutside(false);

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
        }
    }

    public final void showCloudErrorDialog(String result) {
        String title = "";
        // Retry runs syncCloudSubscriptions again, which on another failure shows this dialog
        // again; Close finishes the activity. The title is empty.
        Dialogs.showTwoButtonDialog(this, title, result, getString(R.string.cloud_connectivity_retry), getString(R.string.close),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        syncCloudSubscriptions();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    /**
     * Posts the login token to the sync URL. On a "1" status, compared ignoring case, the returned
     * user_subscriptions are saved and the device-sync flag cleared; a failed request shows the
     * cloud error dialog, while a parse error or other status only closes the wait dialog.
     */
    public void syncCloudSubscriptions() {
        showProgress(getString(R.string.please_wait));

        HttpPostTask task = new HttpPostTask(ServerUrls.getSyncUrl());
        task.addParam("user_token", LoginSession.getToken());
        task.listener = new HttpPostTask.TaskListener() {
            @Override
            public void onTaskComplete(HttpPostTask task) {
                dismissProgress();
                if (task.failed) {
                    String result = getString(R.string.cloud_sync_failed);
                    showCloudError(BaseActivity.this, result);
                } else {
                    try {
                        JSONObject jsonResult = new JSONObject(task.result);
                        String status = jsonResult.getString("success");
                        if (status.equalsIgnoreCase("1")) {
                            SubscriptionStore.saveSubscriptions(JsonHelper.getJsonArray(jsonResult, "user_subscriptions"));
                            UserDeviceStore.setDevicesSyncRequired(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // Unlike requestRefund, which calls execute on its task, this one runs through
        // AsyncTaskUtils.
        AsyncTaskUtils.executeTask(task);
    }
}

package com.zenvira.smartio.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.zenvira.smartio.gcm.GCMIntentService;
import com.my.hi.data.transfer.client.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.transfer2.AccountName;
import app.transfer.SmartioConfig;
import app.sync.DeviceInfo;
import app.sync.Dialogs;
import app.sync.HttpPostTask;

/**
 * Screen for entering a voucher code and registering it together with this device's push
 * registration id. The registered, verified, voucher and id values live in the app's shared
 * preferences, so they survive restarts and can be read through the static getters from elsewhere.
 */
public class InsureActivity extends BaseActivity implements View.OnClickListener, HttpPostTask.TaskListener {
    /** Constants **/
    private static final String KEY_REG_ID = "IA_regId";
    private static final String KEY_VOUCHER_CODE = "IA_voucher";
    private static final String KEY_REGISTERED = "IA_registered";
    private static final String KEY_VERIFIED = "IA_verfied";
    private static final String KEY_APP_VERSION = "IA_appVersion";

    /** Variables **/
    public String registrationId;
    public HttpPostTask voucherTask;

    /** UI Elements **/
    public Button registerButton;
    public Button changeCodeButton;

    public EditText voucherInput;
    public TextView codeLabel;
    public TextView statusLabel;
    public RelativeLayout unregisteredLayout;
    public RelativeLayout registeredLayout;

    /** Getters and Setters **/
    public static boolean isRegistered() {
        return App.getInstance().prefs.getBoolean(KEY_REGISTERED, false);
    }

    public static boolean isVerified() {
        return App.getInstance().prefs.getBoolean(KEY_VERIFIED, false);
    }

    public static void storeRegisteredFlag(boolean registered) {
        SharedPreferences.Editor editor = App.getInstance().prefs.edit();
        editor.putBoolean(KEY_REGISTERED, registered);
        editor.commit();

        // Clearing the registered flag also clears verified, so verified is never left true for a
        // device that is not registered.
        if (registered == false) {
            storeVerified(false);
        }
    }

    public static void storeVerified(boolean verified) {
        SharedPreferences.Editor editor = App.getInstance().prefs.edit();
        editor.putBoolean(KEY_VERIFIED, verified);
        editor.commit();
    }

    public static void storeVoucher(String voucher) {
        SharedPreferences.Editor editor = App.getInstance().prefs.edit();
        editor.putString(KEY_VOUCHER_CODE, voucher);
        editor.commit();
    }

    public static String getVoucher() {
        SharedPreferences prefs = App.getInstance().prefs;
        String voucher = prefs.getString(KEY_VOUCHER_CODE, "");
        return voucher;
    }

    public final String getRegistrationId() {
        SharedPreferences prefs = App.getInstance().prefs;
        String registrationId = prefs.getString(KEY_REG_ID, "");
        // The result is never null: a missing id comes back as an empty string, which callers test
        // with TextUtils.isEmpty.
        if (registrationId.isEmpty()) {
            return "";
        }
        return registrationId;
    }

    public final void storeRegistrationId(String registrationId) {
        int appVersion = AppUtils.getVersionCode();
        SharedPreferences.Editor editor = App.getInstance().prefs.edit();
        editor.putString(KEY_REG_ID, registrationId);
        // The app version code is stored next to the id it was issued under.
        editor.putInt(KEY_APP_VERSION, appVersion);
        editor.commit();
    }

    /* ********************************************************************************************************************************* */
    /* ***************************************************** OVERRIDES ******************************************************************* */
    /* ********************************************************************************************************************************* */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insure);

        getApplicationContext();

        registerButton = (Button) findViewById(R.id.btnRegister);
        changeCodeButton = (Button) findViewById(R.id.btnChangeActivationCode);
        voucherInput = (EditText) findViewById(R.id.txtCode);
        codeLabel = (TextView) findViewById(R.id.lblCode);
        statusLabel = (TextView) findViewById(R.id.lblStatus);
        unregisteredLayout = (RelativeLayout) findViewById(R.id.rl_noReg);
        registeredLayout = (RelativeLayout) findViewById(R.id.rl_isReg);

        registerButton.setOnClickListener(this);
        changeCodeButton.setOnClickListener(this);

        hideSettingsButton();
        showBackButton();

        setTitleText(getString(R.string.data_recovery));
        // These receivers drive the rest of the flow: the first supplies a registration id and
        // then submits the voucher, and the second only refreshes the view. Both must be
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(registerReceiver, new IntentFilter("kIntentRegisterGCM"));
        LocalBroadcastManager.getInstance(this).registerReceiver(verifiedReceiver, new IntentFilter("kIntentDeviceVerified"));

        // This field is the id that submitVoucher and updateStatusView use. It is loaded once here
        // and afterwards changed only by registerReceiver.
        registrationId = getRegistrationId();
        updateStatusView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(registerReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(verifiedReceiver);
        dismissProgress();
        // Detaching the listener means a request still running when the screen closes cannot call
        // onTaskComplete on a destroyed activity.
        if (voucherTask != null) {
            voucherTask.listener = null;
            voucherTask = null;
        }
    }

    /* ********************************************************************************************************************************* */
    /* ******************************************************* EVENTS ******************************************************************* */
    /* ********************************************************************************************************************************* */
    @Override
    public void onClick(View v) {
        if (v == registerButton) {
            AppUtils.hideKeyboardFromField(voucherInput);

            if (voucherInput.getText().toString().trim().length() == 0) {
                Dialogs.showMessage(this, getString(R.string.error), getString(R.string.please_enter_voucher));
                return;
            }

            // The progress dialog stays up across the possible registration round trip. It is
            // dismissed in onTaskComplete, or in registerReceiver when no id arrives.
            showPleaseWait();
            storeVoucher(voucherInput.getText().toString().trim());

            // Without an id the voucher is not sent yet. registerReceiver submits it once an id is
            // broadcast back.
            if (TextUtils.isEmpty(registrationId)) {
                GCMIntentService.broadcastRegistrationId();
            }
            else {
                submitVoucher();
            }
        }

        else if (v == changeCodeButton) {
            Dialogs.showResDialog(this, R.string.are_you_sure, R.string.delete_and_register_new_activation_code,
                    R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the voucher and the flags are reset. The registration id is
                            // kept, so the next registration can submit straight away.
                            storeVoucher("");
                            storeRegisteredFlag(false);
                            updateStatusView();
                        }
                    }, R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

        }
    }

    /* ********************************************************************************************************************************* */
    /* ***************************************************** METHODS ******************************************************************* */
    /* ********************************************************************************************************************************* */
    public final void submitVoucher() {
        // Any earlier request loses its listener, so only the newest request's result reaches this
        // screen.
        if (voucherTask != null) {
            voucherTask.listener = null;
            voucherTask = null;
        }

        voucherTask = new HttpPostTask(SmartioConfig.registerPushUrl);
        // The voucher is read from the input field, not from preferences.
        voucherTask.addParam("voucher", voucherInput.getText().toString().trim());

        if (AppUtils.isQnx()) {
            voucherTask.addParam("platform", "blackberry");
        }

        else {
            voucherTask.addParam("platform", "android");
        }

        voucherTask.addParam("token", registrationId);
        voucherTask.addParam("imei", DeviceInfo.getDeviceId());
        voucherTask.addParam("os", DeviceInfo.getOsName(false));
        voucherTask.addParam("model", DeviceInfo.getDeviceModel());
        voucherTask.addParam("name", AccountName.getAccountName(this, false));
        voucherTask.listener = this;
        voucherTask.execute();
    }

    public final void updateStatusView() {
        String voucher = getVoucher();

        // The registered layout needs all three: an id, the registered flag and a stored voucher.
        // If any one is missing, the entry form is shown.
        if (TextUtils.isEmpty(registrationId) == false && isRegistered() && TextUtils.isEmpty(voucher) == false) {
            codeLabel.setText(getString(R.string.activation_code) + " " + voucher);
            unregisteredLayout.setVisibility(View.GONE);
            registeredLayout.setVisibility(View.VISIBLE);

            if (isVerified()) {
                statusLabel.setText(R.string.verified);
            }

            else {
                statusLabel.setText(R.string.unverified);
            }
        }

        else {
            unregisteredLayout.setVisibility(View.VISIBLE);
            registeredLayout.setVisibility(View.GONE);
        }
    }

    /* ********************************************************************************************************************************* */
    /* ***************************************************** HANDLERS ******************************************************************* */
    /* ********************************************************************************************************************************* */
    /* *********************************************************************************** */
    /* ******************************** DEVICE VERIFIED ****************************************** */
    /* *********************************************************************************** */
    public BroadcastReceiver verifiedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateStatusView();
        }
    };

    /* *********************************************************************************** */
    /* ******************************* REGISTRATION ********************************************* */
    /* *********************************************************************************** */
    public BroadcastReceiver registerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String id = intent.getStringExtra("kExtraRegistrationID");

            // A missing extra counts as an empty id. That empty id is still stored below and
            // replaces any earlier one.
            if (id != null) {
                registrationId = id;
            }

            else {
                registrationId = "";
            }

            storeRegistrationId(registrationId);

            if (registrationId != null && registrationId.length() > 0) {
                submitVoucher();
            }
            else {
                dismissProgress();
                Dialogs.showMessage(InsureActivity.this, getString(R.string.error),
                        getString(R.string.unable_to_register_at_the_moment));
            }
        }
    };

    @Override
    public void onTaskComplete(HttpPostTask task) {
        // The progress dialog is dismissed whatever the outcome, including when a failed task
        // carries no error and no message is shown.
        dismissProgress();

        if (voucherTask != null) {
            voucherTask.listener = null;
            voucherTask = null;
        }

        if (task.failed) {
            if (task.error != null) {
                String message = task.error.getMessage();
                Dialogs.showMessage(this, getString(R.string.error), message);
            }
        }

        else {
            try {
                JSONObject json = new JSONObject(task.result);
                // The success field is compared as the text "1". If the field is missing,
                // getString throws, and that case is reported by the catch below.
                if (json.getString("success").equalsIgnoreCase("1") == false) {
                    // Any reply other than success clears both registered and verified.
                    storeRegisteredFlag(false);
                    if (json.has("description")) {
                        Dialogs.showMessage(this, getString(R.string.error), json.getString("description"));
                    }

                    else {
                        Dialogs.showMessage(this, getString(R.string.error), getString(R.string.uknown_error_occurred));
                    }
                }

                else {
                    storeRegisteredFlag(true);
                    updateStatusView();
                }
            }

            catch (JSONException e) {
                e.printStackTrace();

                Dialogs.showMessage(this, getString(R.string.error), getString(R.string.uknown_error_occurred) + "\n" +
                        getString(R.string.error_colon) + " " + e.getMessage());
            }
        }
    }

    @Override
    public String getSourceName() {
        return "InsureActivity";
    }

}

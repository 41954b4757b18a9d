package com.zenvira.smartio.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.zenvira.smartio.util.JsonUtils;
import com.my.hi.data.transfer.client.R;

import org.json.JSONArray;
import org.json.JSONObject;

import app.sync.DeviceInfo;
import app.sync.HttpPostTask;
import app.sync.LoginSession;
import app.sync.SubscriptionStore;
import app.sync.UserDeviceStore;
import app.transfer.ServerUrls;

public class CloudLoginActivity extends BaseActivity implements HttpPostTask.TaskListener {
    public EditText usernameField;
    public EditText passwordField;
    public TextView errorLabel;

    public HttpPostTask currentRequest;

    @Override
    public String getSourceName() {
        return "CloudLoginActivity";
    }

    @Override
    public void onTaskComplete(HttpPostTask task) {
        // Close progress
        dismissProgress();

        // Remove current request
        if (currentRequest != null) {
            currentRequest.listener = null;
            currentRequest = null;
        }

        // Check that this is the login request
        if (task.progress == 1) {
            // Check failure
            if (task.failed) {
                if (task.error != null) {
                    String err = getString(R.string.an_error_occurred_try_again);
                    errorLabel.setText(err);
                }
            } else {
                // Try to parse the result
                try {
                    // Validate the result
                    JSONObject parsedObject = new JSONObject(task.result);
                    String success = parsedObject.getString("success");

                    if (!success.equalsIgnoreCase("1")) {
                        if (parsedObject.has("description"))
                            errorLabel.setText(parsedObject.getString("description"));
                        else
                            errorLabel.setText(R.string.invalid_userame_password);
                    } else {

                        // Get the user details
                        String userToken = JsonUtils.getStringOrEmpty(parsedObject, "user_token");
                        String name = JsonUtils.getStringOrEmpty(parsedObject, "email");
                        String email = JsonUtils.getStringOrEmpty(parsedObject, "login_id");
                        String userType = JsonUtils.getStringOrEmpty(parsedObject, "user_type");
                        String baseUrl = JsonUtils.getStringOrEmpty(parsedObject, "base_url");
                        String baseUrlBackend = JsonUtils.getStringOrEmpty(parsedObject, "base_url_backend");

                        // Save the user type and the server urls
                        UserDeviceStore.setUserType(userType);
                        ServerUrls.setBaseUrl(baseUrl);
                        ServerUrls.setBackendUrl(baseUrlBackend);

                        // Get the subscription as JsonArray
                        JSONArray arr = JsonUtils.getJsonArray(parsedObject, "user_subscriptions");

                        // Save the subscription to the subscription store
                        SubscriptionStore.saveSubscriptions(arr);

                        // Check the current device in the list of the devices
                        saveSubscriptions(arr);

                        boolean wasProtected = UserDeviceStore.isDeviceProtected();

                        // Save the user session
                        LoginSession.saveLogin(name, email, userToken);

                        // Create intent to finish existing activities
                        Intent intent = new Intent("finish_activity");
                        LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);

                        // Launch suitable destination
                        if (!wasProtected) {
                            startActivity(new Intent(getApplicationContext(), CloudProtectDeviceActivity.class));
                        } else {
                            startActivity(new Intent(getApplicationContext(), CloudBackupRestoreActivity.class));
                        }

                        // We are done with this activity
                        finish();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();

                    errorLabel.setText("There is an error, try again");
                }
            }
        }
    }

    public final void saveSubscriptions(JSONArray subscriptions) {
        for (int i = 0; i < subscriptions.length(); i++) {
            try {
                // Get the info
                JSONObject json = subscriptions.getJSONObject(i);
                String phoneInfo = JsonUtils.getStringOrEmpty(json, "phone_info");
                JSONObject phoneJson = new JSONObject(phoneInfo);
                String imei = JsonUtils.getStringOrDefault(phoneJson, "imei", "NA");

                if (imei.equals(DeviceInfo.getDeviceId())) {
                    // Save the device protection data
                    JsonUtils.getLong(json, "id");
                    long subId = JsonUtils.getLong(json, "user_plan_id");
                    UserDeviceStore.setDeviceToken(JsonUtils.getStringOrDefault(json, "instance_token", ""));
                    UserDeviceStore.setDeviceProtected(true);
                    UserDeviceStore.setPlanSubId(subId);
                    UserDeviceStore.setProtectedStorage(JsonUtils.getLongOrDefault(json, "protected_storage", 0L));

                    // Get the active state
                    int active = JsonUtils.getInt(json, "active");
                    String expiryDate = JsonUtils.getStringOrEmpty(json, "expiration_date");
                    UserDeviceStore.setDeviceActive(active);
                    UserDeviceStore.setDeviceExpiry(expiryDate);

                    // Save the subscription json
                    UserDeviceStore.setSubscription(json);

                    // We are done
                    return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public final void hideKeyboard() {
        // Get the input manager
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Hide for username
        imm.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);

        // Hide for password
        imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_login);

        // Header
        setTitleText(getString(R.string.Title_Cloud_Login));
        showBackButton();

        //Getting references
        usernameField = (EditText) findViewById(R.id.txtUsername);
        passwordField = (EditText) findViewById(R.id.txtPassword);
        errorLabel = (TextView) findViewById(R.id.lblError);
    }

    public void onLoginClicked(View view) {
        // Hide keyboard
        hideKeyboard();

        // Check if all the fields are there
        String userName = usernameField.getText().toString().trim();
        String passwords = passwordField.getText().toString().trim();

        // Check text lengths
        if (userName.length() == 0 || passwords.length() == 0) {
            // Show error for missing field text
            errorLabel.setText(R.string.fill_all_fields);

            // Stop now
            return;
        }

        // Disable Login button
        view.setEnabled(false);

        // Clear old error
        errorLabel.setText("");

        // Show progress
        showProgress(getString(R.string.please_wait));

        // Clear current request
        if (currentRequest != null) {
            currentRequest.listener = null;
            currentRequest = null;
        }

        // Initialise new request
        currentRequest = new HttpPostTask(ServerUrls.getAuthUrl());
        currentRequest.addParam("username", usernameField.getText().toString().trim());
        currentRequest.addParam("password", AppUtils.md5(passwordField.getText().toString().trim()));
        currentRequest.addParam("phone_info", DeviceInfo.buildDeviceInfoJson());

        // Submit the task
        currentRequest.progress = 1;
        currentRequest.listener = this;
        currentRequest.execute();

        // Enable the login button again
        view.setEnabled(true);
    }
}

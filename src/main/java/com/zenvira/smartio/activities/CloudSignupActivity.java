/*
 * Collects an email address, username and password, checks them locally in a fixed order, and
 * posts them to the create-account URL. While a request runs, a progress dialog is shown. The JSON
 * reply either sends a "finish_activity" broadcast and opens the login screen, shows the server's
 * description in a dialog, or shows it in the error label. Focusing the username field once fills
 * it from the part of a valid email before the "@".
 */
package com.zenvira.smartio.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.my.hi.data.transfer.client.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.transfer.ServerUrls;
import app.sync.DeviceInfo;
import app.sync.Dialogs;
import app.sync.HttpPostTask;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class CloudSignupActivity extends Activity {
    public EditText emailInput, usernameInput, passwordInput;
    public TextView errorLabel;
    public ProgressDialog progressDialog;
    /**
     * Set once the username has been filled from the email, so later focus changes never overwrite
     * it.
     */
    public boolean usernameAutoFilled;

    public static boolean isValidEmail (String emailAddress)
    {
        // Matches one run of word characters, dots or hyphens, an "@", one domain label of word
        // characters or hyphens, then one or more dot-led suffixes of at least two word characters
        // each. A one-letter final suffix fails. The pattern is compiled on every call.
        String regExpn = "^([\\w\\.\\-]+)@([\\w\\-]+)((\\.(\\w){2,})+)$";
        CharSequence inputStr = emailAddress;
        Pattern pattern = Pattern.compile(regExpn);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Safe to call when no dialog was ever created; the reference is kept after dismissing.
     */
    public void dismissProgress ()
    {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    public boolean isValidUsername (String username)
    {
        // Allows 6 to 14 characters drawn only from lowercase letters, digits, underscore and dot.
        // An 8-character lowercase name with an underscore passes, while any uppercase letter or a
        // 5-character name fails.
        String regExpn = "^[a-z0-9_.]{6,14}$";
        CharSequence inputStr = username;
        Pattern pattern = Pattern.compile(regExpn);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            return true;
        }
        else {
            return false;
        }

    }

    /**
     * Dismisses any earlier dialog first so only one is tracked. The new dialog is not cancelable,
     * so it stays until dismissProgress.
     */
    public void showProgress (String message)
    {
        dismissProgress();
        progressDialog = ProgressDialog.show(this, "", message, false, false);
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_signup);
        emailInput = (EditText) findViewById(R.id.txtEmail);
        usernameInput = (EditText) findViewById(R.id.txtUsername);
        passwordInput = (EditText) findViewById(R.id.txtPassword);
        errorLabel = (TextView) findViewById(R.id.lblError);
        // Fills the username only when the field is empty, the email is not empty and is valid,
        // and no fill has happened yet. The filled text is everything before the first "@" and
        // still has to pass isValidUsername on submit.
        usernameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange (View v, boolean hasFocus)
            {
                if (hasFocus) {
                    if (usernameAutoFilled == false) {
                        String email = emailInput.getText().toString();
                        String username = usernameInput.getText()
                                .toString();
                        if (!TextUtils.isEmpty(email) &&
                                TextUtils.isEmpty(username)) {
                            if (isValidEmail(email)) {
                                String parts[] = email.split("@");
                                usernameInput.setText(parts[0]);
                                usernameAutoFilled = true;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Validation stops at the first failing check, in order: email present, email valid, username
     * present, username valid, password present. Only that one message is shown. When every check
     * passes, the account request is sent.
     */
    public void onClick (View view)
    {
        if (view.getId() == R.id.bnSignup) {
            errorLabel.setText("");
            String email = emailInput.getText().toString();
            String username = usernameInput.getText().toString();
            String password = passwordInput.getText().toString();

            if (TextUtils.isEmpty(email)) {
                errorLabel.setText(
                        getString(R.string.cloud_signup_validation_enter_email_address));

            }
            else if (!isValidEmail(email)) {
                errorLabel.setText(
                        getString(R.string.cloud_signup_validation_invalid_email_address));
            }
            else if (TextUtils.isEmpty(username)) {
                errorLabel.setText(
                        getString(R.string.cloud_signup_validation_enter_username));
            }
            else if (!isValidUsername(username)) {
                errorLabel.setText(
                        getString(R.string.cloud_signup_validation_invalid_user_name));
            }
            else if (TextUtils.isEmpty(password)) {
                errorLabel.setText(
                        getString(R.string.cloud_signup_valition_enter_password));
            }
            else {
                // Disabled while the request is being set up, and a progress dialog is shown until
                // the callback runs.
                view.setEnabled(false);
                showProgress(getString(R.string.please_wait));

                String createAccountUrl = ServerUrls.getCreateAccountUrl();
                HttpPostTask task = new HttpPostTask(createAccountUrl,
                        new HttpPostTask.TaskListener() {
                            @Override
                            public void onTaskComplete (HttpPostTask task)
                            {
                                dismissProgress();
                                // On transport failure, the message depends on whether the device
                                // currently reports a connection.
                                if (task.failed == true) {
                                    if (DeviceInfo.getConnectedNetInfo(
                                            App.getContext()).isConnected) {
                                        String message = getString(
                                                R.string.an_error_occurred_try_again);
                                        errorLabel.setText(message);
                                    }
                                    else {
                                        String message = getString(
                                                R.string.cloud_an_error_occured);
                                        errorLabel.setText(message);
                                    }
                                }
                                else {
                                    try {
                                        // Expects a JSON object with a string "success" and a
                                        // "description"; a missing key or an unparsable reply
                                        // lands in the catch below.
                                        JSONObject jsonData = new JSONObject(
                                                task.result);
                                        String success = jsonData.getString(
                                                "success");
                                        // Success "1" shows the description. Its OK button
                                        // broadcasts "finish_activity", opens the login screen and
                                        // closes this one.
                                        if (success.equalsIgnoreCase("1")) {
                                            DialogInterface.OnClickListener listener =
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick (
                                                                DialogInterface dialog,
                                                                int which)
                                                        {
                                                            Intent intent =
                                                                    new Intent(
                                                                            "finish_activity");
                                                            LocalBroadcastManager.getInstance(
                                                                    App.getContext())
                                                                    .sendBroadcast(intent);

                                                            startActivity(
                                                                    new Intent(
                                                                            CloudSignupActivity.this,
                                                                            CloudLoginActivity.class));
                                                            finish();
                                                        }
                                                    };
                                            Dialogs.showMessageWithOk(
                                                    CloudSignupActivity.this,
                                                    "",
                                                    jsonData.getString(
                                                            "description"),
                                                    listener);
                                        }
                                        else if (success.equalsIgnoreCase("-3")) {
                                            String message = jsonData.getString(
                                                    "description");
                                            DialogInterface.OnClickListener listener =
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick (
                                                                DialogInterface dialog,
                                                                int which)
                                                        {
                                                        }
                                                    };
                                            Dialogs.showMessageWithOk(
                                                    CloudSignupActivity.this,
                                                    "", message, listener);
                                        }
                                        else {
                                            // Any other success value shows the server's
                                            // description inline in the error label.
                                            errorLabel.setText(jsonData.getString(
                                                    "description"));
                                        }
                                    }
                                    catch (Exception e) {
                                        // Parse or key errors fall back to the generic try-again
                                        // message.
                                        errorLabel.setText(getString(
                                                R.string.an_error_occurred_try_again));
                                    }
                                }
                            }
                        });
                // The email and username are sent exactly as typed, untrimmed.
                task.addParam("email", email);
                task.addParam("username", username);
                // Sent as login sends it (md5 of the trimmed text), so the new account can log in.
                task.addParam("password", AppUtils.md5(password.trim()));
                task.progress = 1;
                task.execute();
                view.setEnabled(true);
            }
        }
    }

}

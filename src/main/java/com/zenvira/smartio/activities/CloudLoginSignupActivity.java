/*
 * Entry screen offering login or signup, where each button opens the matching activity. It
 * registers a local receiver for "finish_activity" in onCreate, which the login screen sends after
 * a successful sign-in, so this screen closes itself then; the receiver is unregistered in
 * onDestroy.
 */
package com.zenvira.smartio.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.my.hi.data.transfer.client.R;

public class CloudLoginSignupActivity extends Activity {
    public TextView disclaimerView;

    /**
     * Dispatches on the clicked view's id; any other id does nothing.
     */
    public void onClick(View src) {
        if (src.getId() == R.id.bnLogin) {
            Intent intent = new Intent(this, CloudLoginActivity.class);
            startActivity(intent);
        } else if (src.getId() == R.id.bnSignup) {
            Intent intent = new Intent(this, CloudSignupActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Set Layout
        setContentView(R.layout.activity_cloud_login_signup);

        disclaimerView = (TextView) findViewById(R.id.disclaimer_message);
        // The disclaimer is hidden, though its text is still filled in below.
        disclaimerView.setVisibility(View.GONE);

        disclaimerView.setText(getString(R.string.cloud_login_signup_message1) +
                "\n" +
                getString(R.string.cloud_login_signup_message2));
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("finish_activity"));
    }

    /**
     * Created with the activity, so the same instance registered in onCreate is the one
     * unregistered in onDestroy.
     */
    public BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Close this activity
            finish();
        }
    };

    @Override
    public void onDestroy() {
        // Unregister the finish receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);

        super.onDestroy();
    }
}

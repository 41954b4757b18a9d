package com.zenvira.smartio.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvira.smartio.AppUtils;
import com.my.hi.data.transfer.client.R;

import app.sync.WhatsAppBackupScanner;

/**
 * Offers install or restore depending on whether WhatsApp is present.
 */
public class WhatsAppRestoreActivity extends AppCompatActivity {
    public Button restoreButton;
    public TextView statusText;
    public Button installButton;

    @Override
    public void onResume() {
        // Rechecked on every resume, so coming back from the store refreshes the buttons.
        super.onResume();
        final boolean isWhatsAppInstalled = WhatsAppBackupScanner.isWhatsAppInstalled(this);
        this.updateButtonState(isWhatsAppInstalled);
    }

    /**
     * Exactly one is usable: the install button is shown only when the restore button is disabled.
     */
    public final void updateButtonState(final boolean isInstalled) {
        if (isInstalled) {
            this.installButton.setVisibility(View.GONE);
            this.restoreButton.setEnabled(true);
            this.statusText.setText(R.string.whats_app_installed_msg);
        } else {
            this.installButton.setVisibility(View.VISIBLE);
            this.restoreButton.setEnabled(false);
            this.statusText.setText(R.string.whats_app_install_msg);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_whats_app_restore);
        // These views are bound here, before onResume calls updateButtonState.
        this.installButton = (Button) this.findViewById(R.id.imageButton1);
        this.restoreButton = (Button) this.findViewById(R.id.imageButton);
        this.statusText = (TextView) this.findViewById(R.id.textView1);
        final RelativeLayout layer = (RelativeLayout) this.findViewById(R.id.rl_footer);
    }

    public void onInstallClicked(final View view) {
        AppUtils.openStoreListing(this, "com.whatsapp");
    }

    /**
     * Restore hands over to WhatsApp, which restores from the moved backup.
     */
    public void onRestoreClicked(final View view) {
        AppUtils.launchApp(this, "com.whatsapp");
    }

    public void onDiscardClicked(final View v) {
    }

    public void onRemindLaterClicked(final View v) {
    }
}

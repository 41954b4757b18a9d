/*
 * Shows a full-screen promotion for one of three other apps and sends the user to its store
 * listing. Callers use the static start methods, which put an ad type number in the launching
 * intent. onCreate reads that number (1 when absent), logs a view event and calls showAdType,
 * which fills the shared binding with one of two layouts. Each download handler logs a press event
 * before opening its listing. The close button finishes the activity, while Back does nothing.
 */
package com.zenvira.smartio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.my.hi.data.transfer.client.R;

import app.binding.CrossPromotionAdBinding;

import app.analytics.Analytics;
import app.events.AnalyticsEvents;

import app.sync.IntentFactory;
import app.sync.ViewBackgrounds;

public class CrossPromotionAdActivity extends AppCompatActivity {

    /**
     * Set in onCreate before any show method runs; every other member reaches the views through
     * it.
     */
    public CrossPromotionAdBinding binding;

    /**
     * Returns false in every case; no state of this class is consulted.
     */
    public static boolean isAdVisible() {
        return false;
    }

    private void onCloseClicked(View view) {
        closeAd();
    }

    private void onRestoreAppDownloadClicked(View view) {
        // The same press event is logged for all three download buttons, so the event alone does
        // not tell which app was chosen.
        Analytics.INSTANCE.logEvent(AnalyticsEvents.cp_download_press, null);
        AppUtils.openStoreListing(this, "com.aomatatech.sms.messages.backup.restore.sharing.app");
    }

    private void onFileSharingAppDownloadClicked(View view) {
        Analytics.INSTANCE.logEvent(AnalyticsEvents.cp_download_press, null);
        AppUtils.openStoreListing(this, "com.aomatatech.datatransferapp.filesharing");
    }

    private void onContactsCleanerDownloadClicked(View view) {
        Analytics.INSTANCE.logEvent(AnalyticsEvents.cp_download_press, null);
        AppUtils.openStoreListing(this, "com.aomatatech.duplicate.delete.contacts.remover.optmizerapp");
    }

    public static void startContactCleanupAd(Activity activity) {
        startCrossPromotionAd(activity, 3);
    }

    /**
     * Passes 2, which showAdType maps to the smart transfer layout with the restore app content,
     * not the plain variant that type 1 gives.
     */
    public static void startSmartTransferAd(Activity activity) {
        startCrossPromotionAd(activity, 2);
    }

    /**
     * The type travels as the "adType" int extra. The start uses the caller's activity, so no
     * new-task flag is needed.
     */
    public static void startCrossPromotionAd(Activity activity, int adType) {
        Intent i = new Intent(activity, CrossPromotionAdActivity.class);
        i.putExtra("adType", adType);
        activity.startActivity(i);
    }

    /**
     * Maps 1 and 2 to the smart transfer layout (2 with the restore app content) and 3 to the
     * contact cleanup layout. Any other value leaves the layout as inflated, with no content set
     * and no download listener.
     */
    public final void showAdType(int adType) {
        if (adType == 1) {
            showSmartTransferAd(false);
        } else if (adType == 2) {
            showSmartTransferAd(true);
        } else if (adType == 3) {
            showContactCleanupAd();
        }
    }

    // Back is ignored; the ad is closed through its close button.
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates and sets the content view; it must run before showAdType and the listener
        // setup, which all go through binding.
        binding = CrossPromotionAdBinding.setContentView(this);

        Analytics.INSTANCE.logEvent(AnalyticsEvents.cp_ad_view, null);
        // Defaults to 1, so a launch without the extra shows the smart transfer variant without
        // the restore app.
        int adType = getIntent().getIntExtra("adType", 1);
        showAdType(adType);
        binding.closeButton.setOnClickListener(this::onCloseClicked);

        // During a transfer the download button gets a larger text style. The int-only
        // setTextAppearance exists from API 23, so older devices use the overload that also takes
        // a context.
        if (App.getInstance().isTransferring) {
            if (AppUtils.isMarshmallowOrLater()) {
                binding.downloadButton.setTextAppearance(R.style.crossPromotionDownloadButtonWithLargeLargeTextAppearance);
            } else {
                binding.downloadButton.setTextAppearance(getApplicationContext(), R.style.crossPromotionDownloadButtonWithLargeLargeTextAppearance);
            }
        }
    }

    public final void closeAd() {
        IntentFactory.finishActivity(this);
    }

    /**
     * Hides the contact cleanup group and shows the smart transfer group, then picks image, texts,
     * background and download target from the flag. The colours and the button background are the
     * same for both variants.
     */
    public final void showSmartTransferAd(boolean withRestoreBackupApp) {
        binding.contactCleanupLayout.setVisibility(View.GONE);
        binding.smartTransferLayout.setVisibility(View.VISIBLE);

        binding.fireworkLeftImage.setImageResource(R.drawable.ad_firework);
        binding.fireworkRightImage.setImageResource(R.drawable.ad_firework);
        if (withRestoreBackupApp) {
            binding.phoneImage.setImageResource(R.drawable.ad_phone_sms);
            binding.appNameText.setText(getString(R.string.ad_sms_transfer_app_name));
            binding.appDescriptionText.setText(getString(R.string.ad_sms_transfer_app_description));
            binding.appIconImage.setImageResource(R.drawable.ad_app_icon_sms);
            binding.rootLayout.setBackgroundResource(R.drawable.ad_bg_cyan_blue_gradient);
            binding.downloadButton.setOnClickListener(this::onRestoreAppDownloadClicked);
        } else {
            binding.phoneImage.setImageResource(R.drawable.ad_phone_smart_transfer);
            binding.appNameText.setText(getString(R.string.ad_smart_transfer_app_name));
            binding.appDescriptionText.setText(getString(R.string.ad_smart_transfer_app_description));
            binding.appIconImage.setImageResource(R.drawable.ad_app_icon_smart_transfer);
            binding.rootLayout.setBackgroundResource(R.drawable.bg_ad_smart_transfer);
            binding.downloadButton.setOnClickListener(this::onFileSharingAppDownloadClicked);
        }
        binding.headlineText.setTextColor(getResources().getColor(R.color.color_sorbus));
        binding.appNameText.setTextColor(getResources().getColor(R.color.color_ad_promotional_name));
        binding.downloadButton.setBackgroundResource(R.drawable.ad_bg_orange_gradient_with_rounded_corner);

    }

    /**
     * Mirror of showSmartTransferAd that swaps the two groups the other way. It gives each of the
     * four feature tiles the same background colour and its own image, and points the download
     * button at the contact cleaner listing.
     */
    public final void showContactCleanupAd() {
        binding.contactCleanupLayout.setVisibility(View.VISIBLE);
        binding.smartTransferLayout.setVisibility(View.GONE);

        binding.rootLayout.setBackgroundResource(R.drawable.ad_bg_contact_cleanup);

        ViewBackgrounds.setBackgroundColorRes(getApplicationContext(), binding.fullDuplicateBackground, R.color.color_valhalla);
        binding.fullDuplicateImage.setImageResource(R.drawable.ad_contact_cleanup_remove_full_duplicate);
        ViewBackgrounds.setBackgroundColorRes(getApplicationContext(), binding.incompleteBackground, R.color.color_valhalla);
        binding.incompleteImage.setImageResource(R.drawable.ad_contact_cleanup_remove_incomplete);
        ViewBackgrounds.setBackgroundColorRes(getApplicationContext(), binding.mergeBackground, R.color.color_valhalla);
        binding.mergeImage.setImageResource(R.drawable.ad_contact_cleanup_merge);
        ViewBackgrounds.setBackgroundColorRes(getApplicationContext(), binding.manualBackground, R.color.color_valhalla);
        binding.manualImage.setImageResource(R.drawable.ad_contact_cleanup_manual);

        binding.appNameText.setText(getString(R.string.ad_contact_cleaner_app_name));
        binding.appDescriptionText.setText(getString(R.string.ad_contact_cleaner_app_description));
        binding.appIconImage.setImageResource(R.drawable.ad_app_icon_contact_cleanup);
        binding.appNameText.setTextColor(getResources().getColor(R.color.color_black_russian));
        binding.headlineText.setTextColor(getResources().getColor(R.color.color_black_russian));
        // Only this variant sets the button text colour; the smart transfer variant keeps the
        // colour from the layout.
        binding.downloadButton.setTextColor(getResources().getColor(R.color.colorWhite));
        binding.downloadButton.setBackgroundResource(R.drawable.ad_bg_blue_gradient_with_rounded_corner);
        binding.downloadButton.setOnClickListener(this::onContactsCleanerDownloadClicked);
    }
}

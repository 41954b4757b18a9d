/*
 * Screen listing three choices for the pending items kept in the greenDAO GRApplication table.
 * Discard asks for confirmation and then deletes every row, remind later just closes the screen,
 * and install opens InstallApplicationsActivity for a result. A banner ad is loaded in onCreate
 * and destroyed in onDestroy, and each choice and ad event is reported to Analytics. The help
 * button plays a three-step TapTargetSequence over the buttons. isTutorialShowing records whether
 * that sequence is running, and every finish or cancel rebuilds the sequence so that it can be
 * shown again.
 */
package com.zenvira.smartio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.zenvira.smartio.greenrobot.GRApplication;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.my.hi.data.transfer.client.R;

import ads.AdDelegate;
import ads.AdSession;
import ads.AdType;
import app.analytics.Analytics;
import app.events.AnalyticsEvents;
import app.sync.BannerAds;
import app.sync.TutorialHelper;
import com.getkeepsafe.taptargetview.TapTarget;
import app.ui.MessageDialog;

public class AskPendingCTActivity extends BaseActivity implements View.OnClickListener, AdDelegate {

    public AppCompatButton discardButton;
    public AppCompatButton remindLaterButton;
    public AppCompatButton installButton;
    public LinearLayout adLayout;
    public AdSession adController;
    public MessageDialog dialog;


    public TapTargetSequence tutorialSequence;

    /**
     * Stops showTutorial from starting a second run, and makes the back key end the tutorial
     * instead of closing the screen.
     */
    public boolean isTutorialShowing;

    private void onHelpClicked(View view) {
        showTutorial();
    }

    @Override
    public void onBannerFilled() {
        // The event name is the banner ad type name followed by the filled-event constant.
        String event = App.getInstance().transferService.getAdTypeName(AdType.Banner) + AnalyticsEvents.banr_ad_filled;
        Analytics.INSTANCE.logEvent(event, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBannerClick() {
        String event = App.getInstance().transferService.getAdTypeName(AdType.Banner) + AnalyticsEvents.bnr_ad_click;
        Analytics.INSTANCE.logEvent(event, null);
    }

    @Override
    public String getSourceName() {
        return "AskPendingCTActivity";
    }

    /**
     * Dispatches by comparing the view against the three button fields; clicks from any other view
     * are ignored.
     */
    @Override
    public void onClick(View v) {

        if (v == discardButton) {

            onDiscardClicked(v);

        } else if (v == remindLaterButton) {

            onRemindLaterClicked(v);

        } else if (v == installButton) {

            onInstallClicked(v);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ask_pending_ct);

        Handler handler = new Handler();

        adLayout = (LinearLayout) findViewById(R.id.layoutAdView);

        discardButton = (AppCompatButton) findViewById(R.id.btnDiscard);
        remindLaterButton = (AppCompatButton) findViewById(R.id.btnLater);
        installButton = (AppCompatButton) findViewById(R.id.btnInstall);

        setTitleText(getString(R.string.pending_actions));
        setDeviceInfo(App.pageTitle);

        showHelpButton();

        // helpButton is inherited and is used only after showHelpButton has run.
        helpButton.setOnClickListener(view -> AskPendingCTActivity.this.onHelpClicked(view));

        // Must follow setContentView, because the tutorial targets are looked up by view id.
        buildTutorialSequence();

        Analytics.INSTANCE.logEvent(AnalyticsEvents.pending_actions_screen, null);

        discardButton.setOnClickListener(this);
        remindLaterButton.setOnClickListener(this);
        installButton.setOnClickListener(this);

        // The returned session is kept so that onDestroy can release the same banner.
        adController = BannerAds.loadBanner(this, this, adLayout);
    }

    @Override
    public void onDestroy() {
        // The banner is released before super.onDestroy tears down the activity.
        BannerAds.destroyBanner(adController, this);
        super.onDestroy();
    }

    /**
     * Nothing is deleted until the positive button is pressed. The delete then removes every
     * GRApplication row, not only the ones shown, and closes the screen.
     */
    public void onDiscardClicked(View v) {

        Analytics.INSTANCE.logEvent(AnalyticsEvents.pndng_actions_dscrd, null);

        // replaceDialog receives the previous dialog and returns the one configured below.
        dialog = AppUtils.replaceDialog(this, dialog);
        dialog.setErrorStyle(false);
        dialog.setTitle(R.string.app_name);
        dialog.setDescription(R.string.discard_pending_actions);
        dialog.setPositiveButton(R.string.yes, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppUtils.dismissDialog(dialog);

                App.getInstance().daoSession.getGRApplicationDao().deleteAll();

                closeScreen();
                finish();

            }
        });
        dialog.setNegativeButton(R.string.no, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.dismissDialog(dialog);
            }
        });
        dialog.show();
    }

    public void onRemindLaterClicked(View v) {

        Analytics.INSTANCE.logEvent(AnalyticsEvents.pndng_actions_rmd_ltr, null);

        closeScreen();
    }

    /**
     * Started for a result with request code 1221. onActivityResult only passes the result to
     * super, so this screen takes no action on it.
     */
    public void onInstallClicked(View v) {

        Analytics.INSTANCE.logEvent(AnalyticsEvents.pndng_action_apinstld, null);

        Intent intent = new Intent(this, InstallApplicationsActivity.class);
        intent.putExtra("requiredADOnBack", true);

        this.startActivityForResult(intent, 1221);

    }

    /**
     * With the tutorial running, back cancels and rebuilds the sequence and returns false, so the
     * screen stays open. If the flag is set but no sequence exists, or no tutorial is running,
     * back finishes the screen and consumes the key. Other keys go to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (isTutorialShowing) {
                isTutorialShowing = false;

                if (tutorialSequence != null) {
                    tutorialSequence.cancel();

                    buildTutorialSequence();

                    return false;
                }
            }

            finish();

            return true;

        } else {

            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        GRApplication.getInstalledCount(App.getInstance().daoSession);
    }

    /**
     * Same cancel-and-rebuild path as the back key; called from the sequence's cancel callback.
     */
    public final void cancelTutorial() {
        if (isTutorialShowing) {
            isTutorialShowing = false;

            if (tutorialSequence != null) {

                tutorialSequence.cancel();

                buildTutorialSequence();
            }
        }
    }


    public final void closeScreen() {
        finish();
    }

    /**
     * Each call replaces the sequence with a new one. The targets follow the order install, later,
     * then discard, and every finish or cancel calls this method again so that help can be
     * replayed.
     */
    public final void buildTutorialSequence() {

        tutorialSequence = new TapTargetSequence(this)
                .targets(
                        TutorialHelper.showTutorial(findViewById(R.id.btnInstall),
                                "",
                                getString(R.string.install_info),
                                60),
                        TutorialHelper.showTutorial(findViewById(R.id.btnLater),
                                "",
                                getString(R.string.remind_later_info),
                                60),
                        TutorialHelper.showTutorial(findViewById(R.id.btnDiscard),
                                "",
                                getString(R.string.discard_info),
                                60)

                );
        tutorialSequence.listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {

                Log.v("TapTargetView", "onSequenceCanceled on " + lastTarget.id());

                cancelTutorial();
            }

            @Override
            public void onSequenceStep(TapTarget clicked, boolean targetClicked) {

                Log.v("TapTargetView", "Clicked on " + clicked.id());
            }

            @Override
            public void onSequenceFinish() {

                Log.v("TapTargetView", "onSequenceFinish ");

                isTutorialShowing = false;

                buildTutorialSequence();
            }
        });

        // Together with the next line, a tap on a target's outer circle counts as a cancel, and
        // the sequence moves on to the next target instead of ending.
        tutorialSequence.continueOnCancel(true);
        tutorialSequence.considerOuterCircleCanceled(true);

    }

    /**
     * Ignored while a tutorial is already running; the flag is set before start so that the
     * listener and the back key see it.
     */
    public final void showTutorial() {
        Log.v("TapTargetView", "showTutorial, isTutorialShowing = " + isTutorialShowing);

        if (isTutorialShowing) {
            return;
        }

        Log.v("TapTargetView", "sequence is null = " + (tutorialSequence == null));

        if (tutorialSequence != null) {

            isTutorialShowing = true;

            tutorialSequence.start();
        }
    }

}

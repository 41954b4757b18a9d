package com.zenvira.smartio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.my.hi.data.transfer.client.R;
import com.zenvira.smartio.App;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.sync.PrefsStore;
import server.ServerStandIn;

/** The start: the app, the splash's server check and each of its answers, and the type-selection screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void server() throws Exception {
        ServerStandIn.forTests();
    }

    static void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    static ActivityController<SplashActivity> splash(String answer) throws Exception {
        ServerStandIn.forTests().versionAnswer = answer;
        return Robolectric.buildActivity(SplashActivity.class).setup();
    }

    static Fragment dialog(SplashActivity splash, String tag) {
        return splash.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void appStartsAndSplashOpensTypeSelectionWhenTheServerAgrees() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);
        assertNotNull(App.getInstance().prefs);
        // the launcher's icons: the app's own opens the splash, "Dashboard" the dashboard
        android.content.pm.PackageManager pm = app.getPackageManager();
        java.util.List<String> icons = new java.util.ArrayList<>();
        for (android.content.pm.ResolveInfo ri : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0)) icons.add(ri.loadLabel(pm) + " " + ri.activityInfo.name);
        assertTrue(icons.toString(), icons.contains(app.getApplicationInfo().loadLabel(pm) + " " + SplashActivity.class.getName())
                && icons.contains("Dashboard " + HomeActivity.class.getName()));
        splash("ok");
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(TypeSelectionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(App.getInstance().isAppStarted);
        runUntil(() -> PrefsStore.getInstance().contains("android_to_android"));
        assertTrue(String.valueOf(PrefsStore.getInstance().getOrDefault("android_to_android", "")).contains("Contacts"));
    }

    @Test
    public void eachOtherAnswerShowsItsDialogAndStays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[][] cases = {{"update", "updatePopup", app.getString(R.string.update_required)},
                {"no-mediation", "ErrorMessage", app.getString(R.string.wrong)},
                {"no-block", "ErrorMessage", app.getString(R.string.login_error_message3)},
                {"garbage", "ErrorMessage", app.getString(R.string.login_error_message3)}};
        for (String[] c : cases) {
            SplashActivity splash = splash(c[0]).get();
            runUntil(() -> dialog(splash, c[1]) != null);
            Fragment shown = dialog(splash, c[1]);
            assertNotNull(c[0], shown);
            String text = c[1].equals("updatePopup") ? shown.getArguments().getString("title")
                    : shown.getArguments().getString("description");
            assertEquals(c[0], c[2], text);
            assertNull(c[0], shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void sendOpensTheSenderScreenAndReceiveTheNetworkChoice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TypeSelectionActivity screen = Robolectric.buildActivity(TypeSelectionActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.bnClient).performClick();
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(SourceActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        screen.findViewById(R.id.bnServer).performClick();
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(ChooseNetworkActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void receivedAppsStillToInstallArePromptedAtTheStart() {
        Application app = RuntimeEnvironment.getApplication();
        App.getInstance().daoSession.getGRApplicationDao().insert(new com.zenvira.smartio.greenrobot.GRApplication(null, "Maps", "com.example.maps", false));
        Robolectric.buildActivity(TypeSelectionActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog prompt = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(prompt != null && prompt.isShowing());
        shadowOf(app).clearNextStartedActivities();
        prompt.findViewById(R.id.positiveButton).performClick();
        assertEquals(AskPendingCTActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thePrivacyLinkOpensThePageScreen() {
        Application app = RuntimeEnvironment.getApplication();
        TypeSelectionActivity screen = Robolectric.buildActivity(TypeSelectionActivity.class).setup().get();
        shadowOf(app).clearNextStartedActivities();
        android.widget.TextView label = screen.findViewById(R.id.lblPrivacyPolicy);
        android.text.Spanned text = (android.text.Spanned) label.getText();
        text.getSpans(0, text.length(), android.text.style.ClickableSpan.class)[0].onClick(label);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
    }

    @Test
    public void aPermissionDeniedAfterAGrantedOneIsAskedAgain() {
        Application app = RuntimeEnvironment.getApplication();
        TypeSelectionActivity screen = Robolectric.buildActivity(TypeSelectionActivity.class).setup().get();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA, true);
        PrefsStore.getInstance().put("askPermission", Boolean.FALSE);
        screen.onRequestPermissionsResult(12, new String[]{android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.CAMERA},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED, android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals(Boolean.TRUE, PrefsStore.getInstance().getOrDefault("askPermission", Boolean.FALSE));
    }
}

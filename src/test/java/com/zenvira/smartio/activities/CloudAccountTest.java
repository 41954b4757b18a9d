package com.zenvira.smartio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.my.hi.data.transfer.client.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.sync.DeviceInfo;
import app.sync.LoginSession;
import app.sync.UserDeviceStore;
import app.transfer.SmartioConfig;
import server.PaidPlan;
import server.ServerStandIn;

/** Sign up and log in against the server stand-in, and the checks the sign-up form makes first. */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {
    private ServerStandIn server;

    @Before
    public void startServer() throws Exception {
        server = new ServerStandIn(0).start();
        SmartioConfig.hostUrl = server.url();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Lets the request run and its answer come back on the main thread. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Like settle, until done holds (at most 10 s). */
    static void settleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private String post(String endpoint, String form) throws Exception {
        return java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(
                java.net.URI.create(server.url() + "sandbox_c/api/v3/" + endpoint))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(form))
                .build(), java.net.http.HttpResponse.BodyHandlers.ofString()).body();
    }

    /** An account (password "secret") with this phone's plan paid, logged in on the phone through the login screen. */
    private void loggedInWithThisPhoneProtected(String user) throws Exception {
        post("create_account", "email=" + user + "%40example.com&username=" + user + "&password=" + com.zenvira.smartio.AppUtils.md5("secret"));
        PaidPlan.protectDevice(server.cloud, user + "@example.com", DeviceInfo.getDeviceId(), "Phone", 1L << 40);
        CloudLoginActivity login = Robolectric.setupActivity(CloudLoginActivity.class);
        type(login, R.id.txtUsername, user);
        type(login, R.id.txtPassword, "secret");
        login.onLoginClicked(login.findViewById(R.id.bnLogin));
        settleUntil(UserDeviceStore::isDeviceProtected);
        assertEquals(true, UserDeviceStore.isDeviceProtected());
    }

    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    }

    private static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void signUpChecksTheFieldsInOrderBeforeSendingAnything() {
        CloudSignupActivity screen = Robolectric.setupActivity(CloudSignupActivity.class);
        TextView error = screen.findViewById(R.id.lblError);
        type(screen, R.id.txtEmail, "not-an-email");
        screen.onClick(screen.findViewById(R.id.bnSignup));
        assertEquals(screen.getString(R.string.cloud_signup_validation_invalid_email_address), error.getText().toString());

        type(screen, R.id.txtEmail, "alice@example.info");
        type(screen, R.id.txtUsername, "Al");
        screen.onClick(screen.findViewById(R.id.bnSignup));
        assertEquals(screen.getString(R.string.cloud_signup_validation_invalid_user_name), error.getText().toString());

        type(screen, R.id.txtUsername, "alice_1");
        screen.onClick(screen.findViewById(R.id.bnSignup));
        assertEquals(screen.getString(R.string.cloud_signup_valition_enter_password), error.getText().toString());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void anAccountMadeBySignUpLogsInAndAWrongPasswordIsRefused() throws Exception {
        CloudSignupActivity signUp = Robolectric.setupActivity(CloudSignupActivity.class);
        type(signUp, R.id.txtEmail, "alice@example.com");
        type(signUp, R.id.txtUsername, "alice_1");
        type(signUp, R.id.txtPassword, "secret");
        signUp.onClick(signUp.findViewById(R.id.bnSignup));
        settle();
        assertEquals("", ((TextView) signUp.findViewById(R.id.lblError)).getText().toString());

        CloudLoginActivity login = Robolectric.setupActivity(CloudLoginActivity.class);
        type(login, R.id.txtUsername, "alice_1");
        type(login, R.id.txtPassword, "wrong");
        login.onLoginClicked(login.findViewById(R.id.bnLogin));
        settle();
        assertEquals("Invalid username or password.", ((TextView) login.findViewById(R.id.lblError)).getText().toString());

        // A plan paid for this phone (the stand-in grants none over HTTP) makes the login protect it.
        String device = PaidPlan.protectDevice(server.cloud, "alice@example.com", DeviceInfo.getDeviceId(), "Phone", 1L << 40);
        while (shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        type(login, R.id.txtPassword, "secret");
        login.onLoginClicked(login.findViewById(R.id.bnLogin));
        settle();
        Intent next = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CloudBackupRestoreActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(device, UserDeviceStore.getDeviceToken());
        assertEquals(true, UserDeviceStore.isDeviceProtected());
    }

    @Test
    public void theProtectScreenOffersThePlansThatHoldThePhonesStorage() throws Exception {
        String password = com.zenvira.smartio.AppUtils.md5("secret");
        java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(
                java.net.URI.create(server.url() + "sandbox_c/api/v3/create_account"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString("email=bob%40example.com&username=bob_12&password=" + password))
                .build(), java.net.http.HttpResponse.BodyHandlers.ofString());
        CloudLoginActivity login = Robolectric.setupActivity(CloudLoginActivity.class);
        type(login, R.id.txtUsername, "bob_12");
        type(login, R.id.txtPassword, "secret");
        login.onLoginClicked(login.findViewById(R.id.bnLogin));
        settle();
        Intent next = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CloudProtectDeviceActivity.class.getName(), next.getComponent().getClassName());

        CloudProtectDeviceActivity protect = Robolectric.setupActivity(CloudProtectDeviceActivity.class);
        settle();
        long gb = (app.sync.StorageStats.getTotalStorageBytes() + (1L << 30) - 1) >> 30;
        assertEquals(true, ((TextView) protect.findViewById(R.id.lblProtect)).getText().toString()
                .startsWith("Your phone has " + gb + " GB of storage."));
        assertEquals(true, protect.recommendedMonthly.plan_name.endsWith(" GB"));
        assertEquals(protect.getString(R.string.buy) + " ($" + protect.selectedPlan.amount + ")",
                protect.buyButton.getText().toString());
        assertEquals(false, UserDeviceStore.isDeviceProtected());
    }

    @Test
    public void deletingTheOnlyDeviceRemovesItAndThisPhonesProtection() throws Exception {
        loggedInWithThisPhoneProtected("carol_1");
        CloudDeviceActivity devices = Robolectric.setupActivity(CloudDeviceActivity.class);
        ListView list = devices.findViewById(R.id.listview);
        assertEquals(1, list.getAdapter().getCount());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(true, ((TextView) devices.findViewById(R.id.Device_Detail)).getText().toString().contains("Phone"));

        devices.onDeleteDeviceClicked(null);
        confirm();
        settleUntil(() -> !UserDeviceStore.isDeviceProtected());
        assertEquals(false, UserDeviceStore.isDeviceProtected());
        assertEquals(true, post("sync", "user_token=" + LoginSession.getToken()).contains("\"user_subscriptions\":[]"));
        CloudDeviceActivity reopened = Robolectric.setupActivity(CloudDeviceActivity.class);
        assertEquals(0, ((ListView) reopened.findViewById(R.id.listview)).getAdapter().getCount());
    }

    @Test
    public void loggingOutEndsTheCloudSessionButNotTheUsedTrial() throws Exception {
        loggedInWithThisPhoneProtected("dave_12");
        com.zenvira.smartio.util.PurchaseUtils.setTrialUsed();
        CloudAccountUpdate account = Robolectric.setupActivity(CloudAccountUpdate.class);
        account.onClick(account.findViewById(R.id.btnLogout));
        settleUntil(account::isFinishing);
        assertEquals("-1", LoginSession.getToken());
        assertEquals(false, UserDeviceStore.isDeviceProtected());
        assertEquals(true, com.zenvira.smartio.AppUtils.isTrialUsed());
    }

    @Test
    public void deletingTheAccountLogsOutAndTheAccountNoLongerSignsIn() throws Exception {
        loggedInWithThisPhoneProtected("erin_1");
        CloudAccountUpdate account = Robolectric.setupActivity(CloudAccountUpdate.class);
        account.onClick(account.findViewById(R.id.btnDeleteAccount));
        confirm();
        settleUntil(account::isFinishing);
        assertEquals("-1", LoginSession.getToken());
        assertEquals(false, UserDeviceStore.isDeviceProtected());
        assertEquals(true, post("auth_c", "username=erin_1&password=" + com.zenvira.smartio.AppUtils.md5("secret")).contains("\"success\":\"0\""));
    }

    @Test
    public void reactivationLoadsTheCancelledPlansPackage() throws Exception {
        loggedInWithThisPhoneProtected("hank_1");
        CloudSubscriptionReactivate screen = Robolectric.setupActivity(CloudSubscriptionReactivate.class);
        settleUntil(() -> screen.paymentPlan != null);
        assertEquals("16 GB", screen.paymentPlan.plan_name);
        assertEquals(true, ((TextView) screen.findViewById(R.id.Subscription_Detail)).getText().toString()
                .equals(screen.getString(R.string.cloud_sub_cancelled, String.valueOf(com.zenvira.smartio.AppUtils.daysUntil(
                        UserDeviceStore.getSubscription().expiration_date)))));
    }

    @Test
    public void upgradeOffersThePlansForThePhonesStorage() throws Exception {
        loggedInWithThisPhoneProtected("iris_1");
        CloudSubscriptionUpgarde screen = Robolectric.setupActivity(CloudSubscriptionUpgarde.class);
        screen.onClick(screen.findViewById(R.id.btnUpgrade));
        settleUntil(() -> ShadowDialog.getLatestDialog() instanceof CloudSubscriptionUpgarde.UpgradeDialog);
        android.app.Dialog plans = ShadowDialog.getLatestDialog();
        assertEquals(true, plans instanceof CloudSubscriptionUpgarde.UpgradeDialog && plans.isShowing());
    }
}

package com.zenvira.smartio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.my.hi.data.transfer.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import push.PushService;
import server.ServerStandIn;

/** The data-recovery voucher: registered with this device's push token, then verified by a push. */
@RunWith(RobolectricTestRunner.class)
public class InsureActivityTest {

    @Test
    public void theVoucherRegistersWithThePushTokenAndAVerificationPushMarksItVerified() throws Exception {
        ServerStandIn server = ServerStandIn.forTests();
        Application app = RuntimeEnvironment.getApplication();
        InsureActivity insure = Robolectric.buildActivity(InsureActivity.class).setup().get();
        insure.voucherInput.setText("V-2024-77");
        insure.registerButton.performClick();
        StartTest.runUntil(InsureActivity::isRegistered);
        assertTrue(InsureActivity.isRegistered());
        synchronized (server.vouchers) {
            assertEquals(PushService.getToken(app), server.vouchers.get("V-2024-77"));
        }
        assertEquals(View.VISIBLE, insure.registeredLayout.getVisibility());
        assertEquals(app.getString(R.string.unverified), insure.statusLabel.getText().toString());

        PushService.deliver(app, "{\"type\":\"verfication\"}");
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(TransferSilentActivity.class.getName(), start.getComponent().getClassName());
        Robolectric.buildActivity(TransferSilentActivity.class, start).setup();
        StartTest.runUntil(InsureActivity::isVerified);
        assertTrue(InsureActivity.isVerified());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.verified), insure.statusLabel.getText().toString());
    }
}

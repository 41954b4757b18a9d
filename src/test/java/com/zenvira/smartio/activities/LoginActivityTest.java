package com.zenvira.smartio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.my.hi.data.transfer.client.R;
import com.zenvira.smartio.AppUtils;
import com.zenvira.smartio.util.PurchaseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.ui.MessageDialog;
import server.ServerStandIn;

/** The receiver's licence login: the licence server refuses every login and promo code, and Play is not here. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private static void answered(LoginActivity screen) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (screen.apiTask != null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static String shownMessage() {
        return ((MessageDialog) ShadowDialog.getLatestDialog()).descriptionView.getText().toString();
    }

    @Test
    public void loginAndPromoCodeAreRefusedAndBuyingIsNotOffered() throws Exception {
        ServerStandIn.forTests();
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();

        screen.txtUsername.setText("user@example.org");
        screen.findViewById(R.id.btnLogin).performClick();
        assertEquals(screen.getString(R.string.fill_all_fields), screen.lblError.getText().toString());
        assertNull(screen.apiTask);

        screen.txtPassword.setText("secret");
        screen.findViewById(R.id.btnLogin).performClick();
        answered(screen);
        assertEquals(screen.getString(R.string.invalid_userame_password), screen.lblError.getText().toString());

        screen.txtUsername.setText("");
        screen.txtPassword.setText("PROMO-1");
        screen.findViewById(R.id.btnLogin).performClick();
        answered(screen);
        assertEquals(screen.getString(R.string.invalid_promo), shownMessage());

        screen.findViewById(R.id.btnBuy).performClick();
        assertEquals(screen.getString(R.string.inapp_not_supported), shownMessage());

        assertFalse(PurchaseUtils.hasProduct(PurchaseUtils.ProductType.TRANSFER.getValue()));
        assertFalse(PurchaseUtils.hasPurchase());
        assertFalse(screen.isFinishing());
        AppUtils.clearAppDialogs(); // the dialog kept for the next screen belongs to this test's window
    }

    @Test
    public void tryFirstIsOfferedUntilTheTrialIsUsed() {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        screen.findViewById(R.id.btnContinue).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(screen).getNextStartedActivity().getBooleanExtra("EXTRA_AS_TRIAL_BOOL", false));

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.btnContinue).getVisibility());
    }
}

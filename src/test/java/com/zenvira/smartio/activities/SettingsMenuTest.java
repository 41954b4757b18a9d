package com.zenvira.smartio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;

import com.my.hi.data.transfer.client.R;
import com.zenvira.smartio.util.PurchaseStore;
import com.zenvira.smartio.util.PurchaseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import server.ServerStandIn;

/** The licence screens' settings menu: a refund the licence server refuses keeps the purchase; Login opens the login. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {

    private static void choose(LimitedLicenseActivity screen, int item) {
        screen.onSettingsClicked(null);
        Menu menu = screen.settingsMenu.getMenu();
        assertTrue(menu.findItem(item).isVisible());
        menu.performIdentifierAction(item, 0);
    }

    /** The licence server's answer, as the refund shows it (the wait dialog comes first). */
    private static String shownMessage() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void aRefusedRefundKeepsThePurchaseAndLoginOpensTheLogin() throws Exception {
        ServerStandIn.forTests();
        PurchaseStore.recordPurchase("42");
        LimitedLicenseActivity screen = Robolectric.buildActivity(LimitedLicenseActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        choose(screen, R.id.menu_refund);
        long end = System.currentTimeMillis() + 10000;
        while (!"refused".equals(shownMessage()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("refused", shownMessage());
        assertEquals(1, PurchaseUtils.getCountByType(PurchaseUtils.ProductType.TRANSFER.getValue()));

        choose(screen, R.id.menu_login);
        ShadowActivity.IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(1, login.requestCode);
    }
}

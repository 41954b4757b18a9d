package com.zenvira.smartio.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.zenvira.smartio.util.PurchaseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

import app.transfer2.CategoryList;

/** The receive gate (TypeSelectionActivity.openTransferScreen): no licence, no transfer screen. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveGateTest {

    private static String next(TypeSelectionActivity screen) {
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        return started.intent.getComponent().getShortClassName().replaceAll(".*\\.", "") + " " + started.requestCode;
    }

    private static void licence(boolean limited) {
        PurchaseUtils.saveUser("user@example.org", "42", new ArrayList<>(CategoryList.getAvailableCategories()), false,
                limited, false, false, false, PurchaseUtils.ProductType.TRANSFER.getValue(), "");
    }

    @Test
    public void aReceiverWithoutLicenceLogsInFirstAndASkipLeadsToThePurchaseScreen() {
        // the screen's start-up closes the app's last dialog: one an earlier test left belongs to a window gone
        AppUtils.replaceDialog(RuntimeEnvironment.getApplication(), null);
        TypeSelectionActivity screen = Robolectric.buildActivity(TypeSelectionActivity.class).setup().get();
        shadowOf(screen).clearNextStartedActivities();
        App.getInstance().isHostMode = true;
        App.getInstance().isConnected = false;

        TypeSelectionActivity.openTransferScreen(screen, true, "", "", screen);
        assertEquals("LoginActivity 212", next(screen));

        screen.onActivityResult(212, Activity.RESULT_OK, new Intent().putExtra("BOOLSkipped", true));
        assertEquals("InAppActivity -1", next(screen));

        licence(true);
        TypeSelectionActivity.openTransferScreen(screen, true, "", "", screen);
        assertEquals("LimitedLicenseActivity 212", next(screen));

        licence(false);
        TypeSelectionActivity.openTransferScreen(screen, true, "", "", screen);
        assertEquals("TargetActivity -1", next(screen));
    }
}

package com.zenvira.smartio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.my.hi.data.transfer.client.R;
import com.zenvira.smartio.AppUtils;
import com.zenvira.smartio.util.PurchaseStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** What a transfer covers, and "try first": the trial is offered once. */
@RunWith(RobolectricTestRunner.class)
public class InAppActivityTest {

    private static InAppActivity open() {
        ActivityController<InAppActivity> controller = Robolectric.buildActivity(InAppActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void tryFirstStartsOneTrialTransfer() {
        InAppActivity screen = open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_continue).getVisibility());

        screen.findViewById(R.id.btnContinue).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(TargetActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("EXTRA_AS_TRIAL_BOOL", false));
        assertTrue(AppUtils.isTrialUsed());

        // the trial is used up: the next visit offers no "try first"
        assertEquals(View.GONE, open().findViewById(R.id.ll_continue).getVisibility());
    }

    @Test
    public void boughtTransferContinuesWithoutTrial() {
        PurchaseStore.recordPurchase(null);
        InAppActivity screen = open();

        screen.findViewById(R.id.btnContinue).performClick();

        Intent started = shadowOf(screen).getNextStartedActivity();
        assertFalse(started.getBooleanExtra("EXTRA_AS_TRIAL_BOOL", true));
        assertFalse(AppUtils.isTrialUsed());
    }
}

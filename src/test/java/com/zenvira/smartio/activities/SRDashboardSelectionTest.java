package com.zenvira.smartio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.Button;
import android.widget.GridView;

import com.my.hi.data.transfer.client.R;

import app.transfer2.SenderSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The sender's dashboard lists what both phones support; Continue waits for a ticked category. */
@RunWith(RobolectricTestRunner.class)
public class SRDashboardSelectionTest {

    @Test
    public void tickingACategoryEnablesContinue() throws Exception {
        // both sides' lists without a socket: the queue session fixes them to contacts, calendars and pictures
        SenderSession.getInstance().startQueueSession();
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_CALENDAR, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SRDashboardActivity screen = Robolectric.buildActivity(SRDashboardActivity.class).setup().get();
        GridView grid = screen.findViewById(R.id.gridCapabilities);
        Button next = screen.findViewById(R.id.buttonC);
        assertEquals(3, grid.getAdapter().getCount());
        assertFalse(next.isEnabled());

        grid.getChildAt(0).findViewById(R.id.layout).performClick();
        StartTest.runUntil(next::isEnabled);

        assertTrue(next.isEnabled());
        assertEquals(1, screen.getCurrentTransactions().size());
    }
}

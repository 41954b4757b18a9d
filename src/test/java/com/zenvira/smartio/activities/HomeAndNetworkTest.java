package com.zenvira.smartio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CheckBox;

import com.my.hi.data.transfer.client.R;
import com.zenvira.smartio.App;
import com.zenvira.smartio.greenrobot.GRApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Home's buttons and the network choice: where each leads, and the received apps still to install. */
@RunWith(RobolectricTestRunner.class)
public class HomeAndNetworkTest {

    static String next(Activity a) {
        android.content.Intent i;
        String last = null;
        while ((i = shadowOf(a).getNextStartedActivity()) != null) {
            last = i.getComponent() == null ? i.getAction() : i.getComponent().getShortClassName();
        }
        return last == null ? null : last.substring(last.lastIndexOf('.') + 1);
    }

    @Test
    public void homeTransferLeadsToTypeSelectionOrTheNetworkChoiceInLegacyMode() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        next(home);
        home.findViewById(R.id.btnTransferData).performClick();
        assertEquals("TypeSelectionActivity", next(home));
        assertFalse(App.getInstance().isPaused);

        ((CheckBox) home.findViewById(R.id.legacyModeCheckBox)).setChecked(true);
        home.findViewById(R.id.btnTransferData).performClick();
        assertEquals("NetworkSelectionActivity", next(home));

        home.findViewById(R.id.btnInsurance).performClick();
        assertEquals("TypeSelectionActivity", next(home));
        assertTrue(App.getInstance().isPaused);

        App.getInstance().daoSession.getGRApplicationDao().insert(new GRApplication(null, "Maps", "com.example.maps", false));
        home.findViewById(R.id.btnTransferData).performClick();
        assertEquals("AskPendingCTActivity", next(home));
    }

    @Test
    public void networkChoiceSetsTheModeAndOffersReceivedAppsNotInstalled() {
        App.getInstance().isPaused = false;
        App.getInstance().isHostMode = false;
        app.transfer2.SenderSession.getInstance().stop();
        NetworkSelectionActivity none = Robolectric.setupActivity(NetworkSelectionActivity.class);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        none.findViewById(R.id.btnInternet).performClick();
        assertTrue(App.getInstance().isConnected);
        assertEquals("TypeSelectionActivity", next(none));

        App.getInstance().daoSession.getGRApplicationDao().insert(new GRApplication(null, "Maps", "com.example.maps", false));
        NetworkSelectionActivity screen = Robolectric.setupActivity(NetworkSelectionActivity.class);
        AlertDialog pending = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(pending);
        assertEquals(screen.getString(R.string.pending_apps), shadowOf(pending).getMessage().toString());

        App.getInstance().isPaused = true;
        App.getInstance().isHostMode = true;
        screen.findViewById(R.id.btnWifi).performClick();
        assertFalse(App.getInstance().isConnected);
        assertEquals("TargetActivity", next(screen));
        App.getInstance().isPaused = false;
    }
}

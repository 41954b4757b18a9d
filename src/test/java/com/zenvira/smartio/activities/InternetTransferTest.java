package com.zenvira.smartio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.zenvira.smartio.App;

import app.transfer2.PacketQueue;
import app.transfer2.TransferManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import server.ServerStandIn;

/** Internet mode on the screens: the receiver waits on the server's device list, the sender picks it there. */
@RunWith(RobolectricTestRunner.class)
public class InternetTransferTest {

    TargetActivity target;
    SourceActivity source;

    /** The receiver chooses Internet and waits on the device list; a sender's screen lists it and the user picks it. */
    void aSenderPicksTheWaitingReceiver() throws Exception {
        ServerStandIn.forTests();
        PacketQueue.pollDelayMillis = 100;
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir(app.getFilesDir().getPath());
        App.getInstance().isPaused = true;
        App.getInstance().isHostMode = true;
        NetworkSelectionActivity choose = Robolectric.buildActivity(NetworkSelectionActivity.class).setup().get();
        choose.btnInternet.performClick();
        assertTrue(App.getInstance().isConnected);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(TargetActivity.class.getName(), next.getComponent().getClassName());
        target = Robolectric.buildActivity(TargetActivity.class, next).setup().get();
        StartTest.runUntil(() -> TransferManager.getInstance().isConnected());
        assertTrue("registered and waiting for a sender", TransferManager.getInstance().isConnected());

        App.getInstance().isHostMode = false;
        source = Robolectric.buildActivity(SourceActivity.class).setup().get();
        StartTest.runUntil(() -> source.peerListView.getCount() > 0);
        assertEquals(1, source.peerListView.getCount());
        shadowOf(source.peerListView).performItemClick(0);
        StartTest.runUntil(() -> target.activeDialog != null && target.activeDialog.isShowing());
    }

    @Test
    public void theReceiverAcceptsAndTheSenderOpensItsDashboard() throws Exception {
        aSenderPicksTheWaitingReceiver();
        target.activeDialog.positiveButton.performClick();
        StartTest.runUntil(() -> source.isFinishing());
        Intent dashboard = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (dashboard != null && !dashboard.getComponent().getClassName().equals(SRDashboardActivity.class.getName())) {
            dashboard = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertTrue("the sender opens its dashboard", dashboard != null);
    }

    @Test
    public void theReceiverRefusesTheSenderIsToldAndTheReceiverScreenCloses() throws Exception {
        aSenderPicksTheWaitingReceiver();
        target.activeDialog.negativeButton.performClick();
        StartTest.runUntil(() -> target.isFinishing() && source.connectionRejected);
        assertTrue("the receiver's request is dealt with", target.isFinishing());
        assertTrue("the sender is told", source.connectionRejected);
        assertFalse(source.isFinishing());
    }
}

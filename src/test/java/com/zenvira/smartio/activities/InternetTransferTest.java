package com.zenvira.smartio.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.zenvira.smartio.App;
import com.zenvira.smartio.backuprestore.CloudBackupRoundTripTest;

import app.adapters.TransferListAdapter;
import app.transfer.SmartioConfig;
import app.transfer2.AccountName;
import app.transfer2.CategoryList;
import app.transfer2.PacketQueue;
import app.transfer2.SenderSession;
import app.transfer2.TransferManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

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
    org.robolectric.android.controller.ActivityController<TargetActivity> targetScreen;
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
        target = (targetScreen = Robolectric.buildActivity(TargetActivity.class, next).setup()).get();
        StartTest.runUntil(() -> App.getInstance().lastDetailJson != null); // the estimate it asked for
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
        StartTest.runUntil(() -> !TransferManager.getInstance().isConnected()); // the accept has stopped the waiting
        targetScreen.pause().stop().destroy(); // the finished receive screen goes, as the system ends it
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
        assertFalse("its wait dialog goes with it", target.progressDialog9.isShowing());
        assertTrue("the sender is told", source.connectionRejected);
        assertFalse(source.isFinishing());
    }
    /** MediaStore's picture list: the photos in photos. */
    public static class Photos extends CloudBackupRoundTripTest.Pictures {
        static File[] photos = {};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < photos.length; i++) cursor.addRow(new Object[]{i + 1, photos[i].getPath(), "Camera"});
            return cursor;
        }
    }

    /** Two pictures reach the receiver's Pictures, whose dashboard counts their bytes and names the sender. */
    @Test
    public void twoPicturesGoThroughTheRelayToTheReceiversPictures() throws Exception {
        aSenderPicksTheWaitingReceiver();
        target.activeDialog.positiveButton.performClick();
        StartTest.runUntil(() -> source.isFinishing());
        TRDashboardActivity dashboard = Robolectric.buildActivity(TRDashboardActivity.class).setup().get();
        SmartioConfig.hostUrl = ServerStandIn.forTests().url(); // the download URL is built from it (a test may have moved it)
        File camera = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM/Camera");
        camera.mkdirs();
        Photos.photos = new File[]{new File(camera, "relay-a.jpg"), new File(camera, "relay-b.jpg")};
        for (File photo : Photos.photos) Files.write(photo.toPath(), ("picture " + photo.getName()).getBytes());
        Robolectric.setupContentProvider(Photos.class, "media");
        new Thread(() -> {
            SenderSession session = SenderSession.getInstance();
            session.sendSessionStart(new ArrayList<>(Arrays.asList(CategoryList.picturesType)),
                    "[{\"name\":\"Pictures\",\"count\":\"2\",\"size_in_byte\":\"0\"}]");
            session.sendCapabilityAndWait(CategoryList.picturesType, new ArrayList<>());
            session.sendEndTransfer();
        }).start();
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Smart_Transfer-Photos");
        for (int i = 0; i < 3 && !(new File(saved, "relay-b.jpg").exists()); i++) {
            StartTest.runUntil(() -> new File(saved, "relay-b.jpg").exists());
        }
        long bytes = 0;
        for (File photo : Photos.photos) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(saved, photo.getName()).toPath()));
            bytes += photo.length();
        }
        HashMap<String, Object> pictures = App.getInstance().connectionManager.getItem(0);
        assertEquals(String.valueOf(bytes), pictures.get(TransferListAdapter.currentValKey));
        assertEquals(AccountName.getDeviceName(RuntimeEnvironment.getApplication(), false), dashboard.remoteNameText.getText().toString());
    }
}

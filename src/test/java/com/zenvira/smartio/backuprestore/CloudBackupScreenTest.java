package com.zenvira.smartio.backuprestore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.my.hi.data.transfer.client.R;
import com.zenvira.smartio.App;
import com.zenvira.smartio.activities.CloudBackupActivity;
import com.zenvira.smartio.activities.CloudRestoreActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.HashMap;

import app.backup.BackupTask;
import app.sync.LoginSession;
import app.sync.UserDeviceStore;
import app.transfer.SmartioConfig;
import app.transfer2.CategoryList;
import server.PaidPlan;
import server.ServerStandIn;

/** The backup screen: the ticked types go to the service, the progress rows show and then "Backup complete". */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupScreenTest {
    private ServerStandIn server;
    private String device;
    private BackupRestoreService service;

    @Before
    public void setUp() throws Exception {
        server = new ServerStandIn(0).start();
        SmartioConfig.hostUrl = server.url();
        Robolectric.setupContentProvider(CloudBackupRoundTripTest.Pictures.class, "media");
        String password = com.zenvira.smartio.AppUtils.md5("secret");
        post("create_account", "email=gina%40example.com&username=gina_1&password=" + password);
        device = PaidPlan.protectDevice(server.cloud, "gina@example.com", "imei-g", "Phone G", 1L << 40);
        org.json.JSONObject login = new org.json.JSONObject(post("auth_c", "username=gina_1&password=" + password));
        LoginSession.saveLogin("gina@example.com", "gina_1", login.getString("user_token"));
        UserDeviceStore.setDeviceToken(device);
        CloudBackupRoundTripTest.Pictures.photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/g.jpg");
        CloudBackupRoundTripTest.Pictures.photo.getParentFile().mkdirs();
        Files.write(CloudBackupRoundTripTest.Pictures.photo.toPath(), new byte[]{1, 2, 3});
        // The service binds in this process, as on the phone.
        service = Robolectric.setupService(BackupRestoreService.class);
        shadowOf(App.getInstance()).setComponentNameAndServiceForBindService(
                new ComponentName(App.getInstance(), BackupRestoreService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String post(String endpoint, String form) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server.url() + "sandbox_c/api/v3/" + endpoint))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form))
                .build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    private static void onNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    private static CloudBackupActivity screenWithPicturesTicked() {
        CloudBackupActivity screen = Robolectric.setupActivity(CloudBackupActivity.class);
        ListView types = screen.findViewById(R.id.caplstView);
        for (int i = 0; i < types.getAdapter().getCount(); i++) {
            if (CategoryList.picturesType.equals(((HashMap<?, ?>) types.getAdapter().getItem(i)).get("name"))) {
                types.performItemClick(null, i, i);
            }
        }
        return screen;
    }

    @Test
    public void theTickedTypesAreBackedUpWithProgressUntilBackupComplete() throws Exception {
        onNetwork(ConnectivityManager.TYPE_WIFI);
        CloudBackupActivity screen = screenWithPicturesTicked();
        screen.onStartBackupClick(screen.findViewById(R.id.startBackupbtn));
        ListView progress = screen.findViewById(R.id.backuplstView);
        assertEquals(1, progress.getAdapter().getCount());
        TextView state = screen.findViewById(R.id.backup_in_progress);
        for (int i = 0; i < 2000 && !screen.getString(R.string.backup_complete).equals(state.getText().toString()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(screen.getString(R.string.backup_complete), state.getText().toString());
        assertEquals(true, post("restore_options", "user_token=" + LoginSession.getToken() + "&device_token=" + device)
                .contains(CategoryList.picturesType));
    }

    @Test
    public void wiFiOnlyRefusesToStartOnMobileData() {
        onNetwork(ConnectivityManager.TYPE_MOBILE);
        CloudBackupActivity screen = screenWithPicturesTicked();
        screen.onStartBackupClick(screen.findViewById(R.id.startBackupbtn));
        assertEquals(false, App.getInstance().isLoading);
        assertEquals(screen.getString(R.string.wifi_not_connected),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theRestoreScreenListsWhatTheChosenDeviceBackedUp() throws Exception {
        UserDeviceStore.setSelectedForRestore(true);
        UserDeviceStore.setDeviceIdRestore(device);
        CloudRestoreActivity empty = Robolectric.setupActivity(CloudRestoreActivity.class);
        TextView message = empty.findViewById(R.id.Nothing_has_Restore);
        for (int i = 0; i < 1000 && !message.getText().toString().equals(empty.getString(R.string.cloud_nothing_has_to_restore)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(empty.getString(R.string.cloud_nothing_has_to_restore), message.getText().toString());

        post("put_object", "user_token=" + LoginSession.getToken() + "&device_token=" + device + "&key=g.jpg&capability="
                + CategoryList.picturesType + "&local_path=DCIM%2FCamera%2Fg.jpg&data=AQID");
        CloudRestoreActivity screen = Robolectric.setupActivity(CloudRestoreActivity.class);
        ListView types = screen.findViewById(R.id.caplstView);
        for (int i = 0; i < 1000 && types.getAdapter().getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, types.getAdapter().getCount());
        assertEquals(CategoryList.picturesType, ((HashMap<?, ?>) types.getAdapter().getItem(0)).get("name"));
    }

    /** A backup started on Wi-Fi whose network goes away before the service takes the run: the retry dialog shows. */
    private CloudBackupActivity backupPausedForLostNetwork() throws Exception {
        onNetwork(ConnectivityManager.TYPE_WIFI);
        CloudBackupActivity screen = screenWithPicturesTicked();
        screen.onStartBackupClick(screen.findViewById(R.id.startBackupbtn));
        server.stop();
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        String lost = screen.getString(R.string.cloud_internet_connectivity_lost);
        for (int i = 0; i < 1000 && !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && lost.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString())); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(lost, ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(true, ShadowDialog.getLatestDialog().isShowing());
        return screen;
    }

    @Test
    public void aBackupThatLosesTheNetworkWaitsWithARetryDialogUntilItIsBack() throws Exception {
        CloudBackupActivity screen = backupPausedForLostNetwork();
        android.app.Dialog retry = ShadowDialog.getLatestDialog();
        onNetwork(ConnectivityManager.TYPE_WIFI);
        App.getInstance().sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        for (int i = 0; i < 500 && retry.isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(false, retry.isShowing());
        screen.onCancelBackupClick(screen.findViewById(R.id.cancelBackupbtn));
    }

    @Test
    public void cancelStopsTheRunningBackup() throws Exception {
        CloudBackupActivity screen = backupPausedForLostNetwork();
        screen.onCancelBackupClick(screen.findViewById(R.id.cancelBackupbtn));
        service.backupThread.join(5000);
        assertEquals(false, service.backupThread.isAlive());
        assertEquals(false, BackupTask.getInstance().finished);
        assertEquals(true, screen.isFinishing());
    }
}

package com.zenvira.smartio.backuprestore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvira.smartio.App;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.adapters.BackupListAdapter;
import app.backup.BackupTask;
import app.backup.RestoreTask;
import app.sync.LoginSession;
import app.sync.UserDeviceStore;
import app.transfer.SmartioConfig;
import app.transfer2.CategoryList;
import server.PaidPlan;
import server.ServerStandIn;

/** What one phone backs up to the cloud (a picture, apps, a WhatsApp backup) is written back by a restore, through the service and the engine. */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupRoundTripTest {
    private ServerStandIn server;
    private final List<String> errors = new ArrayList<>();

    /** MediaStore's picture list: one photo in DCIM/Camera. */
    public static class Pictures extends ContentProvider {
        static File photo;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME});
            if (photo.exists()) cursor.addRow(new Object[]{1, photo.getPath(), "Camera"});
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        server = new ServerStandIn(0).start();
        SmartioConfig.hostUrl = server.url();
        Robolectric.setupContentProvider(Pictures.class, "media");
        LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                errors.add(intent.getStringExtra("message"));
            }
        }, new android.content.IntentFilter("backup_display_error_message"));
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

    private static void await(Thread worker) throws InterruptedException {
        worker.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Alice's paid device, logged in: returns its token. */
    private String paidDevice() throws Exception {
        String password = com.zenvira.smartio.AppUtils.md5("secret");
        post("create_account", "email=alice%40example.com&username=alice_1&password=" + password);
        String device = PaidPlan.protectDevice(server.cloud, "alice@example.com", "imei-a", "Phone A", 1L << 40);
        JSONObject login = new JSONObject(post("auth_c", "username=alice_1&password=" + password));
        LoginSession.saveLogin("alice@example.com", "alice_1", login.getString("user_token"));
        UserDeviceStore.setDeviceToken(device);
        return device;
    }

    @Test
    public void appsAndAWhatsAppBackupAreStoredAndRestored() throws Exception {
        String device = paidDevice();
        android.content.pm.PackageInfo notes = new android.content.pm.PackageInfo();
        notes.packageName = "com.example.notes";
        notes.applicationInfo = new android.content.pm.ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        shadowOf(App.getContext().getPackageManager()).installPackage(notes);
        File chats = new File(Environment.getExternalStorageDirectory(), "Android/media/com.whatsapp/WhatsApp/Databases/msgstore.db.crypt14");
        chats.getParentFile().mkdirs();
        Files.write(chats.toPath(), "chats".getBytes(StandardCharsets.UTF_8));
        List<String> categories = java.util.Arrays.asList(CategoryList.applicationsType, CategoryList.whatsappBackupType);

        App.getInstance().contactCache = new BackupListAdapter();
        BackupRestoreService service = Robolectric.setupService(BackupRestoreService.class);
        service.startBackup(categories);
        await(service.backupThread);
        assertTrue(errors.toString(), BackupTask.getInstance().finished);
        chats.delete();
        UserDeviceStore.setDeviceIdRestore(device);
        service.startRestore(categories);
        await(service.restoreThread);
        assertTrue(RestoreTask.getInstance().finished);
        assertEquals("com.example.notes", App.getInstance().daoSession.getGRApplicationDao().loadAll().get(0).getPkgName());
        assertArrayEquals("chats".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(chats.toPath()));
    }

    @Test
    public void aBackedUpPictureIsWrittenBackByARestore() throws Exception {
        String device = paidDevice();

        byte[] picture = "jpeg bytes".getBytes(StandardCharsets.UTF_8);
        Pictures.photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/a.jpg");
        Pictures.photo.getParentFile().mkdirs();
        Files.write(Pictures.photo.toPath(), picture);

        App.getInstance().contactCache = new BackupListAdapter();
        BackupRestoreService service = Robolectric.setupService(BackupRestoreService.class);
        service.startBackup(Collections.singletonList(CategoryList.picturesType));
        await(service.backupThread);
        assertTrue(errors.toString(), BackupTask.getInstance().finished);

        // The other phone of the account has no such picture; it restores from the first one's bucket.
        Pictures.photo.delete();
        UserDeviceStore.setDeviceIdRestore(device);
        JSONObject options = new JSONObject(post("restore_options", "user_token=" + LoginSession.getToken()
                + "&device_token=" + device));
        assertEquals("[\"Pictures\"]", options.getJSONArray("data").toString());
        service.startRestore(Collections.singletonList(CategoryList.picturesType));
        await(service.restoreThread);
        assertTrue(RestoreTask.getInstance().finished);
        File restored = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Smart_Transfer-Photos/Camera/a.jpg");
        assertArrayEquals(picture, Files.readAllBytes(restored.toPath()));
    }

    @Test
    public void aDeviceWithoutAPaidPlanCannotBackUp() throws Exception {
        String password = com.zenvira.smartio.AppUtils.md5("secret");
        post("create_account", "email=bob%40example.com&username=bob_12&password=" + password);
        JSONObject login = new JSONObject(post("auth_c", "username=bob_12&password=" + password));
        LoginSession.saveLogin("bob@example.com", "bob_12", login.getString("user_token"));
        UserDeviceStore.setDeviceToken("not-a-device");
        Pictures.photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/b.jpg");
        Pictures.photo.getParentFile().mkdirs();
        Files.write(Pictures.photo.toPath(), new byte[]{1, 2, 3});

        App.getInstance().contactCache = new BackupListAdapter();
        BackupRestoreService service = Robolectric.setupService(BackupRestoreService.class);
        service.startBackup(Collections.singletonList(CategoryList.picturesType));
        await(service.backupThread);
        assertEquals(false, BackupTask.getInstance().finished);
        assertEquals(Collections.singletonList("This device is not protected."), errors);
    }
}

package app.transfer2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.my.hi.data.transfer.client.R;
import com.zenvira.smartio.App;
import com.zenvira.smartio.activities.SRDashboardActivity;
import com.zenvira.smartio.activities.TargetActivity;
import com.zenvira.smartio.greenrobot.GRApplication;
import com.zenvira.smartio.models.MMS;
import com.zenvira.smartio.models.SMS;
import com.zenvira.smartio.models.TransferProtocol;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.adapters.TransferListAdapter;
import app.transfer.SmartioConfig;
import phone.TableProvider;
import server.ServerStandIn;

/** A sender and a receiver of this app, in one process, over TCP on 127.0.0.1: connect, accept, one category, end. */
@RunWith(RobolectricTestRunner.class)
public class LoopbackTransferTest {
    final List<String> sent = Collections.synchronizedList(new ArrayList<>());
    final List<String> received = Collections.synchronizedList(new ArrayList<>());
    final List<String> apps = Collections.synchronizedList(new ArrayList<>());
    TransferManager receiver;
    SenderSession sender;

    @Before
    public void setUp() {
        SmartioConfig.serverPort = SmartioConfig.CONNECT_CODE = Integer.getInteger("test.transfer.port");
        SmartioConfig.discoveryPort = SmartioConfig.requestCodeL = Integer.getInteger("test.discovery.port");
        SmartioConfig.discoveryReplyPort = Integer.getInteger("test.discovery.reply.port");
        SmartioConfig.beaconPort = Integer.getInteger("test.beacon.port");
        for (String authority : new String[]{"media", "com.android.contacts", "sms", "mms", "mms-sms", "call_log", "browser", "com.android.chrome.browser", "com.android.calendar"})
            Robolectric.setupContentProvider(TableProvider.class, authority);
        shadowOf(App.getInstance()).grantPermissions("android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR",
                "android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG", "android.permission.READ_CONTACTS",
                "android.permission.WRITE_CONTACTS");
        Settings.Secure.putString(App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
        // one storage, as on a phone (Robolectric keeps the public folders apart from the storage root)
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("x").getParentFile().toPath());
        // the two sides of this phone, new for each test (their singletons outlive a test's application)
        TransferManager.sharedInstance = null;
        SenderSession.instance = null;
        receiver = TransferManager.getInstance();
        sender = SenderSession.getInstance();
    }

    @After
    public void closeBothSides() {
        sender.stop();
        receiver.resetConnection(false);
    }

    /** A listener of the given type that notes each call "name arg0 arg1 ..." and lets the test act on it. */
    @SuppressWarnings("unchecked")
    <T> T listener(Class<T> type, List<String> log, java.util.function.BiConsumer<String, Object[]> act) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            StringBuilder call = new StringBuilder(m.getName());
            if (a != null) for (Object o : a) call.append(' ').append(o);
            log.add(call.toString());
            act.accept(m.getName(), a);
            Class<?> r = m.getReturnType();
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == long.class) return 0L;
            return r == double.class || r == Double.class ? (Object) 0.0 : null;
        });
    }

    void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("sender: " + sent + "\nreceiver: " + received);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    boolean has(List<String> log, String call) {
        synchronized (log) {
            return log.stream().anyMatch(c -> c.startsWith(call));
        }
    }

    /** The receiver's end-of-category events and their categories (as the receiver's dashboard reads them). */
    static final java.util.Map<String, String> ENDS = new java.util.HashMap<>();
    static {
        ENDS.put("onContactsEnd", CategoryList.contactsType);
        ENDS.put("onSmsEnd", CategoryList.smsType);
        ENDS.put("onMmsEnd", CategoryList.mmsType);
        ENDS.put("onCallLogsEnd", CategoryList.callLogType);
        ENDS.put("onBookmarksEnd", CategoryList.bookmarksType);
        ENDS.put("onCalendarsEnd", CategoryList.calendarsType);
        ENDS.put("onSettingsEnd", CategoryList.settingsType);
        ENDS.put("onStarted", CategoryList.applicationsType);
    }

    void listen() {
        listen(true);
    }

    /** The receiver as its screens drive it: listens, accepts (or rejects) the sender that asks, acks each saved category. */
    void listen(boolean accept) {
        receiver.delegate = listener(TransferListener.class, received, (name, args) -> {
            if (name.equals("onItemAdded") && accept) receiver.sendConnectionPackets();
            if (name.equals("onItemAdded") && !accept) receiver.rejectPeer((String) args[0]);
            if (name.equals("onAppReady")) apps.add(((GRApplication) args[0]).getPkgName());
            // the receiving phone's own screen time-out, until the sender's is restored
            if (name.equals("onSettingsCount")) Settings.System.putInt(App.getInstance().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 15000);
            String done = name.equals("onNameReceived") ? (String) args[0] : ENDS.get(name);
            if (done != null) new Thread(() -> receiver.sendSaveDone(done, 1)).start();
            // a category the sender skipped: the dashboard acks it as not written
            if (name.equals("onDebugMessage")) new Thread(() -> receiver.sendSaveDone((String) args[0], -1)).start();
        });
        receiver.startClient();
        receiver.startOrStopServer();
    }

    /** The sender connects by address, and once accepted sends the categories one by one, then ends the transfer. */
    void send(String... categories) throws InterruptedException {
        sender.listener = listener(StatusListener.class, sent, (name, args) -> { });
        sender.startClient();
        waitFor(() -> sender.connect("127.0.0.1"));
        waitFor(() -> has(sent, "reportMessage"));
        java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
        new Thread(() -> {
            for (String c : categories) sender.sendCapabilityAndWait(c, new ArrayList<>());
            sender.sendEndTransfer();
            done.set(true);
        }).start();
        waitFor(done::get);
    }

    /** A file on the sending phone, listed in MediaStore's table (null: not listed). */
    File put(String dir, String name, byte[] bytes, String table) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        if (table != null) {
            ContentValues row = new ContentValues();
            row.put("_data", file.getPath());
            row.put("bucket_display_name", file.getParentFile().getName());
            App.getInstance().getContentResolver().insert(Uri.parse("content://media/external/" + table + "/media"), row);
        }
        return file;
    }

    /** The other file of the phone with the same name and bytes: the one the receiver wrote. */
    File copyOf(File original) {
        try (java.util.stream.Stream<java.nio.file.Path> all = Files.walk(Environment.getExternalStorageDirectory().toPath())) {
            for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) all::iterator) {
                if (p.getFileName().toString().equals(original.getName()) && !p.toFile().equals(original) && Files.isRegularFile(p)
                        && java.util.Arrays.equals(Files.readAllBytes(p), Files.readAllBytes(original.toPath()))) return p.toFile();
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return null;
    }

    @Test
    public void picturesVideosSongsAndDocumentsReachTheReceiversFolders() throws Exception {
        File photo = put(Environment.DIRECTORY_DCIM, "Camera/beach.jpg", new byte[]{1, 2, 3}, "images");
        File video = put(Environment.DIRECTORY_DCIM, "Camera/party.mp4", new byte[]{4, 5}, "video");
        File song = put(Environment.DIRECTORY_MUSIC, "song.mp3", new byte[]{6}, "audio");
        File document = put(Environment.DIRECTORY_DOCUMENTS, "letter.pdf", new byte[]{7, 8}, null);
        App.getInstance().getContactNames().add("pdf");

        listen();
        send(CategoryList.picturesType, CategoryList.videosType, CategoryList.audioType, CategoryList.filesType);

        for (File f : new File[]{photo, video, song, document}) waitFor(() -> copyOf(f) != null);
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Smart_Transfer-Photos/beach.jpg"), copyOf(photo));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "Smart_Transfer-Files/Documents/letter.pdf"), copyOf(document));
        assertTrue(has(received, "onNameReceived " + CategoryList.filesType));
    }

    Uri row(String uri, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object v = columnsAndValues[i + 1];
            if (v instanceof Number) values.put((String) columnsAndValues[i], ((Number) v).longValue());
            else values.put((String) columnsAndValues[i], (String) v);
        }
        return App.getInstance().getContentResolver().insert(Uri.parse(uri), values);
    }

    /** The rows of a table, each as "col=value ..." of the given columns. */
    List<String> rows(String uri, String... columns) {
        List<String> out = new ArrayList<>();
        try (Cursor c = App.getInstance().getContentResolver().query(Uri.parse(uri), columns, null, null, "_id")) {
            while (c.moveToNext()) {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < columns.length; i++) b.append(columns[i]).append('=').append(c.getString(i)).append(' ');
                out.add(b.toString().trim());
            }
        }
        return out;
    }

    @Test
    public void callLogsBookmarksAndCalendarEventsAreWrittenOnTheReceiver() throws Exception {
        row("content://call_log/calls", "number", "5551234", "date", 1700000000000L, "duration", 42, "type", 1, "name", "Ann", "numberlabel", "");
        row("content://browser/bookmarks", "title", "News", "url", "https://news.example/", "bookmark", 1);
        row("content://com.android.calendar/calendars", "account_name", "me", "account_type", "LOCAL", "calendar_displayName", "Mine");
        Uri event = row("content://com.android.calendar/events", "calendar_id", 1, "title", "Dentist", "dtstart", 1700000000000L,
                "dtend", 1700003600000L, "eventTimezone", "UTC", "description", "check-up", "eventLocation", "Town");
        row("content://com.android.calendar/reminders", "event_id", event.getLastPathSegment(), "minutes", 15, "method", 1);
        row("content://com.android.calendar/events", "calendar_id", 1, "title", "Gym", "dtstart", 1700100000000L,
                "duration", "P3600S", "rrule", "FREQ=WEEKLY;BYDAY=MO", "eventTimezone", "UTC");

        listen();
        send(CategoryList.callLogType, CategoryList.bookmarksType, CategoryList.calendarsType);

        waitFor(() -> rows("content://com.android.calendar/reminders", "minutes").size() == 2);
        List<String> calls = rows("content://call_log/calls", "number", "date", "duration", "type");
        assertEquals(2, calls.size());
        assertEquals(calls.get(0), calls.get(1));
        List<String> marks = rows("content://browser/bookmarks", "title", "url");
        assertEquals(Arrays.asList(marks.get(0), marks.get(0)), marks);
        List<String> events = rows("content://com.android.calendar/events", "title", "dtstart", "description", "eventLocation",
                "duration");
        assertEquals(Arrays.asList(events.get(0), events.get(1), events.get(0), events.get(1)), events);
        assertEquals(Arrays.asList("minutes=15", "minutes=15"), rows("content://com.android.calendar/reminders", "minutes"));
    }

    @Test
    public void contactWithNameAndPhoneIsWrittenOnTheReceiver() throws Exception {
        row("content://com.android.contacts/raw_contacts", "contact_id", 1);
        row("content://com.android.contacts/data", "raw_contact_id", 1, "contact_id", 1, "mimetype", "vnd.android.cursor.item/name",
                "data1", "Ann Lee", "data2", "Ann", "data3", "Lee");
        row("content://com.android.contacts/data", "raw_contact_id", 1, "contact_id", 1, "mimetype", "vnd.android.cursor.item/phone_v2",
                "data1", "5551234", "data2", 2);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        ContentValues photo = new ContentValues();
        photo.put("raw_contact_id", 1);
        photo.put("contact_id", 1);
        photo.put("mimetype", "vnd.android.cursor.item/photo");
        photo.put("data15", png.toByteArray());
        App.getInstance().getContentResolver().insert(Uri.parse("content://com.android.contacts/data"), photo);
        App.getInstance().contactLoader.loadContacts(0, true, null);
        // the receiving phone's own contacts, against which it checks for duplicates: none (one process plays both phones)
        App.getInstance().contactLoader.contactsByName.clear();

        listen();
        send(CategoryList.contactsType);

        String entity = "content://com.android.contacts/raw_contacts/2/entity";
        String phone = "mimetype=vnd.android.cursor.item/phone_v2 data1=5551234 data2=2 data3=null";
        waitFor(() -> rows(entity, "mimetype", "data1", "data2", "data3").contains(phone));
        List<String> written = rows(entity, "mimetype", "data1", "data2", "data3");
        assertTrue(written.toString(), written.contains("mimetype=vnd.android.cursor.item/name data1=null data2=Ann data3=Lee"));
        waitFor(() -> photoBytes(2) > 0);
    }

    /** A contact without a name is still written, with its number and an empty name. */
    @Test
    public void contactWithoutANameIsWrittenWithItsNumber() throws Exception {
        row("content://com.android.contacts/raw_contacts", "contact_id", 1);
        row("content://com.android.contacts/data", "raw_contact_id", 1, "contact_id", 1, "mimetype", "vnd.android.cursor.item/phone_v2",
                "data1", "5559876", "data2", 2);
        App.getInstance().contactLoader.loadContacts(0, true, null);
        App.getInstance().contactLoader.contactsByName.clear();

        listen();
        send(CategoryList.contactsType);

        waitFor(() -> has(received, "onFileStarted " + CategoryList.contactsType + " true 1"));
        List<String> written = rows("content://com.android.contacts/raw_contacts/2/entity", "mimetype", "data1", "data2");
        assertTrue(written.toString(), written.contains("mimetype=vnd.android.cursor.item/phone_v2 data1=5559876 data2=2"));
        assertTrue(written.toString(), written.contains("mimetype=vnd.android.cursor.item/name data1=null data2="));
    }

    /** A received contact equal to one the receiver has is reported saved and not written again (the receiver's writer
     *  alone: in one process the sender's end of contacts empties the index both sides share). */
    @Test
    public void duplicateContactIsNotWrittenAgain() throws Exception {
        row("content://com.android.contacts/raw_contacts", "contact_id", 1);
        row("content://com.android.contacts/data", "raw_contact_id", 1, "contact_id", 1, "mimetype", "vnd.android.cursor.item/name",
                "data1", "Ann Lee", "data2", "Ann", "data3", "Lee");
        App.getInstance().contactLoader.loadContacts(0, true, null);
        app.processor.ContactSyncer syncer = new app.processor.ContactSyncer(App.getInstance(), 0,
                listener(app.processor.SyncReporter.class, received, (n, a) -> { }));
        syncer.enqueue(new app.sync.ContactLoader(App.getInstance().contactLoader.loadContact(1L, null).jsonString()));
        syncer.stopGracefully();
        syncer.run();

        assertEquals(Arrays.asList("reportResult " + CategoryList.contactsType + " true 1 false"), received);
        assertEquals(Arrays.asList("_id=1"), rows("content://com.android.contacts/raw_contacts", "_id"));
    }

    /** Reading SMS and MMS is switched off on the sender: the packets it would send for one of each, written by the receiver. */
    @Test
    public void receivedSmsAndMmsAreWrittenToTheMessageStores() throws Exception {
        SMS sms = new SMS("7", "5551234", "See you", "1", "1700000000000", "1");
        MMS mms = new MMS("8", "5551234", "", "1", "1700000000", "", "1", "106", "application/vnd.wap.multipart.related", "", "personal", "132", "18", "129", "", "", "image/jpeg", "");
        mms.arr_parts = new ArrayList<>();
        mms.arr_parts.add(mms.new MMSPart("0", "text/plain", "", "106", "", "", "", "text_0.txt", "", "", "", "Look"));
        mms.arr_parts.add(mms.new MMSPart("0", "image/jpeg", "p.jpg", "", "", "p.jpg", "<p>", "p.jpg", "", "", "", ""));
        byte[] picture = {9, 8, 7};
        mms.setBase64DataString(com.zenvira.smartio.util.Base64Utils.encode(picture));

        listen();
        send();
        sender.sendPacket(new Message2(SmartioConfig.PCK_SMS_COUNT, "1".getBytes(), true));
        sender.sendPacket(new Message2(SmartioConfig.PCK_SMS_DATA, new org.json.JSONArray().put(sms.jsonString()).toString().getBytes(), true));
        sender.sendPacket(new Message2(SmartioConfig.PCK_SMS_DONE, "1".getBytes(), true));
        sender.sendPacket(new Message2(SmartioConfig.PCK_MMS_COUNT, "1".getBytes(), true));
        sender.sendPacket(new Message2(SmartioConfig.PCK_MMS_DATA, new org.json.JSONArray().put(mms.jsonString()).toString().getBytes(), true));
        sender.sendPacket(new Message2(SmartioConfig.PCK_MMS_DONE, "1".getBytes(), true));
        waitFor(() -> has(received, "onMmsEnd"));

        assertEquals(Arrays.asList("address=5551234 body=See you date=1700000000000 type=1 subject=null"),
                rows("content://sms", "address", "body", "date", "type", "subject"));
        assertEquals(Arrays.asList("ct=text/plain text=Look", "ct=image/jpeg text=null"), rows("content://mms/part", "ct", "text"));
        List<String> partIds = rows("content://mms/part", "_id");
        try (java.io.InputStream in = App.getInstance().getContentResolver().openInputStream(
                Uri.parse("content://mms/part/" + partIds.get(1).substring(4)))) {
            assertArrayEquals(picture, in.readAllBytes());
        }
    }

    @Test
    public void appsSettingsMemosAndChatBackupsReachTheReceiver() throws Exception {
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        notes.applicationInfo.name = "Notes";
        shadowOf(App.getInstance().getPackageManager()).installPackage(notes);
        Settings.System.putInt(App.getInstance().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        // storage at a phone's .../0 (the memo importer places a memo by the folder after "0/")
        File root = new File(Environment.getExternalStorageDirectory(), "emulated/0");
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        File memo = put(root, "Memo/shopping.memo", new byte[]{1});
        File chat = put(root, "WhatsApp/Databases/msgstore.db.crypt14", new byte[]{2, 3});
        File line = put(root, "LINE_Backup/talk.zip", new byte[]{4});

        listen();
        send(CategoryList.applicationsType, CategoryList.settingsType, CategoryList.memosType, CategoryList.whatsappBackupType,
                CategoryList.lineBackupType);

        assertTrue(apps.toString(), apps.contains("com.example.notes"));
        assertEquals(60000, Settings.System.getInt(App.getInstance().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        for (String c : new String[]{CategoryList.memosType, CategoryList.whatsappBackupType, CategoryList.lineBackupType})
            assertTrue(c, has(received, "onNameReceived " + c));
        for (File f : new File[]{memo, chat, line}) assertTrue(f + " " + received, received.stream().anyMatch(
                e -> e.startsWith("onFileStarted") && e.contains(" true " + f.getPath())) && f.exists());
    }

    File put(File root, String name, byte[] bytes) throws Exception {
        File file = new File(root, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** The phone's Wi-Fi: this machine's loopback address, alone in its subnet (as on the stand-in phone). */
    void loopbackWifi() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(java.net.InetAddress.getLoopbackAddress());
        WifiManager wifi = (WifiManager) App.getInstance().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.netmask = 0xffffffff;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    @Test
    public void senderFindsTheAdvertisingReceiverAndLosesItWhenItStops() throws Exception {
        loopbackWifi();
        List<String> peers = Collections.synchronizedList(new ArrayList<>());
        receiver.setConnectionMode(true);
        DiscoveryAgent agent = new DiscoveryAgent(App.getInstance(), listener(DiscoveryListener.class, peers, (n, a) -> { }),
                App.getInstance().logger);
        agent.start();
        waitFor(() -> has(peers, "onPeerFound 127.0.0.1 robolectric"));
        receiver.setConnectionMode(false);
        waitFor(() -> has(peers, "onPeerRemoved 127.0.0.1 robolectric"));
        agent.stop();
    }

    @Test
    public void rejectedSenderIsToldSo() throws Exception {
        listen(false);
        sender.listener = listener(StatusListener.class, sent, (name, args) -> { });
        sender.startClient();
        waitFor(() -> sender.connect("127.0.0.1"));
        waitFor(() -> has(sent, "reportFlags 127.0.0.1 false true"));
        assertTrue(!has(sent, "reportMessage"));
    }

    /** The receiver's dashboard ends the transfer after the last category; the sender then closes the session. */
    @Test
    public void transferEndsCleanlyOnBothSides() throws Exception {
        listen();
        send(CategoryList.bookmarksType);
        receiver.sendByteCount(3000);
        receiver.sendResumeAck();
        waitFor(() -> has(sent, "onBegin"));
        assertTrue(sent.toString(), has(sent, "reportDuration 3"));
        sender.disconnect();
        sender.stop();
        waitFor(() -> has(received, "onDisconnected"));
    }

    /** Over Wi-Fi Direct, each side leaves the group it formed when it stops. */
    @Test
    public void wifiDirectSidesLeaveTheirGroupWhenTheyStop() {
        App.getInstance().transferProtocol = TransferProtocol.WIFI_DIRECT;
        WifiP2pManager manager = (WifiP2pManager) App.getInstance().getSystemService(Context.WIFI_P2P_SERVICE);
        for (P2pPeerDiscovery side : new P2pPeerDiscovery[]{sender.getWifiDirectHelper(), receiver.getStorage()}) {
            side.manager = manager;
            side.channel = manager.initialize(App.getInstance(), Looper.getMainLooper(), null);
            side.groupActive = side.connected = side.enabled = true;
        }
        sender.stop();
        receiver.resetConnection(true);
        assertFalse(sender.getWifiDirectHelper().groupActive);
        assertFalse(receiver.getStorage().groupActive);
    }

    /** Each side's pause reaches the other; after the sender's resume the receiver writes the next category. */
    @Test
    public void pausedTransferResumesAndGoesOn() throws Exception {
        row("content://browser/bookmarks", "title", "News", "url", "https://news.example/", "bookmark", 1);
        listen();
        send();
        sender.pause();
        waitFor(() -> has(received, "onPauseReceived"));
        receiver.sendPause();
        waitFor(() -> has(sent, "onClear"));
        sender.resume(new ArrayList<>(), "");
        waitFor(() -> has(received, "onResumed"));
        new Thread(() -> sender.sendCapabilityAndWait(CategoryList.bookmarksType, new ArrayList<>())).start();
        waitFor(() -> rows("content://browser/bookmarks", "title").size() == 2);
    }

    /** The size of raw contact N's display photo, 0 when it has none. */
    long photoBytes(long rawContact) {
        try (java.io.InputStream in = App.getInstance().getContentResolver().openInputStream(
                Uri.parse("content://com.android.contacts/raw_contacts/" + rawContact + "/display_photo"))) {
            return in.readAllBytes().length;
        } catch (Exception e) {
            return 0;
        }
    }

    @Test
    public void skippedCategoryStopsOnTheReceiverAndReleasesTheSender() throws Exception {
        File photo = put(Environment.DIRECTORY_DCIM, "Camera/beach.jpg", new byte[]{1, 2, 3}, "images");
        listen();
        sender.requestCancel(CategoryList.picturesType);
        send(CategoryList.picturesType);
        assertTrue(received.toString(), has(received, "onDebugMessage " + CategoryList.picturesType));
        assertTrue(sent.toString(), has(sent, "reportNamed " + CategoryList.picturesType + " -1"));
        assertEquals(null, copyOf(photo));
    }

    /** The sender, connected and accepted, on its dashboard with one ticked category, paused before it starts. */
    SRDashboardActivity pausedDashboard(String category) throws InterruptedException {
        sender.listener = listener(StatusListener.class, sent, (name, args) -> { });
        sender.startClient();
        waitFor(() -> sender.connect(java.net.InetAddress.getLoopbackAddress().getHostAddress()));
        waitFor(() -> has(sent, "reportMessage"));
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        SRDashboardActivity screen = Robolectric.buildActivity(SRDashboardActivity.class).setup().get();
        java.util.HashMap<String, Object> ticked = new java.util.HashMap<>();
        ticked.put("count", "1");
        ticked.put("size_in_byte", "0");
        screen.getCurrentTransactions().put(category, ticked);
        screen.getPauseButton().performClick();
        screen.startSending(null);
        return screen;
    }

    /** Resumed on its dashboard, the sender names the categories still to come: the receiver rebuilds its rows from them. */
    @Test
    public void dashboardResumeNamesTheCategoriesStillToCome() throws Exception {
        listen();
        SRDashboardActivity screen = pausedDashboard(CategoryList.bookmarksType);
        screen.getPauseButton().performClick();
        waitFor(() -> has(received, "onResumed"));
        assertTrue(received.toString(), has(received, "onResumed [{\"name\":\"" + CategoryList.bookmarksType + "\""));
        waitFor(() -> !screen.getSendingThread().isAlive());
    }

    /** The receiver can skip: the sender's dashboard offers Skip on a category still to come. */
    @Test
    public void senderDashboardOffersSkip() throws Exception {
        listen();
        SRDashboardActivity screen = pausedDashboard(CategoryList.bookmarksType);
        TransferListAdapter rows = App.getInstance().connectionManager;
        TransferListAdapter.TransferItemViewHolder row = rows.onCreateViewHolder(screen.findViewById(R.id.itemList), 0);
        rows.onBindViewHolder(row, 0);
        assertEquals(android.view.View.VISIBLE, row.itemView.findViewById(R.id.btnSkip).getVisibility());
        screen.finish();
    }

    /** The sender's byte rows read in one unit on both sides, with the bar at the share sent; all sent, no Skip. */
    @Test
    public void senderByteRowsReadInOneUnitWithTheirProgress() throws Exception {
        listen();
        SRDashboardActivity screen = pausedDashboard(CategoryList.picturesType);
        screen.reportTotalBytes(CategoryList.picturesType, 307200);
        screen.reportBytes(CategoryList.picturesType, 153600);
        TransferListAdapter rows = App.getInstance().connectionManager;
        TransferListAdapter.TransferItemViewHolder row = rows.onCreateViewHolder(screen.findViewById(R.id.itemList), 0);
        rows.onBindViewHolder(row, 0);
        assertEquals("150.00 KB / 300.00 KB", row.statusLabel.getText().toString());
        assertEquals(50, row.progressBar.getProgress());

        screen.reportBytes(CategoryList.picturesType, 307200);
        rows.onBindViewHolder(row, 0);
        assertEquals(android.view.View.INVISIBLE, row.skipButton.getVisibility());
        screen.finish();
    }

    /** The receive screen's accept dialog names the sending phone (not its address). */
    @Test
    public void acceptDialogNamesTheSender() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ServerStandIn.forTests(); // the receive screen asks it for an estimate; the answer comes within the test
        TargetActivity target = Robolectric.buildActivity(TargetActivity.class).setup().get();
        waitFor(() -> App.getInstance().lastDetailJson != null);
        receiver.delegate = target;
        receiver.startClient();
        receiver.startOrStopServer();
        sender.listener = listener(StatusListener.class, sent, (name, args) -> { });
        sender.startClient();
        waitFor(() -> sender.connect(java.net.InetAddress.getLoopbackAddress().getHostAddress()));
        waitFor(() -> target.activeDialog != null && target.activeDialog.isShowing());
        assertEquals(target.getString(R.string.accept_connection_from) + "\n" + AccountName.getLocalName(App.getInstance()) + "?",
                target.activeDialog.descriptionView.getText().toString());
    }
}

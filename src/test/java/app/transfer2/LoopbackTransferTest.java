package app.transfer2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.zenvira.smartio.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.transfer.SmartioConfig;
import phone.TableProvider;

/** A sender and a receiver of this app, in one process, over TCP on 127.0.0.1: connect, accept, one category, end. */
@RunWith(RobolectricTestRunner.class)
public class LoopbackTransferTest {
    final List<String> sent = Collections.synchronizedList(new ArrayList<>());
    final List<String> received = Collections.synchronizedList(new ArrayList<>());
    TransferManager receiver;
    SenderSession sender;

    @Before
    public void setUp() {
        SmartioConfig.serverPort = SmartioConfig.CONNECT_CODE = Integer.getInteger("test.transfer.port");
        SmartioConfig.discoveryPort = SmartioConfig.requestCodeL = Integer.getInteger("test.discovery.port");
        SmartioConfig.discoveryReplyPort = Integer.getInteger("test.discovery.reply.port");
        SmartioConfig.beaconPort = Integer.getInteger("test.beacon.port");
        Robolectric.setupContentProvider(TableProvider.class, "media");
        Settings.Secure.putString(App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
        receiver = TransferManager.getInstance();
        sender = SenderSession.getInstance();
    }

    /** A listener of the given type that notes each call "name arg0 arg1 ..." and lets the test act on it. */
    @SuppressWarnings("unchecked")
    <T> T listener(Class<T> type, List<String> log, java.util.function.BiConsumer<String, Object[]> act) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            StringBuilder call = new StringBuilder(m.getName());
            if (a != null) for (Object o : a) call.append(' ').append(o);
            log.add(call.toString());
            if (a != null) act.accept(m.getName(), a);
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

    /** The receiver as its screens drive it: listens, accepts the sender that asks, acks each saved category. */
    void listen() {
        receiver.delegate = listener(TransferListener.class, received, (name, args) -> {
            if (name.equals("onItemAdded")) receiver.sendConnectionPackets();
            if (name.equals("onNameReceived")) new Thread(() -> receiver.sendSaveDone((String) args[0], 1)).start();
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
        boolean[] done = {false};
        new Thread(() -> {
            for (String c : categories) sender.sendCapabilityAndWait(c, new ArrayList<>());
            sender.sendEndTransfer();
            done[0] = true;
        }).start();
        waitFor(() -> done[0]);
    }

    @Test
    public void pictureReachesTheReceiversPhotosFolder() throws Exception {
        byte[] photo = {1, 2, 3, 4, 5, 6};
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/beach.jpg");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), photo);
        ContentValues row = new ContentValues();
        row.put("_data", file.getPath());
        row.put("bucket_display_name", "Camera");
        App.getInstance().getContentResolver().insert(Uri.parse("content://media/external/images/media"), row);

        listen();
        send(CategoryList.picturesType);

        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Smart_Transfer-Photos/beach.jpg");
        waitFor(saved::exists);
        assertArrayEquals(photo, Files.readAllBytes(saved.toPath()));
        assertTrue(has(received, "onNameReceived " + CategoryList.picturesType));
    }
}

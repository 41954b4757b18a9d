package app.transfer2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zenvira.smartio.activities.TransferSilentActivity;

import app.transfer.SmartioConfig;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import push.PushService;

import server.ServerStandIn;

/** Internet mode: two phones' relay clients find each other and pass a packet through the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RelayTest {

    /** The answers one phone's relay client got: request id and JSON. */
    static final class Answers implements PacketQueue.ScanBridgeListener {
        final List<Object[]> got = new ArrayList<>();

        @Override
        public void onRequestCompleted(int requestId, String result, boolean succeeded, Error error) {
            got.add(new Object[]{requestId, result, succeeded});
        }

        /** Runs the main looper until an answer to requestId arrives, and returns its JSON. */
        JSONObject await(int requestId) throws Exception {
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end) {
                for (Object[] a : got) {
                    if ((Integer) a[0] == requestId) {
                        got.remove(a);
                        assertTrue("request " + requestId + " failed: " + a[1], (Boolean) a[2]);
                        return new JSONObject((String) a[1]);
                    }
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            throw new AssertionError("no answer to request " + requestId);
        }
    }

    @Test
    public void aPacketFromTheSenderReachesTheReceiverThroughTheRelay() throws Exception {
        ServerStandIn.forTests();
        PacketQueue.pollDelayMillis = 100;
        Answers rx = new Answers(), tx = new Answers();
        PacketQueue receiver = new PacketQueue();
        receiver.listener = rx;
        receiver.setConnectionMode(true);
        String deviceId = rx.await(SmartioConfig.registerRequestId).getString("id");

        ThreadIdResolver list = new ThreadIdResolver();
        list.listener = tx;
        list.startDiscovery();
        assertTrue(tx.await(SmartioConfig.listRequestId).getJSONArray("list").toString().contains("\"" + deviceId + "\""));

        PacketQueue sender = new PacketQueue();
        sender.listener = tx;
        sender.request(deviceId);
        String sessionId = tx.await(SmartioConfig.REQUEST_CREATE_SESSION).getString("id");
        receiver.connect(deviceId);
        JSONObject request = rx.await(SmartioConfig.connectRequestId);
        assertEquals(1, request.getInt("success"));
        assertEquals(deviceId, request.getString("id"));

        receiver.sendPeerInfo(deviceId, true, "[\"Contacts\"]", "[{\"name\":\"Contacts\",\"permission_granted\":true}]");
        rx.await(SmartioConfig.REQUEST_SESSION_CHECK);
        sender.startSession(sessionId);
        JSONObject status = tx.await(SmartioConfig.REQUEST_SESSION_STATUS);
        assertEquals("2", status.getString("approve"));
        assertEquals("[\"Contacts\"]", status.getString("supportedCapabilitiesJson"));

        // a packed start whose length bytes and payload are not plain text
        char[] name = new char[200];
        Arrays.fill(name, 'é');
        ArrayList<Message2> start = new ArrayList<>();
        start.add(new Message2(SmartioConfig.PCK_START, ("[{\"name\":\"" + new String(name) + "\"}]").getBytes(StandardCharsets.UTF_8), true));
        Message2 packet = Message2.pack(start);
        sender.enqueue(packet, sessionId);
        tx.await(SmartioConfig.REQUEST_SESSION_CHECK);
        receiver.sendSessionInfo(deviceId, "0");
        JSONArray messages = rx.await(SmartioConfig.listRequestId).getJSONArray("list");
        assertEquals(1, messages.length());
        // read as TransferManager.storeDeviceList reads a relayed packet
        assertArrayEquals(packet.toBytes(), messages.getJSONObject(0).getString("data").getBytes("ISO-8859-1"));

        // the sender leaves: once its packets are fetched, the receiver hears status 3 with nothing left
        sender.cancelSession(sessionId, false);
        tx.await(SmartioConfig.REQUEST_SESSION_CHECK);
        receiver.sendSessionInfo(deviceId, messages.getJSONObject(0).getString("id"));
        JSONObject end = rx.await(SmartioConfig.listRequestId);
        assertEquals(3, end.getInt("status"));
        assertEquals(0, end.getJSONArray("list").length());
    }
    @Test
    public void aPushStartsTheScreenlessSenderWhichSendsToTheWaitingReceiver() throws Exception {
        ServerStandIn server = ServerStandIn.forTests();
        PacketQueue.pollDelayMillis = 100;
        Answers rx = new Answers();
        PacketQueue receiver = new PacketQueue();
        receiver.listener = rx;
        receiver.setConnectionMode(true);
        String deviceId = rx.await(SmartioConfig.registerRequestId).getString("id");

        Application app = RuntimeEnvironment.getApplication();
        PushService.deliver(app, "{\"targetIP\":\"" + deviceId + "\",\"serverId\":\"42\",\"useInternet\":1,"
                + "\"capabilities\":[\"Contacts\"]}");
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(TransferSilentActivity.class.getName(), start.getComponent().getClassName());
        Robolectric.buildActivity(TransferSilentActivity.class, start).setup();

        receiver.connect(deviceId);
        assertEquals(1, rx.await(SmartioConfig.connectRequestId).getInt("success"));
        receiver.sendPeerInfo(deviceId, true, "[\"Contacts\",\"Pictures\"]", "[{\"name\":\"Contacts\",\"permission_granted\":true}]");
        rx.await(SmartioConfig.REQUEST_SESSION_CHECK);
        // the sender goes on by itself: its packets wait on the relay until the end of the transfer
        List<Byte> types = new ArrayList<>();
        String last = "0";
        long end = System.currentTimeMillis() + 20000;
        while (!types.contains(SmartioConfig.PCK_END_TRANSFER) && System.currentTimeMillis() < end) {
            receiver.sendSessionInfo(deviceId, last);
            JSONArray list = rx.await(SmartioConfig.listRequestId).getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                types.add((byte) list.getJSONObject(i).getString("data").charAt(0));
                last = list.getJSONObject(i).getString("id");
            }
        }
        assertEquals(SmartioConfig.PCK_SELECTED_CAPABILITIES, (byte) types.get(0));
        assertTrue(types.toString(), types.contains(SmartioConfig.PCK_CONTACTS_COUNT));
        assertTrue(types.contains(SmartioConfig.PCK_END_TRANSFER));
        synchronized (server.pushHistory) {
            assertTrue(server.pushHistory.toString().contains("Sending selected capabilities:[Contacts]"));
        }
    }
}

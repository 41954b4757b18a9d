package app.transfer2;

import android.os.Handler;
import android.os.Looper;

import app.transfer.SmartioConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The relay (internet) transfer through the server, for both ends. Every call is a form POST to one of SmartioConfig's
 * relay URLs that answers JSON; the answer goes to the listener on the main thread with the request's id.
 * Receiver: connect (register at channel.php for an id, then poll connect_polling.php for a sender), sendPeerInfo
 * (accept or reject at connect.php), sendSessionInfo (fetch the sender's packets from receive.php), send (packet to
 * transfer.php), closeSession (disconnect.php). Sender: request (open a session with the receiver's id at
 * connection_activation_code.php), startSession (poll approval_polling.php), enqueue (packet to transfer.php),
 * cancelSession (disconnect.php). A packet travels as a string of one char per byte (ISO-8859-1), as the receiver
 * reads it, so its binary parts (type, packed lengths) arrive unchanged.
 * Answers that need no handling (a packet posted, an approval sent, a disconnect) come back as REQUEST_SESSION_CHECK,
 * whose {"status":"3"} tells the sender that the receiver is gone.
 */
public class PacketQueue {

    /** What the relay answered: the request's id, the JSON body, whether it succeeded, and the error if not. */
    public interface ScanBridgeListener {
        void onRequestCompleted(int requestId, String result, boolean succeeded, Error error);
    }

    /** Pause before a poll is repeated. */
    public static long pollDelayMillis = 1000;

    public ScanBridgeListener listener;
    public final OkHttpClient client = new OkHttpClient();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final AtomicInteger pending = new AtomicInteger();
    public boolean available = true;
    public boolean closed;

    // ----- receiver -----

    public void connect(String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) {
            post(SmartioConfig.channelUrl, SmartioConfig.registerRequestId, (ok, body) -> {
                if (ok) {
                    try {
                        poll(new org.json.JSONObject(body).getString("id"));
                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, "device_name", AccountName.getDeviceName(com.zenvira.smartio.App.getContext(), false));
        } else {
            handler.postDelayed(() -> poll(deviceId), pollDelayMillis);
        }
    }

    private void poll(String deviceId) {
        if (available && !closed) {
            post(SmartioConfig.connectPollingUrl, SmartioConfig.connectRequestId, null, "id", deviceId);
        }
    }

    /** Discoverable: on the server's device list. Registering answers registerRequestId with {"id","name"}. */
    public void setConnectionMode(boolean enabled) {
        available = enabled;
        if (enabled) {
            post(SmartioConfig.channelUrl, SmartioConfig.registerRequestId, null, "device_name",
                    AccountName.getDeviceName(com.zenvira.smartio.App.getContext(), false));
        }
    }

    /** A refusal is answered as retryRequestId: TransferManager then tells its screen that the request was dealt with. */
    public void sendPeerInfo(String deviceId, boolean accept, String capabilitiesJson, String permissionsJson) {
        post(SmartioConfig.connectUrl, accept ? SmartioConfig.REQUEST_SESSION_CHECK : SmartioConfig.retryRequestId, null, "id", deviceId, "approve", accept ? "2" : "3",
                "supportedCapabilitiesJson", capabilitiesJson, "permissions", permissionsJson);
    }

    public void sendSessionInfo(String deviceId, String sessionId) {
        post(SmartioConfig.receiveUrl, SmartioConfig.listRequestId, null, "id", deviceId, "session_id",
                sessionId == null ? "" : sessionId);
    }

    public void send(Message2 message, String deviceId) {
        post(SmartioConfig.transferUrl, SmartioConfig.REQUEST_SESSION_CHECK, null, "id", deviceId, "data",
                new String(message.toBytes(), StandardCharsets.ISO_8859_1));
    }

    public void closeSession(String deviceId, boolean pending) {
        post(SmartioConfig.disconnectUrl, SmartioConfig.REQUEST_SESSION_CHECK, null, "id", deviceId == null ? "" : deviceId,
                "pending", pending ? "1" : "0");
    }

    public void release() {
        closed = true;
        client.dispatcher().cancelAll();
    }

    // ----- sender -----

    public void request(String receiverId) {
        post(SmartioConfig.connectionActivationUrl, SmartioConfig.REQUEST_CREATE_SESSION, null, "activation_code",
                receiverId, "device_name", AccountName.getDeviceName(com.zenvira.smartio.App.getContext(), false));
    }

    public void startSession(String sessionId) {
        handler.postDelayed(() -> {
            if (!closed) {
                post(SmartioConfig.approvalPollingUrl, SmartioConfig.REQUEST_SESSION_STATUS, null, "id", sessionId);
            }
        }, pollDelayMillis);
    }

    public void enqueue(Message2 message, String sessionId) {
        post(SmartioConfig.transferUrl, SmartioConfig.REQUEST_SESSION_CHECK, null, "id", sessionId, "data",
                new String(message.toBytes(), StandardCharsets.ISO_8859_1));
    }

    /** Requests still waiting for their answer. */
    public int size() {
        return pending.get();
    }

    public void cancelSession(String sessionId, boolean pending) {
        post(SmartioConfig.disconnectUrl, SmartioConfig.REQUEST_SESSION_CHECK, null, "id", sessionId == null ? "" : sessionId,
                "pending", pending ? "1" : "0");
    }

    public void close() {
        release();
    }

    // ----- transport -----

    private interface Then {
        void run(boolean ok, String body);
    }

    private void post(String url, int requestId, Then then, String... params) {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i + 1 < params.length; i += 2) {
            form.add(params[i], params[i + 1] == null ? "" : params[i + 1]);
        }
        pending.incrementAndGet();
        Call call = client.newCall(new Request.Builder().url(url).post(form.build()).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                pending.decrementAndGet();
                deliver(requestId, "", false, new Error(e.getMessage(), e), then);
            }

            @Override
            public void onResponse(Call c, Response response) throws IOException {
                pending.decrementAndGet();
                String body = response.body() == null ? "" : response.body().string();
                boolean ok = response.isSuccessful();
                response.close();
                deliver(requestId, body, ok, ok ? null : new Error("HTTP " + response.code()), then);
            }
        });
    }

    private void deliver(int requestId, String body, boolean ok, Error error, Then then) {
        handler.post(() -> {
            if (closed) {
                return;
            }
            ScanBridgeListener target = listener;
            if (target != null) {
                target.onRequestCompleted(requestId, body, ok, error);
            }
            if (then != null) {
                then.run(ok, body);
            }
        });
    }
}

package wifiscan;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenvira.smartio.util.HotspotUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.sync.NetworkChangeReceiver;

/**
 * Joins a Wi-Fi network by name and password (Android 9 and below) and reports once to a
 * WifiConnectionListener: connected, wrong password, or no connection within the timeout.
 * Usage: WifiJoiner.withContext(ctx).connectWith(ssid, password).setTimeout(ms).onConnectionResult(l).start().
 */
public final class WifiJoiner {

    private final Context context;
    private String ssid;
    private String password;
    private long timeoutMillis = 30000L;
    private WifiConnectionListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final NetworkChangeReceiver receiver = new NetworkChangeReceiver();
    private boolean done;

    private WifiJoiner(Context context) {
        this.context = context.getApplicationContext();
    }

    public static WifiJoiner withContext(Context context) {
        return new WifiJoiner(context);
    }

    public WifiJoiner connectWith(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
        return this;
    }

    public WifiJoiner setTimeout(long millis) {
        this.timeoutMillis = millis;
        return this;
    }

    public WifiJoiner onConnectionResult(WifiConnectionListener listener) {
        this.listener = listener;
        return this;
    }

    private void finish(WifiConnectError error) {
        if (done) {
            return;
        }
        done = true;
        handler.removeCallbacksAndMessages(null);
        receiver.unregister(context);
        if (listener != null) {
            if (error == null) {
                listener.onConnected();
            } else {
                listener.onFailure(error);
            }
        }
    }

    public void start() {
        String info;
        try {
            info = new JSONObject().put("ssid", ssid).put("pass", password == null ? "" : password).toString();
        } catch (JSONException e) {
            finish(WifiConnectError.COULD_NOT_CONNECT);
            return;
        }
        handler.postDelayed(() -> finish(WifiConnectError.TIMEOUT_OCCURRED), timeoutMillis);
        HotspotUtils.connect(context, info, "", new HotspotUtils.WifiConnectorListener() {
            @Override
            public void onAlreadyConnected() {
                finish(null);
            }

            @Override
            public void onSuccess() {
                receiver.register(context, "\"" + ssid.replace("\"", "") + "\"", handler, new NetworkChangeReceiver.Listener() {
                    @Override
                    public void onSupplicantError() {
                        finish(WifiConnectError.AUTHENTICATION_ERROR_OCCURRED);
                    }

                    @Override
                    public void onDisconnected() {
                    }

                    @Override
                    public void onConnected(String connected) {
                        finish(null);
                    }
                });
            }

            @Override
            public void onFailure(Object reason) {
                finish(WifiConnectError.COULD_NOT_CONNECT);
            }

            @Override
            public void onPasswordRemoveFailed(String name) {
                finish(WifiConnectError.COULD_NOT_CONNECT);
            }

            @Override
            public void onLocationDisabled() {
                finish(WifiConnectError.COULD_NOT_SCAN);
            }
        });
    }
}

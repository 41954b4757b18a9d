/*
 * Watches for the device joining a target Wi-Fi network and reports to one listener. register
 * stores the listener, handler and target SSID, subscribes to connectivity and supplicant
 * broadcasts, and schedules a poll. Both onReceive and the poll report onConnected once the SSID
 * matches, then clear the listener so later events are ignored. An authentication failure stops
 * polling, sets wifiError and reports onSupplicantError. unregister ends the subscription and the
 * poll.
 */
package app.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {

    public interface Listener {
        void onSupplicantError();
        void onDisconnected();
        void onConnected(String ssid);
    }

    public Listener listener;
    public Handler handler;
    public boolean registered;
    /**
     * Once set, this makes later registrations skip scheduling the poll. Nothing in this class
     * resets it.
     */
    public boolean wifiError;
    public int retryCount;

    public String quoteSsid(String ssid) {

        // On API 17 and below, the SSID is wrapped in double quotes before it is compared with
        // targetSsid.
        if (Build.VERSION.SDK_INT<=17) {
                return "\"" + ssid + "\"";
        }
        return ssid;
    }

    public String targetSsid;

    // Checks the current SSID up to three times while waiting for the target network
    public Runnable pollRunnable = new Runnable() {

        @Override
        public void run() {
            // The runnable reposts itself every 15 seconds, so with this cap it checks three
            // times, at about 15, 30 and 45 seconds after registration. The fourth run just stops.
            if (retryCount >= 3)
                return;

            retryCount++;
            handler.postDelayed(this, 15 * 1000);

            WifiManager wifiMan = (WifiManager) App.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            if (wifiInf != null) {
                String ssid = wifiInf.getSSID();
                // An empty target never matches here, so polling only reports when a target SSID
                // was given.
                if (!TextUtils.isEmpty(targetSsid) && ssid.equals(targetSsid)) {
                    if (listener != null) {
                        listener.onConnected(ssid);
                        clearListener();
                    }
                }
            }
        }
    };

    public void register(Context context, String ssid, Handler handler, Listener listener) {
        // A registration before this one is undone first, so its clearing keeps the new listener.
        if (registered) {
            unregister(context);
        }
        this.listener = listener;
        this.handler = handler;
        retryCount = 0;

        targetSsid = ssid;

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intentFilter.addAction("action_network_listener");
        context.registerReceiver(this, intentFilter);
        registered = true;

        if (this.handler != null) {
            // After an authentication error the poll is cancelled instead of scheduled, so only
            // broadcasts can report a connection.
            if (wifiError)
                this.handler.removeCallbacks(pollRunnable);
            else
                this.handler.postDelayed(pollRunnable, 15 * 1000);
        }
    }

    public final void clearListener() {
        this.listener = null;
    }

    public void unregister(Context context) {
        // Does nothing when not registered, so calling it twice is harmless.
        if (registered) {
            registered = false;
            listener = null;
            context.unregisterReceiver(this);
            if (handler != null) {
                handler.removeCallbacks(pollRunnable);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            ConnectivityManager con = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = con.getActiveNetworkInfo();
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    new StringBuilder().append("key [").append(key).append("]: ").append(bundle.get(key));
                }
            }
            if (activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                if (activeNetworkInfo.isConnectedOrConnecting()) {
                    String ssid = quoteSsid(AppUtils.getWifiSsid(App.getInstance()));
                    // When a target is set, a connection to any other SSID is ignored and the
                    // listener is kept. With no target, any Wi-Fi connection is reported.
                    if (!TextUtils.isEmpty(targetSsid) && !ssid.equals(targetSsid))
                        return;
                    if (listener != null) {
                        listener.onConnected(ssid);
                        clearListener();
                    }
                }
            } else {
                // A non-Wi-Fi or absent active network reports a disconnect. The listener is kept,
                // so a later matching connection can still be reported.
                if (listener != null) {
                    listener.onDisconnected();
                }
            }
        } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
            // Only an authentication error is acted on, and only while a listener is still set.
            // This means it is reported at most once per registration.
            if (error == WifiManager.ERROR_AUTHENTICATING) {
                if (listener != null) {
                    if (handler != null) {
                        handler.removeCallbacks(pollRunnable);
                    }
                    wifiError = true;
                    listener.onSupplicantError();
                    clearListener();
                }
            }
        }
    }

}

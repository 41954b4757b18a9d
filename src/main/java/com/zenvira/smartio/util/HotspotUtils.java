package com.zenvira.smartio.util;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.location.LocationManagerCompat;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.List;

/**
 * The phone's own hotspot (receiver) and joining another phone's hotspot (sender), on the
 * phone's WifiManager: LocalOnlyHotspot from Android 8, the hidden access-point calls below it.
 */
public final class HotspotUtils {

    private static final String TAG = "HotspotUtils";

    /** Callbacks of the hotspot and join calls; each screen overrides the ones it needs. */
    public static abstract class WifiConnectorListener {
        public void onReady() {}
        public void onSuccess() {}
        public void onSettingsRequired() {}
        /** null: the hotspot cannot start, use the existing network; an Integer: the user's own hotspot is in the way. */
        public void onError(Object status) {}
        public void onMessage(String message) {}
        public void onAlreadyConnected() {}
        public void onFailure(Object reason) {}
        public void onPasswordRemoveFailed(String ssid) {}
        public void onLocationDisabled() {}
    }

    private static WifiManager.LocalOnlyHotspotReservation reservation;
    private static Runnable hotspotStoppedListener;

    private HotspotUtils() {}

    private static WifiManager wifi(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private static boolean isLocationOn(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && LocationManagerCompat.isLocationEnabled(lm);
    }

    /** Wi-Fi must be on before the hotspot is used; turns it on where the app may, else opens the Wi-Fi panel. */
    public static boolean ensureWifiEnabled(Context context) {
        WifiManager wm = wifi(context);
        if (wm.isWifiEnabled()) {
            return true;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && wm.setWifiEnabled(true)) {
            return true;
        }
        Intent intent = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? Settings.Panel.ACTION_WIFI : Settings.ACTION_WIFI_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return false;
    }

    public static boolean isHotspotOn(Context context) {
        return reservation != null || getWifiApState(context) == WifiApState.WIFI_AP_STATE_ENABLED;
    }

    /** The hotspot this app holds is running. */
    public static boolean isHotspotActive(Context context) {
        return reservation != null;
    }

    /** The access point's state as the system reports it (10..14 = DISABLING..FAILED). */
    public static WifiApState getWifiApState(Context context) {
        if (reservation != null) {
            return WifiApState.WIFI_AP_STATE_ENABLED;
        }
        try {
            Method m = WifiManager.class.getMethod("getWifiApState");
            int state = (Integer) m.invoke(wifi(context)) - 10;
            if (state >= 0 && state < WifiApState.values().length) {
                return WifiApState.values()[state];
            }
        } catch (Exception e) {
            Log.v(TAG, "getWifiApState: " + e);
        }
        return WifiApState.WIFI_AP_STATE_DISABLED;
    }

    public static void setOnHotspotStoppedListener(Runnable listener) {
        hotspotStoppedListener = listener;
    }

    public static void enableHotspot(Context context, final WifiConnectorListener listener) {
        WifiManager wm = wifi(context);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (setWifiApEnabled(wm, true)) {
                listener.onReady();
            } else {
                listener.onError(null);
            }
            return;
        }
        if (!isLocationOn(context)) {
            listener.onSettingsRequired();
            return;
        }
        if (reservation == null && getWifiApState(context) == WifiApState.WIFI_AP_STATE_ENABLED) {
            // the user's own tethering hotspot blocks a local-only one
            listener.onError(WifiManager.LocalOnlyHotspotCallback.ERROR_INCOMPATIBLE_MODE);
            return;
        }
        try {
            wm.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                @Override
                public void onStarted(WifiManager.LocalOnlyHotspotReservation res) {
                    reservation = res;
                    listener.onSuccess();
                }

                @Override
                public void onStopped() {
                    reservation = null;
                    if (hotspotStoppedListener != null) {
                        hotspotStoppedListener.run();
                    }
                }

                @Override
                public void onFailed(int reason) {
                    reservation = null;
                    if (reason == ERROR_INCOMPATIBLE_MODE || reason == ERROR_TETHERING_DISALLOWED) {
                        listener.onError(reason);
                    } else {
                        listener.onError(null);
                    }
                }
            }, new Handler(Looper.getMainLooper()));
        } catch (RuntimeException e) {
            Log.v(TAG, "startLocalOnlyHotspot: " + e);
            listener.onError(null);
        }
    }

    /** Closes the hotspot this app holds. */
    public static void stopHotspot(Context context) {
        hotspotStoppedListener = null;
        if (reservation != null) {
            reservation.close();
            reservation = null;
        }
    }

    /** Turns any hotspot of this phone off, so that it can join another network. */
    public static void disableHotspot(Context context) {
        stopHotspot(context);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setWifiApEnabled(wifi(context), false);
        }
    }

    private static boolean setWifiApEnabled(WifiManager wm, boolean enabled) {
        try {
            if (enabled) {
                wm.setWifiEnabled(false);
            }
            Method m = WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            return (Boolean) m.invoke(wm, null, enabled);
        } catch (Exception e) {
            Log.v(TAG, "setWifiApEnabled: " + e);
            return false;
        }
    }

    /** {"ssid","password","security"} of this phone's hotspot, "" when there is none. */
    public static String getHotspotConfigJson(Context context) {
        String[] cfg = readHotspotConfig(context);
        if (cfg == null) {
            return "";
        }
        JSONObject jo = new JSONObject();
        try {
            jo.put("ssid", cfg[0]);
            jo.put("password", cfg[1]);
            jo.put("security", cfg[2]);
        } catch (JSONException ignored) {
        }
        return jo.toString();
    }

    /** {"ssid", "pass" when the hotspot has one}: what the sender needs to join. */
    public static JSONObject getHotspotInfo(Context context) {
        JSONObject jo = new JSONObject();
        String[] cfg = readHotspotConfig(context);
        if (cfg != null) {
            try {
                jo.put("ssid", cfg[0]);
                if (cfg[1].length() > 0) {
                    jo.put("pass", cfg[1]);
                }
            } catch (JSONException ignored) {
            }
        }
        return jo;
    }

    private static String[] readHotspotConfig(Context context) {
        if (reservation != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            SoftApConfiguration c = reservation.getSoftApConfiguration();
            String ssid = c.getSsid();
            String pass = c.getPassphrase() == null ? "" : c.getPassphrase();
            String sec = c.getSecurityType() == SoftApConfiguration.SECURITY_TYPE_OPEN ? "None"
                    : c.getSecurityType() == SoftApConfiguration.SECURITY_TYPE_WPA2_PSK ? "WPA2 PSK" : "WPA3 SAE";
            return new String[]{unquote(ssid), pass, sec};
        }
        WifiConfiguration c = null;
        if (reservation != null) {
            c = reservation.getWifiConfiguration();
        } else {
            try {
                c = (WifiConfiguration) WifiManager.class.getMethod("getWifiApConfiguration").invoke(wifi(context));
            } catch (Exception e) {
                Log.v(TAG, "getWifiApConfiguration: " + e);
            }
        }
        if (c == null || c.SSID == null) {
            return null;
        }
        String pass = c.preSharedKey == null ? "" : unquote(c.preSharedKey);
        String sec = c.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA2_PSK) ? "WPA2 PSK"
                : c.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK) ? "WPA PSK"
                : pass.length() > 0 ? "WPA2 PSK" : "None";
        return new String[]{unquote(c.SSID), pass, sec};
    }

    private static String unquote(String s) {
        if (s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s == null ? "" : s;
    }

    /** Removes the saved networks named ssid (quoted or not); false when the system refuses. */
    public static boolean removeNetwork(Context context, String ssid) {
        WifiManager wm = wifi(context);
        String quoted = "\"" + unquote(ssid) + "\"";
        boolean ok = true;
        List<WifiConfiguration> configured = wm.getConfiguredNetworks();
        if (configured != null) {
            for (WifiConfiguration c : configured) {
                if (quoted.equals(c.SSID)) {
                    ok &= wm.removeNetwork(c.networkId);
                }
            }
        }
        wm.saveConfiguration();
        return ok;
    }

    /**
     * Joins the receiver's hotspot described by hotspotInfo {"ssid","pass"} (Android 9 and below).
     * onSuccess means the join was handed to the system; the caller waits for the connection.
     */
    public static void connect(Context context, String hotspotInfo, String ip, WifiConnectorListener listener) {
        String ssid;
        String pass;
        try {
            JSONObject jo = new JSONObject(hotspotInfo);
            ssid = unquote(jo.getString("ssid"));
            pass = jo.optString("pass", "");
        } catch (JSONException e) {
            listener.onFailure(e.getMessage());
            return;
        }
        String quoted = "\"" + ssid + "\"";
        WifiManager wm = wifi(context);
        if (wm.isWifiEnabled()) {
            WifiInfo info = wm.getConnectionInfo();
            if (info != null && quoted.equals(info.getSSID())) {
                listener.onAlreadyConnected();
                return;
            }
        } else if (!wm.setWifiEnabled(true)) {
            listener.onFailure("wifi disabled");
            return;
        }
        if (!isLocationOn(context)) {
            listener.onLocationDisabled();
            return;
        }
        if (!removeNetwork(context, ssid)) {
            listener.onPasswordRemoveFailed(ssid);
            return;
        }
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = quoted;
        if (pass.length() > 0) {
            config.preSharedKey = "\"" + pass + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        int netId = wm.addNetwork(config);
        if (netId == -1) {
            listener.onFailure("add network failed: " + ssid);
            return;
        }
        wm.disconnect();
        if (!wm.enableNetwork(netId, true)) {
            listener.onFailure("enable network failed: " + ssid);
            return;
        }
        wm.reconnect();
        listener.onMessage("joining " + ssid + " for " + ip);
        listener.onSuccess();
    }
}

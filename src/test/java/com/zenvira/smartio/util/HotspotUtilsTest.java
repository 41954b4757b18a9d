package com.zenvira.smartio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HotspotUtilsTest {

    private Context context;
    private WifiManager wifi;
    private final List<String> events = new ArrayList<>();

    private final HotspotUtils.WifiConnectorListener listener = new HotspotUtils.WifiConnectorListener() {
        @Override public void onSuccess() { events.add("success"); }
        @Override public void onAlreadyConnected() { events.add("already"); }
        @Override public void onFailure(Object reason) { events.add("failure"); }
        @Override public void onPasswordRemoveFailed(String ssid) { events.add("removeFailed " + ssid); }
        @Override public void onLocationDisabled() { events.add("location"); }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /** The sender joins the receiver's hotspot: the old saved entry goes, the new one is added with its password and enabled. */
    @Test
    public void connectReplacesTheSavedNetworkAndJoinsIt() throws Exception {
        WifiConfiguration old = new WifiConfiguration();
        old.SSID = "\"AndroidShare_1234\"";
        old.preSharedKey = "\"oldpass\"";
        wifi.addNetwork(old);

        String info = new JSONObject().put("ssid", "AndroidShare_1234").put("pass", "s3cret99").toString();
        HotspotUtils.connect(context, info, "192.168.43.1", listener);

        assertEquals("[success]", events.toString());
        List<WifiConfiguration> saved = wifi.getConfiguredNetworks();
        assertEquals(1, saved.size());
        WifiConfiguration joined = saved.get(0);
        assertEquals("\"AndroidShare_1234\"", joined.SSID);
        assertEquals("\"s3cret99\"", joined.preSharedKey);
        assertEquals(joined.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
    }

    @Test
    public void connectOnTheHotspotAlreadyAddsNothing() throws Exception {
        WifiInfo current = ShadowWifiInfo.newInstance();
        shadowOf(current).setSSID("AndroidShare_1234");
        shadowOf(wifi).setConnectionInfo(current);

        HotspotUtils.connect(context, new JSONObject().put("ssid", "AndroidShare_1234").toString(), "192.168.43.1", listener);

        assertEquals("[already]", events.toString());
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
    }

    private void setApConfig(WifiConfiguration ap) throws Exception {
        // hidden system API, answered by Robolectric's WifiManager
        WifiManager.class.getMethod("setWifiApConfiguration", WifiConfiguration.class).invoke(wifi, ap);
    }

    /** Without location the hotspot cannot start: the screen is told to open the settings, nothing is started. */
    @Test
    public void enableHotspotWithLocationOffAsksForTheSettings() {
        shadowOf((android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        HotspotUtils.enableHotspot(context, new HotspotUtils.WifiConnectorListener() {
            @Override public void onSettingsRequired() { events.add("settings"); }
            @Override public void onSuccess() { events.add("success"); }
            @Override public void onError(Object status) { events.add("error " + status); }
        });
        assertEquals("[settings]", events.toString());
        assertFalse(HotspotUtils.isHotspotOn(context));
    }

    /** What the receiver puts in its code: "pass" only when the hotspot has one (the sender branches on it). */
    @Test
    public void hotspotInfoCarriesThePasswordOnlyWhenThereIsOne() throws Exception {
        WifiConfiguration ap = new WifiConfiguration();
        ap.SSID = "\"AndroidShare_1234\"";
        ap.preSharedKey = "s3cret99";
        ap.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA2_PSK);
        setApConfig(ap);

        JSONObject info = HotspotUtils.getHotspotInfo(context);
        assertEquals("AndroidShare_1234", info.getString("ssid"));
        assertEquals("s3cret99", info.getString("pass"));
        JSONObject shown = new JSONObject(HotspotUtils.getHotspotConfigJson(context));
        assertEquals("WPA2 PSK", shown.getString("security"));

        ap.preSharedKey = null;
        ap.allowedKeyManagement.clear();
        setApConfig(ap);
        assertFalse(HotspotUtils.getHotspotInfo(context).has("pass"));
        assertEquals("None", new JSONObject(HotspotUtils.getHotspotConfigJson(context)).getString("security"));
    }
}

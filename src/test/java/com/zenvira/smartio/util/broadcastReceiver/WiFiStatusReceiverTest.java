package com.zenvira.smartio.util.broadcastReceiver;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import listener.BannerListener;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WiFiStatusReceiverTest {

    @Test
    public void wifiStateBroadcastsReachTheListener() {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> heard = new ArrayList<>();
        WiFiStatusReceiver receiver = new WiFiStatusReceiver();
        receiver.register(app, new BannerListener() {
            @Override
            public void onWifiConnected() {
                heard.add("connected");
            }

            @Override
            public void onWifiDisconnected() {
                heard.add("disconnected");
            }
        });

        app.sendBroadcast(stateChange(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(stateChange(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED));
        ShadowLooper.idleMainLooper();
        receiver.unregister(app);
        app.sendBroadcast(stateChange(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED));
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("connected", "disconnected"), heard);
    }

    private static Intent stateChange(NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state);
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
    }
}

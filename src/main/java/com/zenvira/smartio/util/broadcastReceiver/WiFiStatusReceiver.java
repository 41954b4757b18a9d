/*
 * Listens for Wi-Fi network state broadcasts and reports each one to a BannerListener as either
 * connected or disconnected. register must run before any callback can arrive. The registered flag
 * makes repeated register or unregister calls harmless, so the receiver is added to and removed
 * from the context at most once per cycle.
 */
package com.zenvira.smartio.util.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import listener.BannerListener;

public class WiFiStatusReceiver extends BroadcastReceiver {
    public boolean registered;
    public BannerListener listener;

    public void register(Context context, BannerListener listener){
        if(registered)return;  //if already registered, we don't have to register

        registered = true;
        this.listener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        context.registerReceiver(this, filter);
    }

    public void unregister(Context context){
        if(registered) {
            registered = false;
            context.unregisterReceiver(this);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        // A broadcast without a NetworkInfo extra is treated like a lost connection and triggers
        // onWifiDisconnected.
        if (netInfo != null && netInfo.isConnected()) {
            if(listener != null) listener.onWifiConnected();
        } else {
            if(listener != null) listener.onWifiDisconnected();
        }
    }

}

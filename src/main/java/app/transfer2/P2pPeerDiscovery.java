/*
 * Handles Wi-Fi Direct callbacks for finding one named peer and, once a group forms, starting the
 * client side of a transfer. onPeersAvailable reports the first discovered device whose name
 * equals targetDeviceName to listenerView. onConnectionInfoAvailable, on the non-host side, hands
 * clientListener to SenderSession and connects to the group owner's address. Both stop methods
 * clear their flags and tear the group down through removeGroup, which needs manager and channel
 * assigned beforehand.
 */
package app.transfer2;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.text.TextUtils;
import android.util.Log;

import com.zenvira.smartio.App;

import java.util.ArrayList;
import java.util.List;

public class P2pPeerDiscovery implements WifiP2pManager.PeerListListener, WifiP2pManager.ConnectionInfoListener {

    public static String TAG = "P2PServiceDiscovery";
    public WifiP2pManager manager;
    public WifiP2pManager.Channel channel;

    public boolean groupActive;
    public boolean connected;
    public String targetDeviceName = "";
    public boolean enabled;
    public DiscoveryListener listenerView;
    public StatusListener clientListener;

    public synchronized void stopClient(Context context){
        if (connected) {
            connected = false;
            clientListener = null;
            Log.v(TAG, "stopClient");
        }
        removeGroup();
    }

    public synchronized void stopTarget(Context context){
        if (enabled) {
            enabled = false;
            Log.v(TAG, "stopTarget");
        }
        // Passing null removes every pending callback and message on the shared UI handler,
        // including ones this class did not post.
        App.getInstance().uiHandler.removeCallbacksAndMessages(null);
        removeGroup();
    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
        Log.v(TAG, "onConnectionInfoAvailable");
        // Nothing happens until a group exists. In host mode control goes to onGroupFormed, which
        // has an empty body.
        if (info.groupFormed) {
            if (App.getInstance().isHostMode) {
                onGroupFormed();
            } else {
                if (clientListener != null) {
                    clientListener.onIdle();
                    // startClient and the listener assignment come before connect, so the listener
                    // is already set when connect is called. Nothing happens if clientListener is
                    // null.
                    SenderSession.getInstance().startClient();
                    SenderSession.getInstance().listener = clientListener;
                    SenderSession.getInstance().connect(info.groupOwnerAddress.getHostAddress());
                }
            }
        }
    }

    public final void onGroupFormed() {

    }

    @Override
    public void onPeersAvailable(WifiP2pDeviceList peers) {
        Log.v(TAG, "onPeersAvailable");
        List<WifiP2pDevice> peersList = new ArrayList<>();
        peersList.addAll(peers.getDeviceList());
        for (WifiP2pDevice device : peersList) {
            // An empty target name matches nothing, so no peer is reported. break stops at the
            // first match even if several devices share the name.
            if (listenerView != null && !TextUtils.isEmpty(targetDeviceName) && targetDeviceName.equals(device.deviceName)) {
                listenerView.onPeerFound(device.deviceAddress, device.deviceName);
                break;
            }
        }
    }

    public void removeGroup() {
        if (groupActive) {
            // The flag is cleared before the asynchronous request, so a repeat call issues no
            // second removal, and a failure is only logged.
            groupActive = false;
            manager.removeGroup(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    Log.v(TAG, "removeGroup onSuccess");
                }

                @Override
                public void onFailure(int i) {
                    Log.v(TAG, "removeGroup onFailure");
                }
            });
        }
    }
}

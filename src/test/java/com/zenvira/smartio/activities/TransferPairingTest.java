package com.zenvira.smartio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.my.hi.data.transfer.client.R;
import com.zenvira.smartio.App;
import com.zenvira.smartio.models.TransferProtocol;

import app.sync.NetworkChangeReceiver;
import app.ui.MessageDialog;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

import server.ServerStandIn;

/**
 * Pairing without the engine's sockets: Receive over the local Wi-Fi, the receiver's code from the server, the
 * sender's code entry turned back into the receiver's QR content, and the receiver's answer to a sender.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferPairingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() throws Exception {
        ServerStandIn.forTests();
    }

    @Before
    public void localWifi() {
        App.getInstance().isConnected = false;
        App.getInstance().isLoadingContactsFlag = true;
        App.getInstance().transferProtocol = TransferProtocol.LOCAL_WIFI;
    }

    private void onWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private static MessageDialog shownDialog() {
        return (MessageDialog) ShadowDialog.getLatestDialog();
    }

    /** The receive screen, once the transfer-time estimate it asks for has come, so that no answer outlives the test. */
    private static TargetActivity receiveScreen() throws InterruptedException {
        TargetActivity receiver = Robolectric.buildActivity(TargetActivity.class).setup().get();
        StartTest.runUntil(() -> App.getInstance().lastDetailJson != null);
        return receiver;
    }

    @Test
    public void receiveOverLocalWifiOpensThePairingScreenBehindTheLicenceGate() {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TypeSelectionActivity typeSelection = Robolectric.buildActivity(TypeSelectionActivity.class).setup().get();

        typeSelection.findViewById(R.id.bnServer).performClick();
        Intent choose = shadowOf(typeSelection).getNextStartedActivity();
        assertEquals(ChooseNetworkActivity.class.getName(), choose.getComponent().getClassName());

        ChooseNetworkActivity network = Robolectric.buildActivity(ChooseNetworkActivity.class, choose).setup().get();
        network.findViewById(R.id.btnExistingNetwork).performClick();

        assertTrue(network.isFinishing());
        assertEquals(TransferProtocol.LOCAL_WIFI, App.getInstance().transferProtocol);
        // nothing bought: the licence screen comes first (its "try first" leads on to the pairing screen)
        Intent next = shadowOf(typeSelection).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void senderTypesTheReceiversCodeAndGetsItsQrContent() throws Exception {
        onWifi("HomeNet");
        TargetActivity receiver = receiveScreen();
        receiver.updateQr("192.168.1.20", TransferProtocol.LOCAL_WIFI, "PhoneA", true);
        TextView codeView = receiver.findViewById(R.id.verificationCode);
        StartTest.runUntil(() -> codeView.getText().toString().matches("\\d{6}"));
        String code = codeView.getText().toString();
        assertTrue(code, code.matches("\\d{6}"));

        // the sender is on another Wi-Fi: it reads the receiver's address and name, and asks to join its network
        onWifi("OtherNet");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SourceActivity sender = Robolectric.buildActivity(SourceActivity.class).setup().get();
        int[] fields = {R.id.txtCode1, R.id.txtCode2, R.id.txtCode3, R.id.txtCode4, R.id.txtCode5, R.id.txtCode6};
        for (int i = 0; i < 6; i++) {
            ((TextView) sender.findViewById(fields[i])).setText(code.substring(i, i + 1));
        }
        sender.findViewById(R.id.btnContinue).performClick();
        StartTest.runUntil(() -> "192.168.1.20".equals(sender.receiverIp));

        assertEquals("192.168.1.20", sender.receiverIp);
        assertEquals("PhoneA", sender.receiverName);
        assertEquals(app.getString(R.string.ensure_connected_network_description), shownDialog().descriptionView.getText().toString());
    }

    /** Asked to wait for the receiver's network again, the sender's receiver tells the new listener once it is on it. */
    @Test
    public void waitingAgainForTheReceiversNetworkTellsTheNewListener() {
        NetworkChangeReceiver networkReceiver = new NetworkChangeReceiver();
        List<String> heard = new ArrayList<>();
        networkReceiver.register(app, "\"AndroidShare_1234\"", null, listener(heard, "first"));
        networkReceiver.register(app, "\"AndroidShare_1234\"", null, listener(heard, "second"));
        onWifi("AndroidShare_1234");
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        networkReceiver.unregister(app);
        assertEquals(List.of("second \"AndroidShare_1234\""), heard);
    }

    private static NetworkChangeReceiver.Listener listener(List<String> heard, String name) {
        return new NetworkChangeReceiver.Listener() {
            @Override public void onSupplicantError() { heard.add(name + " error"); }
            @Override public void onDisconnected() { heard.add(name + " disconnected"); }
            @Override public void onConnected(String ssid) { heard.add(name + " " + ssid); }
        };
    }

    @Test
    public void aWrongCodeAsksToReenterIt() throws Exception {
        SourceActivity sender = Robolectric.buildActivity(SourceActivity.class).setup().get();
        int[] fields = {R.id.txtCode1, R.id.txtCode2, R.id.txtCode3, R.id.txtCode4, R.id.txtCode5, R.id.txtCode6};
        for (int field : fields) {
            ((TextView) sender.findViewById(field)).setText("0");
        }
        sender.findViewById(R.id.btnContinue).performClick();
        String reenter = app.getString(R.string.please_try_again_and_carefully_reenter_the_code);
        StartTest.runUntil(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog
                && reenter.equals(shownDialog().descriptionView.getText().toString()));
        assertEquals(reenter, shownDialog().descriptionView.getText().toString());
    }

    @Test
    public void acceptingTheSenderOpensTheReceiverDashboard() throws Exception {
        TargetActivity receiver = receiveScreen();
        receiver.onItemAdded("PhoneB", "192.168.1.30", 1);
        MessageDialog request = shownDialog();
        assertEquals(app.getString(R.string.connection_request), request.titleView.getText().toString());

        request.positiveButton.performClick();

        Intent next = shadowOf(receiver).getNextStartedActivity();
        assertEquals(TRDashboardActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aSenderOfANewerVersionIsAskedToUpdateInsteadOfAccepted() throws Exception {
        TargetActivity receiver = receiveScreen();
        receiver.onItemAdded("PhoneB", "192.168.1.30", 2);
        assertEquals(app.getString(R.string.update_required), shownDialog().titleView.getText().toString());
    }
}

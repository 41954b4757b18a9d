package listener;

/**
 * Hears Wi-Fi connection changes forwarded by WiFiStatusReceiver.
 */
public interface BannerListener {
    void onWifiConnected();

    void onWifiDisconnected();
}

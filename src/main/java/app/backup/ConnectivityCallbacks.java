package app.backup;

/**
 * A backup or restore screen's reaction to the network going away and coming back; called on the
 * main thread.
 */
public interface ConnectivityCallbacks {
    void onConnectivityLost();

    void onConnectivityRestored();
}

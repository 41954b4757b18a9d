/*
 * Told on connection, or given the WifiConnectError kind on failure.
 */
package wifiscan;

public interface WifiConnectionListener {
    void onConnected();

    void onFailure(WifiConnectError errorCode);
}

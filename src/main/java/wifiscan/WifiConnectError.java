/*
 * Failure kinds passed to the onFailure methods of both Wi-Fi callbacks.
 */
package wifiscan;

public enum WifiConnectError {
    COULD_NOT_ENABLE_WIFI,
    COULD_NOT_SCAN,
    DID_NOT_FIND_NETWORK_BY_SCANNING,
    AUTHENTICATION_ERROR_OCCURRED,
    TIMEOUT_OCCURRED,
    COULD_NOT_CONNECT
}

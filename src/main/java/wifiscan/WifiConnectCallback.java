/*
 * Reports how a connect attempt ended: a WifiConnectError on failure, or onFinished.
 */
package wifiscan;

public interface WifiConnectCallback {
    void onFailure(WifiConnectError errorCode);

    void onFinished();
}

package wifiscan;

public interface WifiConnectCallback {
    void onFailure2(WifiConnectError errorCode);

    void onFinished();
}

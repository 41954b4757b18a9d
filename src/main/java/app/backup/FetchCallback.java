package app.backup;

/**
 * The answer to a RestoreFetcher request, on the main thread: the server's body, or "" when the
 * request failed.
 */
public interface FetchCallback {
    void onSuccess(String result);
}

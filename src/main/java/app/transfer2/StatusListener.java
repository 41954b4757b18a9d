/*
 * Declares the callbacks through which a sender reports lifecycle events, progress, counts, logs
 * and per-category results, most carrying a single value, list or pair. Implementers must supply
 * every method without a body, so adding an abstract method here breaks every existing
 * implementation, while adding a default one does not.
 */
package app.transfer2;

import java.util.ArrayList;

/** What the sender reports to its screen; the events a screen may leave alone have empty defaults. */
public interface StatusListener {
    /**
     * onPause2, onResume2, onCancel2 and onStart2 have no default, unlike onStop2 below.
     */
    public void onPause2();
    public void onResume2();
    public void onCancel2();
    public void onStart2();
    default void onStop2() {
    }
    default void onReset() {
    }
    default void onBegin() {
    }
    /**
     * Takes the same four values as DiscoveryListener.onWebResponse, with success boxed as Boolean
     * so a null can be passed.
     */
    void reportFailure(int code, String message, Boolean success, Error error);
    void reportProgress(int progress);
    void reportCode(int code);
    void reportStep(int step);
    void reportState(boolean active);
    void reportPercent(int percent);
    void reportLabel(String text);
    void reportItems(ArrayList<String> items);
    void reportSummary(ArrayList<String> summary);
    void reportDetail(String detail);
    void reportHost(String host);
    void reportTag(String tag);
    default void onRefresh() {
    }
    void reportFlags(String id, boolean enabled, boolean locked);
    void reportSizedName(String name, long count);
    default void reportQueue(int count) {
    }
    default void onTimeout() {
    }
    default void onClear() {
    }
    public void onConnect();
    public void onDisconnect();
    default void onError(String message) {
    }
    public void reportNamed(String name, int value);
    default void onIdle() {
    }
    /**
     * Five abstract logging levels here, with logNotice declared separately at the end of the
     * interface.
     */
    public void logTrace(String message);
    public void logDebug(String message);
    public void logInfo(String message);
    public void logWarning(String message);
    public void logError(String message);
    public void reportValue(double value);
    public void onDone();
    default void reportSent(boolean sent, String name) {
    }
    public void onStarted();
    public void onEnd();
    default void onFinish() {
    }
    public void reportLevel(int level);
    public void reportPairStrings(String key, String value);
    /**
     * The bytes sent so far arrive as an int while the total is a long.
     */
    default void reportSized(int bytesSoFar, long totalBytes) {
    }
    public void reportRate(double rate);
    public void reportNames(ArrayList<String> names);
    public void reportScore(String name, double score);
    public void reportPair(boolean on, boolean off);
    public void reportBatch(ArrayList<String> savedFiles);
    public void reportFlagged(boolean b, int index);
    public void reportIndex(int index);
    public void reportAll(ArrayList<String> availableModes);
    void reportMessage(String message);

    void reportCount(int count);

    void reportDuration(long timeNanoseconds);

    void reportAddress(String address);

    void reportRange(String text, long index, long total);

    void reportTitle(String action);

    void reportList(ArrayList<String> toStrings);

    default void reportError(String toSend) {
    }

    default void reportTimed(String title, long timeNanoseconds) {
    }

    // What SenderSession reports besides the above: items and bytes sent, each category's end, and
    // the receiver's requests.
    default void reportContactsSent(ArrayList<String> ids) {
    }

    default void onContactsDone() {
    }

    default void reportEventSent(String id) {
    }

    default void onCalendarDone() {
    }

    default void reportCallLogSent(String id) {
    }

    default void reportBookmarkSent(String id) {
    }

    default void reportBookmarksSent(ArrayList<String> ids) {
    }

    default void reportAppSent(String name) {
    }

    default void reportAudioSent(String path, long bytes, long total) {
    }

    default void reportAudioTotal(int count, long bytes) {
    }

    default void onAudioDone() {
    }

    default void reportFileSent(String capability, String path) {
    }

    default void reportBytes(String capability, long bytes) {
    }

    default void reportTotalBytes(String capability, long bytes) {
    }

    /**
     * Unlike its neighbours this one has no body, so every implementer must provide it.
     */
    void reportTotal(int count);

    default void reportRemaining(long seconds) {
    }

    default void onCapabilityDone(String capability) {
    }

    default void onCapabilityCancelled(String capability) {
    }

    default void onPauseRequested() {
    }

    default void reportWaitForLoading(boolean status, String message) {
    }

    default void reportPurchaseStatus(boolean waitForReceiver, int status) {
    }

    /**
     * success is a primitive here, so a Boolean passed on from reportFailure or onWebResponse is
     * unboxed and a null would throw.
     */
    void onResponse(int requestType, String result, boolean succeeded, Error error);

    void logNotice(String message);
}

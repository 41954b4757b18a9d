package app.transfer2;

import java.util.ArrayList;

public interface StatusListener {
    public void onPause2();
    public void onResume2();
    public void onCancel2();
    public void onStart2();
    public void onStop2();
    public void onReset();
    public void onBegin();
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
    void onRefresh();
    void reportFlags(String id, boolean enabled, boolean locked);
    void reportSizedName(String name, long count);
    void reportQueue(int count);
    public void onTimeout();
    public void onClear();
    public void onConnect();
    public void onDisconnect();
    public void onError(String message);
    public void reportNamed(String name, int value);
    public void onIdle();
    public void logTrace(String message);
    public void logDebug(String message);
    public void logInfo(String message);
    public void logWarning(String message);
    public void logError(String message);
    public void reportValue(double value);
    public void onDone();
    public void reportSent(boolean sent, String name);
    public void onStarted();
    public void onEnd();
    public void onFinish();
    public void reportLevel(int level);
    public void reportPairStrings(String key, String value);
    public void reportSized(int bytesSoFar, long totalBytes);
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

    public void reportError(String toSend);

    public void reportTimed(String title, long timeNanoseconds);

    // What SenderSession reports besides the above: items and bytes sent, each category's end, and
    // the receiver's requests.
    void reportContactsSent(ArrayList<String> ids);

    void onContactsDone();

    void reportEventSent(String id);

    void onCalendarDone();

    void reportCallLogSent(String id);

    void reportBookmarkSent(String id);

    void reportBookmarksSent(ArrayList<String> ids);

    void reportAppSent(String name);

    void reportAudioSent(String path, long bytes, long total);

    void reportAudioTotal(int count, long bytes);

    void onAudioDone();

    void reportFileSent(String capability, String path);

    void reportBytes(String capability, long bytes);

    void reportTotalBytes(String capability, long bytes);

    void reportTotal(int count);

    void reportRemaining(long seconds);

    void onCapabilityDone(String capability);

    void onCapabilityCancelled(String capability);

    void onPauseRequested();

    void reportWaitForLoading(boolean status, String message);

    void reportPurchaseStatus(boolean waitForReceiver, int status);

    void onResponse(int requestType, String result, boolean succeeded, Error error);

    void logNotice(String message);
}

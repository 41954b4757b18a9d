/*
 * Declares every callback the transfer code can raise toward its observer. These cover connection
 * state, pause and resume, progress in bytes and percent, per-file start, size and rate, and
 * errors and warnings. They also cover each category's item count and end, and details received
 * from the remote device. With no default methods, an implementer must supply a body for every
 * one, even if most are empty. Values arrive on whatever thread raises them; for example,
 * Downloader calls onBytesTransferred from its download callbacks.
 */
package app.transfer2;

import com.zenvira.smartio.greenrobot.GRApplication;

import java.util.ArrayList;

public interface TransferListener{
    void onConnectionChanged(boolean connected, int port);

    void onCompleted();

    void onPaused();

    void onResumed(String capability);

    void onCancelled();

    void onFinished();

    void onDisconnected(String host);

    void onProgressPercent(int p);

    /**
     * key is the category the bytes count toward. Downloader passes the bytes read in one progress
     * callback rather than a running total, so an implementer that wants a total must add the
     * values up.
     */
    void onBytesTransferred(String key, long value);

    void onError(String message);

    void onMessage(String message);

    void onWarning(String s);

    void onFileSizeKnown(String name, long size);

    void onFileStarted(String filePath, boolean preScan, String message, boolean singleFile);

    void onTransferReady(String key, boolean isOpenSuccess, String message, boolean isDownloadFailure, boolean forcePasswordEntry);

    void onFailure(int code, String message, Boolean isOpenSuccess, Error e);

    void onCategoriesSelected(String title, boolean isOpenSuccess, ArrayList<String> message, boolean isSms, boolean isDownloadFailure);

    void onRetry();

    void onReset();

    void onAborted();

    void onLevelChanged(int level);

    void onIndexChanged(int index);

    void onTitleChanged(String title);

    void onStepChanged(int step);

    void onCountChanged(int count);

    void onSizeUpdate(String path, long size);

    void onRateUpdate(String fileName,double speed);

    void onCodeReceived(int code);

    void onNameReceived(String message);

    void onSizeReceived(long size);

    void onPathReceived(String url);

    void onListReceived(String[] list);

    void onFileNameSet(String fileName);

    void onCountUpdated(int count);

    void onStarted();

    /**
     * GRApplication is the app item type from the app's greenrobot package.
     */
    void onAppReady(GRApplication item);

    void onClosed();

    void onStatusText(String value);

    void onPortChanged(int port);

    void onUrlChanged(String url);

    void onItemAdded(String destinationPath,String name,int id);

    void onSkipped();

    // What TransferManager reports besides the above: counts and ends of each category, and the
    // sender's requests and details.
    void onContactsCount(int count);

    void onContactsEnd();

    void onSmsCount(int count);

    void onSmsEnd();

    void onMmsCount(int count);

    void onMmsEnd();

    void onCallLogCount(int count);

    void onCallLogsEnd();

    void onCalendarsCount(int count);

    void onCalendarsEnd();

    void onBookmarkCount(int count);

    void onBookmarksEnd();

    void onSettingsCount(int count);

    void onSettingsEnd();

    /**
     * pause and last are passed as given, so the receiver must interpret them.
     */
    void onItemsResult(String capability, boolean success, ArrayList<String> items, boolean pause, boolean last);

    void onProgress(String capability, long bytes);

    void onFileSize(long size);

    void onValues(String[] capabilities);

    void onContinue(String capability);

    void onPauseReceived();

    void onRemoteIdReceived(String os);

    void onRemoteDeviceReceived(String name);

    void onPurchaseStatus(boolean waitForReceiver, int status);

    void onFreeTestNotify(String name, double value);

    void onWaitingSmsPermission();

    void onDebugMessage(String capability);
}

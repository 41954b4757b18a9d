package app.transfer2;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;
import androidx.core.content.ContextCompat;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.zenvira.smartio.activities.InsureActivity;
import com.zenvira.smartio.activities.SRDashboardActivity;
import com.zenvira.smartio.activities.SourceActivity;
import com.zenvira.smartio.greenrobot.GRApplication;
import com.zenvira.smartio.models.BookmarkModel;
import com.zenvira.smartio.models.CallLogModel;
import com.zenvira.smartio.models.Contact;
import com.zenvira.smartio.models.EventModel;
import com.zenvira.smartio.models.MMS;
import com.zenvira.smartio.models.SMS;
import com.zenvira.smartio.models.TimeInfo;
import com.zenvira.smartio.models.TransferProtocol;
import com.zenvira.smartio.util.Base64Utils;
import com.zenvira.smartio.util.JsonHelper;
import com.zenvira.smartio.util.MediaFileIndex;
import com.zenvira.smartio.util.SourceSessionManager;

import app.adapters.TransferListAdapter;
import app.transfer.SmartioConfig;

import app.sync.AppModeHelper;
import app.sync.BookmarkHelper;
import app.sync.CalendarHelper;
import app.sync.CallLogHelper;
import app.sync.DeviceInfo;
import app.sync.FileScanner;
import app.sync.InstalledAppsHelper;
import app.sync.LineBackupScanner;
import app.sync.Logger;
import app.sync.MemoScanner;
import app.sync.MmsHelper;
import app.sync.NoOpLogger;
import app.sync.PrefsStore;
import app.sync.UserDeviceStore;
import app.sync.SettingsHistory;
import app.sync.SmsReader;
import app.sync.Stopwatch;
import app.sync.WhatsAppBackupScanner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sending side of a transfer. It works either over a direct SocketConnection (queued false) or
 * through a PacketQueue session (queued true). It receives socket, queue and message callbacks,
 * and reports progress through listener.
 */
public class SenderSession implements ConnectionListener, PacketQueue.ScanBridgeListener, MessageSink {
    /**
     * Set by getInstance(). reset() and stop() go through this field, not this.
     */
    public static SenderSession instance;
    /**
     * Chooses between PacketQueue and socket for every send. It changes only in reset().
     */
    public boolean queued;
    public PacketQueue packetQueue;
    public String sessionId;
    public boolean approvalPending;
    public boolean retryPending;
    public double estimatedTime;
    public boolean idle;
    public boolean remoteAccepted;
    public boolean disconnected;
    public TimerTask heartbeatTask;
    public Timer heartbeatTimer;
    public Call uploadRequest;
    public static final OkHttpClient uploadClient = new OkHttpClient();
    public int protocolVersion;
    public boolean syncSend;
    public String currentCapability;
    public CalendarHelper calendarHelper;
    public StatusListener listener;
    public PowerManager.WakeLock wakeLock;
    public SocketConnection connection;
    public CategoryList remoteCapabilities;
    public String remoteName;
    public boolean trialMode;
    /**
     * Reset to 0 on PCK_ACCEPT, saved by pause() under "totalBytesToSent", and restored by
     * resume().
     */
    public long totalBytesSent = 0L;
    /**
     * Copy-on-write lets getSentIdsLog iterate while sendContacts appends on another thread.
     */
    public CopyOnWriteArrayList<String> sentIds = new CopyOnWriteArrayList<>();
    public Stopwatch stopwatch = Stopwatch.create();
    public boolean resuming = false;
    public boolean pausedByUser = false;
    /**
     * Times per capability. Key 1 holds the scan time, key 3 the start time and then the send
     * time, and key 5 the accumulated pause time added by resume().
     */
    public HashMap<String, TimeInfo> timeInfos = new HashMap<>();
    public HashMap<String, Boolean> permissions = new HashMap<>();
    public String permissionsJson = "";
    public boolean contactsLoading = false;
    public boolean sessionActive = false;
    public Stopwatch videoStopwatch = Stopwatch.create();
    public String remoteStatus = "";
    public String remoteDeviceId = "";
    public String remoteToken = "";
    public String remoteOs = "";
    public String remoteAddress = "";
    public boolean remoteConnected = false;
    public boolean supportsSkip = true;
    public boolean supportsPause = true;
    public boolean backgroundRequestEnabled = false;
    public SharedPreferences prefs = App.getInstance().prefs;
    public ArrayList<String> pendingCapabilities = new ArrayList<>();
    /**
     * Capabilities the remote has confirmed as saved. waitForTargetSave checks this list.
     */
    public List<String> completedCapabilities = new ArrayList<>();
    public final Handler handler = App.getInstance().uiHandler;
    public P2pPeerDiscovery wifiDirectHelper = new P2pPeerDiscovery();
    public CategoryList localCapabilities;
    /**
     * Pending cancel requests by capability name, without duplicates. shouldCancel consumes them.
     */
    public ArrayList<String> cancelRequests;

    public SenderSession() {
        ArrayList list = CategoryList.getAvailableCategories();
        localCapabilities = new CategoryList((String[]) list.toArray(new String[list.size()]));
        cancelRequests = new ArrayList<>();
    }

    /**
     * These deliver helpers run from handler.post so that listener callbacks happen on the
     * handler's thread. Each copies listener into a local and null-checks that copy once.
     */
    private void deliverEstimationStatus(boolean status) {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.reportPair(status, false);
        }
    }

    private void deliverDisconnected(String host) {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.logError(host + " AMClient line = 3841");
            // The current capability is finished here only when a listener is set.
            finishCurrentCapability();
        }
    }

    private void deliverConnectionAccepted(String host) {
        App.getInstance().logger.write("delegate = " + (listener == null ? "null" : "not null"));
        if (listener != null) {
            Log.v("IAMClientPauseView", "connectionRequestAccepted");
            listener.reportMessage(host);
        }
    }

    /**
     * wait_for_receiver is always false. purchase_status is 1 when the stored "is-app-purchased"
     * flag is true, and -1 otherwise, including when the key is absent.
     */
    private void sendInAppStatus() {
        PrefsStore store = PrefsStore.getInstance();
        Boolean no = Boolean.FALSE;
        boolean isAppPurchased = store.getOrDefault("is-app-purchased", no).booleanValue();
        JSONObject sendingData = new JSONObject();
        // The type byte -19 here is the one handlePacket routes to handleInAppStatus.
        JsonHelper.putObject(sendingData, "wait_for_receiver", no);
        if (isAppPurchased) {
            JsonHelper.putObject(sendingData, "purchase_status", 1);
        } else {
            JsonHelper.putObject(sendingData, "purchase_status", -1);
        }
        String jsonEncoded = sendingData.toString();
        App.getInstance().logger.write("sent, PCK_IN_APP_STATUS => " + jsonEncoded);
        sendPacket(new Message2(Byte.valueOf((byte) -19), jsonEncoded.getBytes(), true));
    }

    private void deliverPurchaseStatus(int purchaseStatus, boolean waitForReceiver) {
        notifyPurchaseStatus(waitForReceiver, purchaseStatus);
    }

    private void restartQueueSession() {
        PacketQueue queue = packetQueue;
        if (queue != null) {
            queue.startSession(sessionId);
        }
    }

    private void deliverPauseRequest() {
        notifyPauseRequested();
    }

    private void deliverCapabilities(byte[] data) {
        handleCapabilities(data);
    }

    private void deliverTrialMode() {
        enableTrialMode();
    }

    private void deliverWaitForLoading(boolean loading, String message) {
        onWaitForLoading(loading, message);
    }

    private void deliverRejected(String host) {
        notifyConnectionResult(host, false, true);
    }

    private void deliverRemoteDisconnect() {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.logError("");
        }
    }

    private void deliverRemoteName(byte[] data) {
        handleRemoteName(data);
    }

    private void deliverEstimatedTime() {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.onTimeout();
        }
    }

    private void deliverCapabilityCancelled(byte[] data) {
        handleCapabilityCancelled(data);
    }

    /**
     * Creates the single session lazily, together with its wake lock. The wake lock is created
     * only here, so reset() and stop() need this to have run first, since they use
     * instance.wakeLock directly.
     */
    public static SenderSession getInstance() {
        if (instance == null) {
            instance = new SenderSession();
            PowerManager powerManager = (PowerManager) App.getContext().getSystemService("power");
            instance.wakeLock = powerManager.newWakeLock(6, "com.example.datatransferapp.filesharing:WAKE_LOCK_TAG");
        }
        return instance;
    }

    private void deliverTargetSaveDone(String name, int status) {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.reportNamed(name, status);
        }
    }

    /**
     * Forwards one capability's result to the request queue. All five arguments are passed as
     * text.
     */
    public static void reportCapability(String transferId, String sentItems, String totalItems, String startTime,
            String endTime) {
        RequestQueue.getInstance().addCapabilityReport(transferId, sentItems, totalItems, "6", startTime, endTime, 0);
    }

    public long getTotalBytesSent() {
        return totalBytesSent;
    }

    /**
     * capability must not be null. An unknown name sends nothing, but still becomes
     * currentCapability. Pictures go through uploadPhotos in queued mode and through sendPhotos
     * otherwise.
     */
    public final void sendCapability(String capability, ArrayList<String> selectedIds) {
        currentCapability = capability;
        if (capability.equals(CategoryList.contactsType)) {
            sendContacts(selectedIds);
        } else if (capability.equals(CategoryList.smsType)) {
            sendSms(selectedIds);
        } else if (capability.equals(CategoryList.mmsType)) {
            sendMms(selectedIds);
        } else if (capability.equals(CategoryList.picturesType)) {
            if (queued) {
                uploadPhotos(selectedIds);
            } else {
                sendPhotos(selectedIds);
            }
        } else if (capability.equals(CategoryList.audioType)) {
            sendAudio(selectedIds);
        } else if (capability.equals(CategoryList.videosType)) {
            sendVideos(selectedIds);
        } else if (capability.equals(CategoryList.callLogType)) {
            sendCallLogs(selectedIds);
        } else if (capability.equals(CategoryList.applicationsType)) {
            sendApps(selectedIds);
        } else if (capability.equals(CategoryList.bookmarksType)) {
            sendBookmarks(selectedIds);
        } else if (capability.equals(CategoryList.calendarsType)) {
            sendCalendar(selectedIds);
        } else if (capability.equals(CategoryList.whatsappBackupType)) {
            sendWhatsAppBackup(selectedIds);
        } else if (capability.equals(CategoryList.memosType)) {
            sendMemos(selectedIds);
        } else if (capability.equals(CategoryList.lineBackupType)) {
            sendLineBackup(selectedIds);
        } else if (capability.equals(CategoryList.filesType)) {
            sendFiles(selectedIds);
        } else if (capability.equals(CategoryList.settingsType)) {
            sendSettings(selectedIds);
        }
    }

    /**
     * The wake lock is acquired only if it is not already held, so repeated calls here add no
     * extra hold. The socket's own locks follow.
     */
    public void acquireLocks() {
        PowerManager.WakeLock wakeLock = this.wakeLock;
        if (wakeLock != null && !wakeLock.isHeld()) {
            this.wakeLock.acquire();
        }
        SocketConnection connection = this.connection;
        if (connection != null) {
            connection.acquireLocks();
        }
    }

    /**
     * The reply with this side's status is posted first. The remote's status reaches the listener
     * 300 ms later, so the reply is queued before the callback. A JSONException from bad input
     * propagates to handlePacket, which logs it.
     */
    public final void handleInAppStatus(String json) throws JSONException {
        App.getInstance().logger.write("received, PCK_IN_APP_STATUS => " + json);
        JSONObject jsonObject = new JSONObject(json);
        int purchaseStatus = JsonHelper.getInt(jsonObject, "purchase_status");
        boolean waitForReceiver = JsonHelper.getBoolean(jsonObject, "wait_for_receiver");
        handler.post(() -> sendInAppStatus());
        handler.postDelayed(() -> deliverPurchaseStatus(purchaseStatus, waitForReceiver), 300L);
    }

    /**
     * disconnected is set first, whatever the state. With an active session, a socket peer gets
     * PCK_DISCONNECT, and the current capability is finished unless KEY_IS_PAUSED is set, so a
     * paused capability stays open for resume.
     */
    public void disconnect() {
        disconnected = true;
        if (sessionActive) {
            // Written with writeBytes here, but with sendBytes in the branch below. In queued mode
            // nothing is sent while a session is active.
            if (!queued && connection != null) {
                Message2 message = new Message2(Byte.valueOf(SmartioConfig.PCK_DISCONNECT), "".getBytes(), true);
                connection.writeBytes(message.toBytes());
            }
            if (!Boolean.valueOf(prefs.getBoolean(SmartioConfig.KEY_IS_PAUSED, false))) {
                finishCurrentCapability();
            }
        } else if (AppModeHelper.isActive()) {
            if (queued) {
                packetQueue.cancelSession(sessionId, false);
            } else {
                Message2 message = new Message2(Byte.valueOf(SmartioConfig.PCK_DISCONNECT), "".getBytes(), true);
                SocketConnection connection = this.connection;
                if (connection != null) {
                    connection.sendBytes(message.toBytes());
                }
            }
        }
    }

    /**
     * Adds to the stored value, unlike setTime, which overwrites it. resume() uses this to
     * accumulate paused time across several pauses.
     */
    public void addTime(String capability, int key, long value) {
        if (!timeInfos.containsKey(capability)) {
            TimeInfo timeInfo = new TimeInfo();
            timeInfos.put(capability, timeInfo);
        }
        timeInfos.get(capability).addValue(key, value);
    }

    public boolean isRemoteAccepted() {
        return remoteAccepted;
    }

    /**
     * In queued mode the listener is told at once. In socket mode notifyEndTransfer runs only when
     * the peer answers with PCK_END_TRANSFER.
     */
    public void sendEndTransfer() {
        sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_END_TRANSFER), "".getBytes(), true));
        if (queued) {
            notifyEndTransfer();
        }
    }

    /**
     * JSON callers pass String.length(), a char count. It equals the byte count only when the
     * encoded text is one byte per char.
     */
    public final void addBytesSent(int count) {
        totalBytesSent += (long) count;
    }

    /**
     * remoteConnected is set by onAccepted or by session creation, and cleared on disconnect. Both
     * transports need it in addition to their own liveness check.
     */
    public boolean isConnected() {
        if (queued) {
            return packetQueue != null && remoteConnected;
        }
        SocketConnection connection = this.connection;
        return connection != null && connection.isActive() && remoteConnected;
    }

    /**
     * Streams the scanned files as FILES_SIZE (total bytes as a decimal string), then FILE_BEGIN,
     * FILE_DATA chunks and FILE_END for each item, then FILES_END with the same total. Any early
     * return leaves the remote without FILES_END.
     */
    public void sendFiles(ArrayList<String> selectedIds) {
        FileScanner scanner = new FileScanner();
        // Trial mode passes 2 to the scanner instead of 0, in the same way as every other loader
        // in this class.
        scanner.scan(this.trialMode ? 2 : 0, App.getInstance().getContactNames());
        if (shouldCancel(CategoryList.filesType)) {
            return;
        }
        BigInteger totalSize = scanner.getTotalSize();
        if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_FILES_SIZE), totalSize.toString().getBytes(), true))) {
            return;
        }
        notifyTotalBytes(CategoryList.filesType, totalSize.longValue());
        long fileSize = 0L;
        long sentBytes = 0L;
        int i = 0;
        while (i < scanner.getFileCount()) {
            FileScanner.FileEntry item = scanner.getFile(i);
            if (shouldCancel(CategoryList.filesType)) {
                return;
            }
            // selectedIds lists items to leave out, not items to send. Their size is still added
            // to sentBytes, so progress and any later PCK_RESUME_OFFSET count them as already
            // transferred.
            if (selectedIds != null && selectedIds.contains(item.path)) {
                sentBytes += BigInteger.valueOf(item.size).longValue();
            } else {
                // The current file and an offset of 0 are committed synchronously before
                // FILE_BEGIN goes out. A pause taken at any point after this finds the right file
                // recorded, even if no data has been sent yet.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(SmartioConfig.KEY_CURRENT_FILE, item.path);
                editor.putLong(SmartioConfig.KEY_CURRENT_OFFSET, 0L);
                editor.commit();
                // FILE_BEGIN is sent even for a path that no longer exists. In that case failed
                // stays true, no data follows, and FILE_END is still sent below. The receiver
                // therefore sees an empty file rather than a gap.
                if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_FILE_BEGIN), item.path.getBytes(), true))) {
                    return;
                }
                File file = new File(item.path);
                FileInputStream stream = null;
                boolean failed = true;
                if (file.exists()) {
                    failed = false;
                    try {
                        stream = new FileInputStream(file);
                        fileSize = file.length();
                    } catch (IOException e) {
                        failed = true;
                        e.printStackTrace();
                    }
                }
                if (!failed) {
                    Logger.logInfo(SenderSession.class.toString(), "Index: " + i + ", Line File Size: " + fileSize);
                    boolean aborted = false;
                    try {
                        // Each data packet carries at most PACKET_SIZE - 1 bytes of file content.
                        // The MMS and contact photo paths instead cut chunks of exactly
                        // PACKET_SIZE.
                        byte[] buffer = new byte[SmartioConfig.PACKET_SIZE - 1];
                        String pausedFile = prefs.getString(SmartioConfig.KEY_PAUSED_FILE, "");
                        boolean restart = prefs.getBoolean(SmartioConfig.KEY_RESTART_FILE, false);
                        long resumeOffset = 0L;
                        // Resume rule, shared by every file sender here. If this item is the one
                        // recorded as paused, and neither remoteStatus equals STATUS_RESTART nor
                        // KEY_RESTART_FILE is set, bytes up to KEY_PAUSED_OFFSET are skipped.
                        // Otherwise PCK_RESUME_OFFSET is sent and the file goes out from byte 0.
                        if (item.path.equals(pausedFile)) {
                            // The restart branch tells the receiver how many bytes of this
                            // capability count as sent before the file. The payload is the
                            // capability name, a comma, and sentBytes in decimal; for example,
                            // 5000 prior bytes of filesType give filesType's value followed by
                            // ",5000". A failed send aborts the capability with no FILE_END.
                            if (!remoteStatus.equalsIgnoreCase(SmartioConfig.STATUS_RESTART) && !restart) {
                                resumeOffset = prefs.getLong(SmartioConfig.KEY_PAUSED_OFFSET, 0L);
                            } else if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_RESUME_OFFSET),
                                    (CategoryList.filesType + "," + sentBytes).getBytes(), true))) {
                                aborted = true;
                            }
                        }
                        long readTotal = 0L;
                        // This loop stops when available() returns 0. The memo, line, settings,
                        // WhatsApp, photo, video and audio loops stop when read() returns -1.
                        while (!aborted && stream.available() > 0) {
                            int read = stream.read(buffer);
                            if (shouldCancel(CategoryList.filesType)) {
                                aborted = true;
                                break;
                            }
                            readTotal += read;
                            // skip the part the receiver already got before the pause
                            if (readTotal <= resumeOffset && readTotal > 0L) {
                                sentBytes += read;
                                continue;
                            }
                            byte[] chunk = AppUtils.copyBytes(buffer, 0, read);
                            addBytesSent(chunk.length);
                            if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_FILE_DATA), chunk, true))) {
                                aborted = true;
                                break;
                            }
                            sentBytes += read;
                            notifyBytesSent(CategoryList.filesType, sentBytes);
                            SharedPreferences.Editor offsetEditor = prefs.edit();
                            // Records readTotal, the bytes of this file handed to sendPacket,
                            // including any skipped resume bytes. It is committed after every
                            // successful chunk, so the stored offset never runs ahead of what was
                            // sent.
                            offsetEditor.putLong(SmartioConfig.KEY_CURRENT_OFFSET, readTotal);
                            offsetEditor.commit();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            // stream is non-null here because this block runs only when failed is
                            // false, which means the FileInputStream constructor succeeded.
                            stream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // An aborted item returns without FILE_END, FILES_END or notifyCapabilityDone.
                    // A pause, a cancel or a failed send therefore leaves the capability
                    // unfinished, and resume picks it up from the saved file and offset.
                    if (aborted) {
                        return;
                    }
                }
                if (shouldCancel(CategoryList.filesType)) {
                    return;
                }
                if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_FILE_END), item.path.getBytes(), true))) {
                    return;
                }
                notifyFileSent(CategoryList.filesType, item.path);
            }
            i++;
            fileSize = 0L;
        }
        // FILES_END repeats the total from FILES_SIZE, including the sizes of skipped items, not
        // the bytes actually streamed.
        if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_FILES_END), totalSize.toString().getBytes(), true))) {
            return;
        }
        notifyCapabilityDone(CategoryList.filesType);
    }

    public final void notifyAppSent(String packageName) {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.reportAppSent(packageName);
        }
    }

    public boolean isTrialMode() {
        return trialMode;
    }

    /**
     * Same streaming pattern and packet order as sendFiles, using the memo packet types. The
     * scanner takes the trial limit like the others.
     */
    public void sendMemos(ArrayList<String> selectedIds) {
        MemoScanner scanner = new MemoScanner();
        MemoScanner.findMemoFolder();
        scanner.reloadFiles(this.trialMode ? 2 : 0);
        if (shouldCancel(CategoryList.memosType)) {
            return;
        }
        BigInteger totalSize = scanner.getTotalSize();
        if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_MEMOS_SIZE), totalSize.toString().getBytes(), true))) {
            return;
        }
        notifyTotalBytes(CategoryList.memosType, totalSize.longValue());
        long fileSize = 0L;
        long sentBytes = 0L;
        int i = 0;
        while (i < scanner.getFileCount()) {
            MemoScanner.FileEntry item = scanner.getFile(i);
            if (shouldCancel(CategoryList.memosType)) {
                return;
            }
            if (selectedIds != null && selectedIds.contains(item.path)) {
                sentBytes += item.size;
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(SmartioConfig.KEY_CURRENT_FILE, item.path);
                editor.putLong(SmartioConfig.KEY_CURRENT_OFFSET, 0L);
                editor.commit();
                if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_MEMO_BEGIN), item.path.getBytes(), true))) {
                    return;
                }
                File file = new File(item.path);
                FileInputStream stream = null;
                boolean failed = true;
                if (file.exists()) {
                    failed = false;
                    try {
                        stream = new FileInputStream(file);
                        fileSize = file.length();
                    } catch (IOException e) {
                        failed = true;
                        e.printStackTrace();
                    }
                }
                if (!failed) {
                    Logger.logInfo(SenderSession.class.toString(), "Index: " + i + ", Line File Size: " + fileSize);
                    boolean aborted = false;
                    try {
                        byte[] buffer = new byte[SmartioConfig.PACKET_SIZE - 1];
                        String pausedFile = prefs.getString(SmartioConfig.KEY_PAUSED_FILE, "");
                        boolean restart = prefs.getBoolean(SmartioConfig.KEY_RESTART_FILE, false);
                        long resumeOffset = 0L;
                        if (item.path.equals(pausedFile)) {
                            if (!remoteStatus.equalsIgnoreCase(SmartioConfig.STATUS_RESTART) && !restart) {
                                resumeOffset = prefs.getLong(SmartioConfig.KEY_PAUSED_OFFSET, 0L);
                            } else if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_RESUME_OFFSET),
                                    (CategoryList.memosType + "," + sentBytes).getBytes(), true))) {
                                aborted = true;
                            }
                        }
                        long readTotal = 0L;
                        while (!aborted) {
                            int read = stream.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            if (shouldCancel(CategoryList.memosType)) {
                                aborted = true;
                                break;
                            }
                            readTotal += read;
                            if (readTotal <= resumeOffset && readTotal > 0L) {
                                sentBytes += read;
                                continue;
                            }
                            byte[] chunk = AppUtils.copyBytes(buffer, 0, read);
                            addBytesSent(chunk.length);
                            if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_MEMO_DATA), chunk, true))) {
                                aborted = true;
                                break;
                            }
                            sentBytes += read;
                            notifyBytesSent(CategoryList.memosType, sentBytes);
                            SharedPreferences.Editor offsetEditor = prefs.edit();
                            offsetEditor.putLong(SmartioConfig.KEY_CURRENT_OFFSET, readTotal);
                            offsetEditor.commit();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            stream.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (aborted) {
                        return;
                    }
                }
                if (shouldCancel(CategoryList.memosType)) {
                    return;
                }
                if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_MEMO_END), item.path.getBytes(), true))) {
                    return;
                }
                notifyFileSent(CategoryList.memosType, item.path);
            }
            i++;
            fileSize = 0L;
        }
        if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_MEMOS_END), totalSize.toString().getBytes(), true))) {
            return;
        }
        notifyCapabilityDone(CategoryList.memosType);
    }

    public final void notifyAppCount(int count) {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.reportStep(count);
        }
    }

    public boolean isIdle() {
        return idle;
    }

    /**
     * With batching, MMS go out as JSON arrays of two, with part data embedded as Base64. Without
     * batching, each MMS is a begin/JSON/part-begin group, then raw part chunks, then MMS_END.
     * Items keep their loop index i as the decimal id in begin and end packets.
     */
    public final void sendMms(ArrayList<String> selectedIds) {
        MmsHelper mmsHelper = new MmsHelper();
        mmsHelper.loadMessageIds(trialMode ? 2 : 0);
        // A cancel before the count packet still calls notifyMmsDone, so the listener sees the
        // capability end. Later cancels return without it.
        if (shouldCancel(CategoryList.mmsType)) {
            notifyMmsDone();
            return;
        }
        if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_MMS_COUNT),
                Integer.valueOf(mmsHelper.getCount()).toString().getBytes(), true))) {
            return;
        }
        notifyMmsCount(mmsHelper.getCount());
        JSONArray jsonArray = new JSONArray();
        ArrayList<String> batchIds = new ArrayList<>();
        for (int i = 0; i < mmsHelper.getCount(); i++) {
            MMS mms = mmsHelper.getMms(i);
            // A null MMS is only logged. It is still included in the count and done packets, so
            // the remote gets fewer items than announced.
            if (mms == null) {
                Log.d("mmslog", "i = " + i + " Reference id = " + (String) mmsHelper.messageIds.get(i));
            } else {
                if (shouldCancel(CategoryList.mmsType)) {
                    return;
                }
                // selectedIds holds reference ids of MMS to leave out. The reference id is
                // compared as text.
                if (selectedIds == null || !selectedIds.contains("" + mms.getReferenceId())) {
                    if (supportsBatching()) {
                        byte[] partData = mmsHelper.readAttachment(mms);
                        if (partData != null) {
                            mms.setBase64DataString(Base64Utils.encode(partData));
                        }
                        batchIds.add(mms.getReferenceId());
                        jsonArray.put(mms.jsonString());
                        // The batch is flushed as soon as it holds two MMS. The remainder, zero or
                        // one item, goes out after the loop.
                        if (jsonArray.length() >= 2) {
                            addBytesSent(jsonArray.toString().length());
                            Message2 message = new Message2(Byte.valueOf(SmartioConfig.PCK_MMS_DATA),
                                    jsonArray.toString().getBytes(), true);
                            if (!sendCapabilityPacket(CategoryList.mmsType, message)) {
                                return;
                            }
                            notifyMmsBatchSent(batchIds);
                            jsonArray = new JSONArray();
                            batchIds.clear();
                        }
                    } else {
                        MessageQueue batch = new MessageQueue(this, SmartioConfig.PACKET_SIZE);
                        batch.add(new Message2(Byte.valueOf(SmartioConfig.PCK_MMS_BEGIN),
                                Integer.valueOf(i).toString().getBytes(), true));
                        String mmsJson = mms.jsonString();
                        addBytesSent(mmsJson.length());
                        batch.add(new Message2(Byte.valueOf(SmartioConfig.PCK_MMS_DATA), mmsJson.getBytes(), true));
                        batch.add(new Message2(Byte.valueOf(SmartioConfig.PCK_MMS_JSON_END),
                                Integer.valueOf(i).toString().getBytes(), true));
                        batch.add(new Message2(Byte.valueOf(SmartioConfig.PCK_MMS_PART_BEGIN),
                                Integer.valueOf(i).toString().getBytes(), true));
                        if (!batch.flush(true)) {
                            return;
                        }
                        // Only the JSON length is added to totalBytesSent in this path. The raw
                        // part chunks below are not counted.
                        byte[] partData = mmsHelper.readAttachment(mms);
                        if (partData != null) {
                            Logger.logInfo("MMS_", "MMS Index: " + i + ", Part Size: " + partData.length);
                            // Chunking example with PACKET_SIZE 1000. A 2500-byte part sends full
                            // chunks at offsets 0 and 1000, and then the 500-byte rest from offset
                            // 2000. A 2000-byte part sends two chunks and no rest. A part shorter
                            // than PACKET_SIZE goes out only as the rest.
                            for (int offset = 0; offset <= partData.length - SmartioConfig.PACKET_SIZE;
                                    offset += SmartioConfig.PACKET_SIZE) {
                                if (shouldCancel(CategoryList.mmsType)) {
                                    return;
                                }
                                byte[] chunk = AppUtils.copyBytes(partData, offset, SmartioConfig.PACKET_SIZE);
                                if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_MMS_DATA), chunk, true))) {
                                    return;
                                }
                            }
                            if (shouldCancel(CategoryList.mmsType)) {
                                return;
                            }
                            int rest = partData.length % SmartioConfig.PACKET_SIZE;
                            if (rest != 0) {
                                byte[] chunk = AppUtils.copyBytes(partData, partData.length - rest, rest);
                                if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_MMS_DATA), chunk, true))) {
                                    return;
                                }
                            }
                        }
                        ArrayList<Message2> endPackets = new ArrayList<>();
                        endPackets.add(new Message2(Byte.valueOf(SmartioConfig.PCK_MMS_END),
                                Integer.valueOf(i).toString().getBytes(), true));
                        if (!sendPacketList(endPackets)) {
                            return;
                        }
                        notifyMmsSent("" + mms.getReferenceId());
                    }
                }
            }
        }
        if (supportsBatching() && jsonArray.length() > 0) {
            addBytesSent(jsonArray.toString().length());
            Message2 message = new Message2(Byte.valueOf(SmartioConfig.PCK_MMS_DATA), jsonArray.toString().getBytes(),
                    true);
            if (!sendCapabilityPacket(CategoryList.mmsType, message)) {
                return;
            }
            notifyMmsBatchSent(batchIds);
            jsonArray = new JSONArray();
            batchIds.clear();
        }
        // MMS_DONE carries the full count, including skipped and null items.
        if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_MMS_DONE),
                Integer.valueOf(mmsHelper.getCount()).toString().getBytes(), true))) {
            return;
        }
        notifyMmsDone();
    }

    public final void notifyAppsDone() {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.onStarted();
        }
    }

    public boolean isDisconnected() {
        return disconnected;
    }

    /**
     * Same streaming pattern as sendFiles, using lineType packet types, with trial mode passed to
     * the scanner.
     */
    public void sendLineBackup(ArrayList<String> selectedIds) {
        LineBackupScanner scanner = new LineBackupScanner();
        scanner.scan(this.trialMode ? 2 : 0);
        if (shouldCancel(CategoryList.lineBackupType)) {
            return;
        }
        BigInteger totalSize = scanner.getTotalSize();
        if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_LINE_SIZE), totalSize.toString().getBytes(), true))) {
            return;
        }
        notifyTotalBytes(CategoryList.lineBackupType, totalSize.longValue());
        long fileSize = 0L;
        long sentBytes = 0L;
        int i = 0;
        while (i < scanner.getFileCount()) {
            LineBackupScanner.BackupFile item = scanner.getFile(i);
            if (shouldCancel(CategoryList.lineBackupType)) {
                return;
            }
            if (selectedIds != null && selectedIds.contains(item.path)) {
                sentBytes += item.size;
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(SmartioConfig.KEY_CURRENT_FILE, item.path);
                editor.putLong(SmartioConfig.KEY_CURRENT_OFFSET, 0L);
                editor.commit();
                if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_LINE_FILE_BEGIN), item.path.getBytes(), true))) {
                    return;
                }
                File file = new File(item.path);
                FileInputStream stream = null;
                boolean failed = true;
                if (file.exists()) {
                    failed = false;
                    try {
                        stream = new FileInputStream(file);
                        fileSize = file.length();
                    } catch (IOException e) {
                        failed = true;
                        e.printStackTrace();
                    }
                }
                if (!failed) {
                    Logger.logInfo(SenderSession.class.toString(), "Index: " + i + ", Line File Size: " + fileSize);
                    boolean aborted = false;
                    try {
                        byte[] buffer = new byte[SmartioConfig.PACKET_SIZE - 1];
                        String pausedFile = prefs.getString(SmartioConfig.KEY_PAUSED_FILE, "");
                        boolean restart = prefs.getBoolean(SmartioConfig.KEY_RESTART_FILE, false);
                        long resumeOffset = 0L;
                        if (item.path.equals(pausedFile)) {
                            if (!remoteStatus.equalsIgnoreCase(SmartioConfig.STATUS_RESTART) && !restart) {
                                resumeOffset = prefs.getLong(SmartioConfig.KEY_PAUSED_OFFSET, 0L);
                            } else if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_RESUME_OFFSET),
                                    (CategoryList.lineBackupType + "," + sentBytes).getBytes(), true))) {
                                aborted = true;
                            }
                        }
                        long readTotal = 0L;
                        while (!aborted) {
                            int read = stream.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            if (shouldCancel(CategoryList.lineBackupType)) {
                                aborted = true;
                                break;
                            }
                            readTotal += read;
                            if (readTotal <= resumeOffset && readTotal > 0L) {
                                sentBytes += read;
                                continue;
                            }
                            byte[] chunk = AppUtils.copyBytes(buffer, 0, read);
                            addBytesSent(chunk.length);
                            if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_LINE_DATA), chunk, true))) {
                                aborted = true;
                                break;
                            }
                            sentBytes += read;
                            notifyBytesSent(CategoryList.lineBackupType, sentBytes);
                            SharedPreferences.Editor offsetEditor = prefs.edit();
                            offsetEditor.putLong(SmartioConfig.KEY_CURRENT_OFFSET, readTotal);
                            offsetEditor.commit();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            stream.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (aborted) {
                        return;
                    }
                }
                if (shouldCancel(CategoryList.lineBackupType)) {
                    return;
                }
                if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_LINE_FILE_END), item.path.getBytes(), true))) {
                    return;
                }
                notifyFileSent(CategoryList.lineBackupType, item.path);
            }
            i++;
            fileSize = 0L;
        }
        if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_LINE_END), totalSize.toString().getBytes(), true))) {
            return;
        }
        notifyCapabilityDone(CategoryList.lineBackupType);
    }

    public final void notifyBytesSent(String capability, long bytes) {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.reportBytes(capability, bytes);
        }
    }

    /**
     * protocolVersion is 0 until a PCK_PROTOCOL_VERSION packet arrives. Every sender chooses
     * batched or per-item packets through this at the moment it runs.
     */
    public boolean supportsBatching() {
        return protocolVersion >= SmartioConfig.PROTOCOL_VERSION;
    }

    /**
     * Socket-mode photo path. PHOTOS_COUNT actually carries the total byte size. The index load
     * time is stored as key 1, and key 3 holds the start time until it is overwritten with the
     * send duration at the end.
     */
    public void sendPhotos(ArrayList<String> selectedIds) {
        MediaFileIndex index = new MediaFileIndex();
        Stopwatch scanStopwatch = Stopwatch.create();
        index.load(MediaFileIndex.MediaType.kASSET_PHOTO, this.trialMode ? 2 : 0);
        long scanTime = scanStopwatch.getElapsed();
        setTime(CategoryList.picturesType, 1, scanTime);
        if (shouldCancel(CategoryList.picturesType)) {
            return;
        }
        BigInteger totalSize = index.getTotalSize();
        if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_PHOTOS_COUNT), totalSize.toString().getBytes()))) {
            return;
        }
        // When resuming a capability whose TimeInfo already records packets, the stopwatch is not
        // restarted. The final time then spans both halves, and the pause time is subtracted at
        // the end.
        if (!resuming || !hasPausedPackets(CategoryList.picturesType)) {
            stopwatch.restart();
            setTime(CategoryList.picturesType, 3, stopwatch.getStartTime());
        }
        totalSize.divide(BigInteger.valueOf(1024L)).floatValue();
        notifyTotalBytes(CategoryList.picturesType, totalSize.longValue());
        long sentBytes = 0L;
        for (int i = 0; i < index.getItemCount(); i++) {
            MediaFileIndex.MediaFileItem entry = index.getItem(i);
            if (shouldCancel(CategoryList.picturesType)) {
                return;
            }
            // Skipped photos still count their size toward sentBytes for progress and any
            // PCK_RESUME_OFFSET.
            if (selectedIds != null && selectedIds.contains(entry.path)) {
                sentBytes += BigInteger.valueOf(entry.size).longValue();
            } else {
                // Photos store the entry name, not the path, as the current file. Pause matching
                // below is therefore by name, and every entry with that name is treated as the
                // paused one.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(SmartioConfig.KEY_CURRENT_FILE, entry.name);
                editor.putLong(SmartioConfig.KEY_CURRENT_OFFSET, 0L);
                editor.commit();
                // the receiver gets the path relative to the storage root
                String relativePath = entry.path;
                String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                String dataPath = Environment.getDataDirectory().getAbsolutePath();
                String cachePath = Environment.getDownloadCacheDirectory().getAbsolutePath();
                String rootPath = Environment.getRootDirectory().getAbsolutePath();
                // The first matching prefix wins, and the test is on characters, not path
                // segments. For example, if external storage is /storage/emulated/0, then
                // /storage/emulated/0/DCIM/a.jpg becomes /DCIM/a.jpg with its leading slash kept.
                // A path under none of the four roots is sent unchanged.
                if (relativePath.startsWith(externalPath)) {
                    relativePath = relativePath.substring(externalPath.length());
                } else if (relativePath.startsWith(dataPath)) {
                    relativePath = relativePath.substring(dataPath.length());
                } else if (relativePath.startsWith(cachePath)) {
                    relativePath = relativePath.substring(cachePath.length());
                } else if (relativePath.startsWith(rootPath)) {
                    relativePath = relativePath.substring(rootPath.length());
                }
                ArrayList<Message2> beginPackets = new ArrayList<>();
                beginPackets.add(new Message2(Byte.valueOf(SmartioConfig.PCK_PHOTO_BEGIN), entry.name.getBytes(), true));
                beginPackets.add(new Message2(Byte.valueOf(SmartioConfig.PCK_FILE_PATH), relativePath.getBytes(), true));
                if (!sendPacketList(beginPackets)) {
                    return;
                }
                File file = new File(entry.path);
                FileInputStream stream = null;
                boolean failed = true;
                if (file.exists()) {
                    failed = false;
                    try {
                        stream = new FileInputStream(file);
                    } catch (IOException e) {
                        failed = true;
                        e.printStackTrace();
                    }
                }
                if (!failed) {
                    boolean aborted = false;
                    try {
                        byte[] buffer = new byte[SmartioConfig.PACKET_SIZE - 1];
                        String pausedFile = prefs.getString(SmartioConfig.KEY_PAUSED_FILE, "");
                        boolean restart = prefs.getBoolean(SmartioConfig.KEY_RESTART_FILE, false);
                        long resumeOffset = 0L;
                        if (entry.name.equals(pausedFile)) {
                            if (!remoteStatus.equalsIgnoreCase(SmartioConfig.STATUS_RESTART) && !restart) {
                                resumeOffset = prefs.getLong(SmartioConfig.KEY_PAUSED_OFFSET, 0L);
                            } else if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_RESUME_OFFSET),
                                    (CategoryList.picturesType + "," + sentBytes).getBytes(), true))) {
                                aborted = true;
                            }
                        }
                        long readTotal = 0L;
                        while (!aborted) {
                            int read = stream.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            if (shouldCancel(CategoryList.picturesType)) {
                                aborted = true;
                                break;
                            }
                            readTotal += read;
                            if (readTotal <= resumeOffset && readTotal > 0L) {
                                sentBytes += read;
                                continue;
                            }
                            byte[] chunk = AppUtils.copyBytes(buffer, 0, read);
                            addBytesSent(chunk.length);
                            if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_PHOTO_DATA), chunk, true))) {
                                aborted = true;
                                break;
                            }
                            sentBytes += read;
                            notifyBytesSent(CategoryList.picturesType, sentBytes);
                            SharedPreferences.Editor offsetEditor = prefs.edit();
                            offsetEditor.putLong(SmartioConfig.KEY_CURRENT_OFFSET, readTotal);
                            offsetEditor.commit();
                        }
                    } catch (Exception e) {
                        // This catch takes any Exception, unlike the IOException-only catches in
                        // the other senders. A runtime failure while reading still leads to the
                        // END packets.
                        e.printStackTrace();
                    } finally {
                        try {
                            stream.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (aborted) {
                        return;
                    }
                }
                if (shouldCancel(CategoryList.picturesType)) {
                    return;
                }
                Message2 endPacket = new Message2(Byte.valueOf(SmartioConfig.PCK_PHOTO_END), entry.name.getBytes(), true);
                Message2 fileEndPacket = new Message2(Byte.valueOf(SmartioConfig.PCK_PHOTO_FILE_END), entry.name.getBytes(),
                        true);
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(entry.bucket);
                String infoJson = jsonArray.toString();
                addBytesSent(infoJson.length());
                Message2 infoPacket = new Message2(Byte.valueOf(SmartioConfig.PCK_PHOTO_DATA), infoJson.getBytes(), true);
                Message2 pathPacket = new Message2(Byte.valueOf(SmartioConfig.PCK_PHOTO_PATH), entry.path.getBytes(), true);
                // END, FILE_END, the info JSON array and the absolute path are packed into one
                // message, so they go out together in this order after the data.
                ArrayList<Message2> endPackets = new ArrayList<>();
                endPackets.add(endPacket);
                endPackets.add(fileEndPacket);
                endPackets.add(infoPacket);
                endPackets.add(pathPacket);
                if (!sendPacketList(endPackets)) {
                    return;
                }
                notifyFileSent(CategoryList.picturesType, entry.path);
            }
        }
        if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_PHOTOS_END), totalSize.toString().getBytes(), true))) {
            return;
        }
        long elapsed = stopwatch.getElapsed();
        // When resuming, the recorded pause time is subtracted; for example, 90 000 ms elapsed
        // with 30 000 ms paused stores 60 000 as key 3.
        long sendTime = resuming ? elapsed - getPauseTime(CategoryList.picturesType) : elapsed;
        setTime(CategoryList.picturesType, 3, sendTime);
        notifyCapabilityDone(CategoryList.picturesType);
    }

    public final void notifyFileSent(String capability, String file) {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.reportFileSent(capability, file);
        }
    }

    public final boolean hasPausedPackets(String capability) {
        return timeInfos.containsKey(capability) && timeInfos.get(capability).getPacket() > 0L;
    }

    /**
     * Queued-mode photo path. Each file is uploaded over HTTP and only the returned path is sent
     * through the queue. The begin packets carry the absolute path, not the relative one used by
     * sendPhotos.
     */
    public void uploadPhotos(ArrayList<String> selectedIds) {
        MediaFileIndex index = new MediaFileIndex();
        index.load(MediaFileIndex.MediaType.kASSET_PHOTO, trialMode ? 2 : 0);
        if (shouldCancel(CategoryList.picturesType)) {
            return;
        }
        BigInteger totalSize = index.getTotalSize();
        if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_PHOTOS_COUNT), totalSize.toString().getBytes(), true))) {
            return;
        }
        totalSize.divide(BigInteger.valueOf(1024L)).floatValue();
        notifyTotalBytes(CategoryList.picturesType, totalSize.longValue());
        long sentBytes = 0L;
        for (int i = 0; i < index.getItemCount(); i++) {
            MediaFileIndex.MediaFileItem entry = index.getItem(i);
            if (shouldCancel(CategoryList.picturesType)) {
                return;
            }
            long entrySize;
            if (selectedIds != null && selectedIds.contains(entry.path)) {
                entrySize = BigInteger.valueOf(entry.size).longValue();
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(SmartioConfig.KEY_CURRENT_FILE, entry.name);
                editor.putLong(SmartioConfig.KEY_CURRENT_OFFSET, 0L);
                editor.commit();
                ArrayList<Message2> beginPackets = new ArrayList<>();
                beginPackets.add(new Message2(Byte.valueOf(SmartioConfig.PCK_PHOTO_BEGIN), entry.name.getBytes(), true));
                beginPackets.add(new Message2(Byte.valueOf(SmartioConfig.PCK_FILE_PATH), entry.path.getBytes(), true));
                if (!sendPacketList(beginPackets)) {
                    return;
                }
                String uploadedPath = null;
                JSONObject response = null;
                boolean retry;
                // Exceptions retry after a 1 s sleep, with no limit on attempts. Only a cancel or
                // a lost connection ends the retries, and both return without PHOTOS_END.
                do {
                    // Any earlier request is cancelled and cleared first, so at most one upload is
                    // in flight. cancelUpload, reset and stop abort that same request through the
                    // uploadRequest field.
                    Call previous = uploadRequest;
                    if (previous != null) {
                        previous.cancel();
                        uploadRequest = null;
                    }
                    try {
                        Logger.logDebug("Uploading File: " + entry.path);
                        Request upload = new Request.Builder().url(SmartioConfig.UPLOAD_URL)
                                .header("Username", App.getInstance().isPaused ? InsureActivity.getVoucher()
                                        : AppUtils.getCategoryLabel(false))
                                .header("Name", entry.name).tag(this)
                                .post(RequestBody.create(new File(entry.path), MediaType.parse("application/json"))).build();
                        Response result = (uploadRequest = uploadClient.newCall(upload)).execute();
                        if (result.isSuccessful()) {
                            response = new JSONObject(result.body().string());
                            // A cancel or disconnect noticed after the response cancels the
                            // request and returns.
                            if (!shouldCancel(CategoryList.picturesType) && isConnected()) {
                                notifyBytesSent(CategoryList.picturesType,
                                        BigInteger.valueOf(entry.size).longValue() + sentBytes);
                            } else {
                                Call current = uploadRequest;
                                if (current != null) {
                                    current.cancel();
                                    uploadRequest = null;
                                }
                                return;
                            }
                        } else {
                            Log.d("Error", String.valueOf(result.code()));
                            result.close();
                        }
                        // Any completed request ends the retry loop, whether result.e() held or
                        // not. Only an exception causes a retry.
                        retry = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e2) {
                            e2.printStackTrace();
                        }
                        response = null;
                        retry = true;
                    }
                    if (shouldCancel(CategoryList.picturesType) || !isConnected()) {
                        return;
                    }
                } while (retry);
                Logger.logDebug("File Uploaded: " + entry.path);
                if (!uploadRequest.isCanceled()) {
                    uploadRequest.cancel();
                }
                uploadRequest = null;
                // A missing response or a success other than 1 leaves the photo loop with break,
                // not return. The remaining photos are not uploaded, but PHOTOS_END and
                // notifyCapabilityDone still follow.
                if (response == null) {
                    Logger.logDebug("Error Occurred While Uploading... ");
                    break;
                }
                try {
                    // A JSONException while reading "success" is only logged, and the code goes on
                    // to read "path".
                    if (response.getInt("success") != 1) {
                        Logger.logDebug("Error Occurred: " + response.getString("description"));
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (shouldCancel(CategoryList.picturesType)) {
                    return;
                }
                try {
                    uploadedPath = response.getString("path");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_PHOTO_DATA), uploadedPath.getBytes()))) {
                    return;
                }
                if (shouldCancel(CategoryList.picturesType)) {
                    return;
                }
                Message2 endPacket = new Message2(Byte.valueOf(SmartioConfig.PCK_PHOTO_END), entry.name.getBytes(), true);
                Message2 fileEndPacket = new Message2(Byte.valueOf(SmartioConfig.PCK_PHOTO_FILE_END), entry.name.getBytes(),
                        true);
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(entry.bucket);
                String infoJson = jsonArray.toString();
                Message2 infoPacket = new Message2(Byte.valueOf(SmartioConfig.PCK_PHOTO_DATA), infoJson.getBytes(), true);
                // In this path the PATH packet carries the file name. sendPhotos sends the
                // absolute path in the same slot.
                Message2 pathPacket = new Message2(Byte.valueOf(SmartioConfig.PCK_PHOTO_PATH), entry.name.getBytes(), true);
                ArrayList<Message2> endPackets = new ArrayList<>();
                endPackets.add(endPacket);
                endPackets.add(fileEndPacket);
                endPackets.add(infoPacket);
                endPackets.add(pathPacket);
                if (!sendPacketList(endPackets)) {
                    return;
                }
                notifyFileSent(CategoryList.picturesType, entry.path);
                entrySize = entry.size;
            }
            // Skipped and uploaded entries both advance sentBytes by their full size. The value is
            // used only as the base for the next entry's progress report.
            sentBytes += entrySize;
        }
        // PHOTOS_END carries a fresh getTotalSize() of the index, not the value sent in
        // PHOTOS_COUNT.
        if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_PHOTOS_END), index.getTotalSize().toString().getBytes(),
                true))) {
            return;
        }
        notifyCapabilityDone(CategoryList.picturesType);
    }

    public final void notifyTotalBytes(String capability, long bytes) {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.reportTotalBytes(capability, bytes);
        }
    }

    /**
     * Fields are joined with "|", matching the split in the PCK_TARGET_INFO handler. A value that
     * contains "|" shifts every later field.
     */
    public final void sendTargetInfo() {
        String info = DeviceInfo.getOsName(false) + "|" + DeviceInfo.getOsVersion() + "|" + DeviceInfo.getDeviceModel()
                + "|" + Build.MANUFACTURER + "|" + AccountName.getAccountName(App.getContext()) + "|"
                + DeviceInfo.getDeviceId();
        // Written directly to the socket, so this does nothing when connection is null or in
        // queued mode.
        Message2 targetInfo = new Message2(Byte.valueOf(SmartioConfig.PCK_TARGET_INFO), info.getBytes(), true);
        SocketConnection connection = this.connection;
        if (connection != null) {
            connection.writeBytes(targetInfo.toBytes());
        }
    }

    public final void notifyCapabilityDone(String capability) {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.onCapabilityDone(capability);
        }
    }

    /**
     * The saved times, stopwatch and byte counter are restored before PCK_RESUME is sent.
     * loadTimes also deletes the saved copies, so a second resume without a pause in between
     * starts from empty times.
     */
    public void resume(ArrayList<String> selectedIds, String data) {
        resuming = true;
        pausedByUser = false;
        loadTimes();
        totalBytesSent = prefs.getLong("totalBytesToSent", 0L);
        // The time spent paused is added to key 5 of the paused capability. If no pause time was
        // saved, the default is the current time, so about 0 ms is added. If no capability was
        // saved, the time goes under the key "".
        addTime(prefs.getString("current_pause_cap", ""), 5,
                Stopwatch.createFrom(prefs.getLong("current_pause_cap_time", System.currentTimeMillis())).getElapsed());
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("current_pause_cap");
        editor.remove("current_pause_cap_time");
        editor.commit();
        DeviceInfo.getOsName(false);
        DeviceInfo.getOsVersion();
        DeviceInfo.getDeviceModel();
        AccountName.getAccountName(App.getContext());
        DeviceInfo.getDeviceId();
        ArrayList<Message2> messages = new ArrayList<>();
        // A null data becomes the text "null". The socket branch writes directly with writeBytes,
        // so it bypasses sendPacket.
        messages.add(new Message2(Byte.valueOf(SmartioConfig.PCK_RESUME), ("" + data).getBytes(), true));
        try {
            Message2 message = Message2.pack(messages);
            if (queued) {
                packetQueue.enqueue(message, sessionId);
            } else {
                connection.writeBytes(message.toBytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void notifyAudioSent(String path, long size, long sentBytes) {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.reportAudioSent(path, size, sentBytes);
        }
    }

    /**
     * When SMS is unavailable the remote gets only SMS_DONE with no messages.
     */
    public void sendSms(ArrayList<String> selectedIds) {
        if (!SmsReader.isSmsAvailable()) {
            sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_SMS_DONE), "0".getBytes(), true));
            notifySmsDone();
            return;
        }
        SmsReader reader = new SmsReader();
        boolean trialMode = this.trialMode;
        int index = 0;
        reader.loadIds(trialMode ? 2 : 0);
        // A cancel before the count packet still calls notifySmsDone. Later cancels return without
        // it.
        if (shouldCancel(CategoryList.smsType)) {
            notifySmsDone();
            return;
        }
        if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_SMS_COUNT),
                Integer.valueOf(reader.count()).toString().getBytes(), true))) {
            return;
        }
        notifySmsCount(reader.count());
        HashMap<String, ArrayList<Message2>> messageMap = new HashMap<>();
        JSONArray jsonArray = new JSONArray();
        ArrayList<String> batchIds = new ArrayList<>();
        for (; index < reader.count(); index++) {
            SMS sms = reader.getSms(index);
            if (shouldCancel(CategoryList.smsType)) {
                return;
            }
            if (selectedIds == null || !selectedIds.contains(sms._id)) {
                if (supportsBatching()) {
                    batchIds.add(sms._id);
                    jsonArray.put(sms.jsonString());
                    // The check is > 5, so a batch is sent when it reaches six SMS, unlike the >=
                    // thresholds of the other capabilities.
                    if (jsonArray.length() > 5) {
                        addBytesSent(jsonArray.toString().length());
                        if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_SMS_DATA),
                                jsonArray.toString().getBytes(), true))) {
                            return;
                        }
                        notifySmsBatchSent(batchIds);
                        jsonArray = new JSONArray();
                        batchIds.clear();
                    }
                } else {
                    Message2 beginPacket = new Message2(Byte.valueOf(SmartioConfig.PCK_SMS_BEGIN),
                            Integer.valueOf(index).toString().getBytes(), true);
                    String smsJson = sms.jsonString();
                    addBytesSent(smsJson.length());
                    Message2 dataPacket = new Message2(Byte.valueOf(SmartioConfig.PCK_SMS_DATA), smsJson.getBytes(), true);
                    Message2 endPacket = new Message2(Byte.valueOf(SmartioConfig.PCK_SMS_END),
                            Integer.valueOf(index).toString().getBytes(), true);
                    ArrayList<Message2> messages = new ArrayList<>();
                    messages.add(beginPacket);
                    messages.add(dataPacket);
                    messages.add(endPacket);
                    // Keyed by SMS id, so a repeated id replaces the earlier group. HashMap
                    // iteration does not keep insertion order, so each group of five is sent in
                    // hash order, not index order.
                    messageMap.put(sms._id, messages);
                    // Each SMS group goes out as its own packed message, and notifySmsSent follows
                    // each one. A failure partway leaves the rest of the map unsent.
                    if (messageMap.size() >= 5) {
                        for (String refId : messageMap.keySet()) {
                            if (!sendPacketList(messageMap.get(refId))) {
                                return;
                            }
                            notifySmsSent(refId);
                        }
                        messageMap.clear();
                    }
                }
            }
        }
        if (supportsBatching()) {
            if (jsonArray.length() > 0) {
                addBytesSent(jsonArray.toString().length());
                if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_SMS_DATA), jsonArray.toString().getBytes(),
                        true))) {
                    return;
                }
                notifySmsBatchSent(batchIds);
                jsonArray = new JSONArray();
                batchIds.clear();
            }
        } else if (messageMap.size() > 0) {
            for (String refId : messageMap.keySet()) {
                if (!sendPacketList(messageMap.get(refId))) {
                    return;
                }
                notifySmsSent(refId);
            }
            messageMap.clear();
        }
        if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_SMS_DONE),
                Integer.valueOf(reader.count()).toString().getBytes(), true))) {
            return;
        }
        notifySmsDone();
    }

    public final void notifyAudioTotal(int count, long bytes) {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.reportAudioTotal(count, bytes);
        }
    }

    /**
     * Same streaming pattern as sendFiles, but SETTINGS_COUNT carries the item count, not bytes,
     * and no byte progress is reported. SETTINGS_END still carries the total size.
     */
    public void sendSettings(ArrayList<String> selectedIds) {
        SettingsHistory scanner = new SettingsHistory();
        scanner.recalculateChecksum();
        if (shouldCancel(CategoryList.settingsType)) {
            return;
        }
        BigInteger totalSize = scanner.getChecksum();
        if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_SETTINGS_COUNT),
                Integer.valueOf(scanner.getSnapshotCount()).toString().getBytes(), true))) {
            return;
        }
        notifySettingCount(scanner.getSnapshotCount());
        long fileSize = 0L;
        long sentBytes = 0L;
        int i = 0;
        while (i < scanner.getSnapshotCount()) {
            SettingsHistory.SettingsEntry item = scanner.getSnapshot(i);
            if (shouldCancel(CategoryList.settingsType)) {
                return;
            }
            if (selectedIds != null && selectedIds.contains(item.value)) {
                sentBytes += item.weight;
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(SmartioConfig.KEY_CURRENT_FILE, item.value);
                editor.putLong(SmartioConfig.KEY_CURRENT_OFFSET, 0L);
                editor.commit();
                if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_SETTING_BEGIN), item.value.getBytes(), true))) {
                    return;
                }
                File file = new File(item.value);
                FileInputStream stream = null;
                boolean failed = true;
                if (file.exists()) {
                    failed = false;
                    try {
                        stream = new FileInputStream(file);
                        fileSize = file.length();
                    } catch (IOException e) {
                        failed = true;
                        e.printStackTrace();
                    }
                }
                if (!failed) {
                    Logger.logInfo(SenderSession.class.toString(), "Index: " + i + ", Line File Size: " + fileSize);
                    boolean aborted = false;
                    try {
                        byte[] buffer = new byte[SmartioConfig.PACKET_SIZE - 1];
                        String pausedFile = prefs.getString(SmartioConfig.KEY_PAUSED_FILE, "");
                        boolean restart = prefs.getBoolean(SmartioConfig.KEY_RESTART_FILE, false);
                        long resumeOffset = 0L;
                        if (item.value.equals(pausedFile)) {
                            if (!remoteStatus.equalsIgnoreCase(SmartioConfig.STATUS_RESTART) && !restart) {
                                resumeOffset = prefs.getLong(SmartioConfig.KEY_PAUSED_OFFSET, 0L);
                            } else if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_RESUME_OFFSET),
                                    (CategoryList.settingsType + "," + sentBytes).getBytes(), true))) {
                                aborted = true;
                            }
                        }
                        long readTotal = 0L;
                        while (!aborted) {
                            int read = stream.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            if (shouldCancel(CategoryList.settingsType)) {
                                aborted = true;
                                break;
                            }
                            readTotal += read;
                            if (readTotal <= resumeOffset && readTotal > 0L) {
                                sentBytes += read;
                                continue;
                            }
                            byte[] chunk = AppUtils.copyBytes(buffer, 0, read);
                            addBytesSent(chunk.length);
                            if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_SETTING_DATA), chunk, true))) {
                                aborted = true;
                                break;
                            }
                            // Unlike the other file senders, no notifyBytesSent follows here;
                            // progress is reported only per item.
                            sentBytes += read;
                            SharedPreferences.Editor offsetEditor = prefs.edit();
                            offsetEditor.putLong(SmartioConfig.KEY_CURRENT_OFFSET, readTotal);
                            offsetEditor.commit();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            stream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (aborted) {
                        return;
                    }
                }
                if (shouldCancel(CategoryList.settingsType)) {
                    return;
                }
                if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_SETTING_END), item.value.getBytes(), true))) {
                    return;
                }
                notifySettingSent(item.value);
            }
            i++;
            fileSize = 0L;
        }
        if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_SETTINGS_END), totalSize.toString().getBytes(),
                true))) {
            return;
        }
        notifySettingsDone();
    }

    public final void notifyAudioDone() {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.onAudioDone();
        }
    }

    /**
     * Sends a single PCK_START packed message. A null data becomes the text "null" through string
     * concatenation. Any failure, including a null connection, is only logged.
     */
    public void sendSessionStart(ArrayList<String> selectedIds, String data) {
        try {
            DeviceInfo.getOsName(false);
            DeviceInfo.getOsVersion();
            DeviceInfo.getDeviceModel();
            AccountName.getAccountName(App.getContext());
            DeviceInfo.getDeviceId();
            ArrayList<Message2> messages = new ArrayList<>();
            messages.add(new Message2(Byte.valueOf(SmartioConfig.PCK_START), ("" + data).getBytes(), true));
            Message2 message = Message2.pack(messages);
            if (queued) {
                // Clearing retryPending stops the delayed queue restarts that
                // REQUEST_SESSION_STATUS schedules.
                retryPending = false;
                packetQueue.enqueue(message, sessionId);
            } else {
                connection.writeBytes(message.toBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void notifyBookmarkSent(String bookmarkId) {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.reportBookmarkSent(bookmarkId);
        }
    }

    /**
     * Same structure as sendPhotos, with video packet types and the absolute path in FILE_PATH.
     * sendStopwatch adds up only the time spent inside send calls: it restarts before each send
     * and accumulates after a successful one.
     */
    public void sendVideos(ArrayList<String> selectedIds) {
        MediaFileIndex index = new MediaFileIndex();
        Stopwatch sendStopwatch = Stopwatch.create();
        Stopwatch scanStopwatch = Stopwatch.create();
        index.load(MediaFileIndex.MediaType.kASSET_VIDEO, this.trialMode ? 2 : 0);
        long scanTime = scanStopwatch.getElapsed();
        setTime(CategoryList.videosType, 1, scanTime);
        if (shouldCancel(CategoryList.videosType)) {
            return;
        }
        BigInteger totalSize = index.getTotalSize();
        Message2 countPacket = new Message2(Byte.valueOf(SmartioConfig.PCK_VIDEOS_COUNT), totalSize.toString().getBytes(),
                true);
        // A failed send returns before accumulate, so an aborted send adds nothing to
        // sendStopwatch.
        sendStopwatch.restart();
        if (!sendPacket(countPacket)) {
            return;
        }
        sendStopwatch.accumulate();
        if (!this.resuming || !hasPausedPackets(CategoryList.videosType)) {
            stopwatch.restart();
            setTime(CategoryList.videosType, 3, stopwatch.getStartTime());
        }
        notifyTotalBytes(CategoryList.videosType, totalSize.longValue());
        videoStopwatch.restart();
        long sentBytes = 0L;
        for (int i = 0; i < index.getItemCount(); i++) {
            MediaFileIndex.MediaFileItem entry = index.getItem(i);
            if (shouldCancel(CategoryList.videosType)) {
                return;
            }
            if (selectedIds != null && selectedIds.contains(entry.path)) {
                sentBytes += BigInteger.valueOf(entry.size).longValue();
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(SmartioConfig.KEY_CURRENT_FILE, entry.name);
                editor.putLong(SmartioConfig.KEY_CURRENT_OFFSET, 0L);
                editor.commit();
                ArrayList<Message2> beginPackets = new ArrayList<>();
                beginPackets.add(new Message2(Byte.valueOf(SmartioConfig.PCK_VIDEO_BEGIN), entry.name.getBytes(), true));
                beginPackets.add(new Message2(Byte.valueOf(SmartioConfig.PCK_FILE_PATH), entry.path.getBytes(), true));
                if (!sendPacketList(beginPackets)) {
                    return;
                }
                File file = new File(entry.path);
                FileInputStream stream = null;
                boolean failed = true;
                if (file.exists()) {
                    failed = false;
                    try {
                        stream = new FileInputStream(file);
                        file.length();
                    } catch (IOException e) {
                        failed = true;
                        e.printStackTrace();
                    }
                }
                if (!failed) {
                    boolean aborted = false;
                    try {
                        byte[] buffer = new byte[SmartioConfig.PACKET_SIZE - 1];
                        String pausedFile = prefs.getString(SmartioConfig.KEY_PAUSED_FILE, "");
                        boolean restart = prefs.getBoolean(SmartioConfig.KEY_RESTART_FILE, false);
                        long readTotal = 0L;
                        long resumeOffset = 0L;
                        // Like the photos path, pause matching is by entry name, because
                        // KEY_CURRENT_FILE holds the name.
                        if (entry.name.equals(pausedFile)) {
                            if (!remoteStatus.equalsIgnoreCase(SmartioConfig.STATUS_RESTART) && !restart) {
                                resumeOffset = prefs.getLong(SmartioConfig.KEY_PAUSED_OFFSET, 0L);
                            } else {
                                Message2 offsetPacket = new Message2(Byte.valueOf(SmartioConfig.PCK_RESUME_OFFSET),
                                        (CategoryList.videosType + "," + sentBytes).getBytes(), true);
                                sendStopwatch.restart();
                                if (!sendPacket(offsetPacket)) {
                                    aborted = true;
                                } else {
                                    sendStopwatch.accumulate();
                                }
                            }
                        }
                        while (!aborted) {
                            int read = stream.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            if (shouldCancel(CategoryList.videosType)) {
                                Log.v("sendVideo", " finish video capability");
                                aborted = true;
                                break;
                            }
                            readTotal += read;
                            if (readTotal <= resumeOffset && readTotal > 0L) {
                                sentBytes += read;
                                continue;
                            }
                            byte[] chunk = AppUtils.copyBytes(buffer, 0, read);
                            addBytesSent(chunk.length);
                            Message2 dataPacket = new Message2(Byte.valueOf(SmartioConfig.PCK_VIDEO_DATA), chunk, true);
                            sendStopwatch.restart();
                            if (!sendPacket(dataPacket)) {
                                aborted = true;
                                break;
                            }
                            sendStopwatch.accumulate();
                            sentBytes += read;
                            notifyBytesSent(CategoryList.videosType, sentBytes);
                            SharedPreferences.Editor offsetEditor = prefs.edit();
                            offsetEditor.putLong(SmartioConfig.KEY_CURRENT_OFFSET, readTotal);
                            offsetEditor.commit();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            stream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (aborted) {
                        return;
                    }
                }
                if (shouldCancel(CategoryList.videosType)) {
                    return;
                }
                Message2 endPacket = new Message2(Byte.valueOf(SmartioConfig.PCK_VIDEO_END), entry.name.getBytes(), true);
                Message2 fileEndPacket = new Message2(Byte.valueOf(SmartioConfig.PCK_VIDEO_FILE_END), entry.name.getBytes(),
                        true);
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(entry.bucket);
                String infoJson = jsonArray.toString();
                addBytesSent(infoJson.length());
                Message2 infoPacket = new Message2(Byte.valueOf(SmartioConfig.PCK_VIDEO_DATA), infoJson.getBytes(), true);
                Message2 pathPacket = new Message2(Byte.valueOf(SmartioConfig.PCK_VIDEO_PATH), entry.path.getBytes(), true);
                ArrayList<Message2> endPackets = new ArrayList<>();
                endPackets.add(endPacket);
                endPackets.add(fileEndPacket);
                endPackets.add(infoPacket);
                endPackets.add(pathPacket);
                sendStopwatch.restart();
                if (!sendPacketList(endPackets)) {
                    return;
                }
                sendStopwatch.accumulate();
                notifyFileSent(CategoryList.videosType, entry.path);
            }
        }
        Message2 endPacket = new Message2(Byte.valueOf(SmartioConfig.PCK_VIDEOS_END), totalSize.toString().getBytes(),
                true);
        sendStopwatch.restart();
        if (!sendPacket(endPacket)) {
            return;
        }
        sendStopwatch.accumulate();
        sendStopwatch.getTotalElapsed();
        long elapsed = stopwatch.getElapsed();
        long sendTime = this.resuming ? elapsed - getPauseTime(CategoryList.videosType) : elapsed;
        setTime(CategoryList.videosType, 3, sendTime);
        notifyCapabilityDone(CategoryList.videosType);
    }

    public final void notifyBookmarksSent(ArrayList<String> bookmarkIds) {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.reportBookmarksSent(bookmarkIds);
        }
    }

    public boolean checkBackground() {
        return requestBackground(false);
    }

    public final void notifyBookmarkCount(int count) {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.reportIndex(count);
        }
    }

    /**
     * force re-enables requests. Queued mode never sends one. The flag is set by
     * PCK_BACKGROUND_AVAILABLE and cleared by the result and by reset.
     */
    public boolean requestBackground(boolean force) {
        if (force) {
            backgroundRequestEnabled = true;
        }
        if (!backgroundRequestEnabled) {
            return false;
        }
        if (queued) {
            return false;
        }
        return sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_BACKGROUND_REQUEST), "".getBytes(), true));
    }

    public final void notifyBookmarksDone() {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.onResume2();
        }
    }

    public void sendWhatsAppBackup(ArrayList<String> selectedIds) {
        WhatsAppBackupScanner scanner = new WhatsAppBackupScanner();
        scanner.computeTotalSize();
        if (shouldCancel(CategoryList.whatsappBackupType)) {
            return;
        }
        BigInteger totalSize = scanner.getTotalSize();
        if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_WHATSAPP_SIZE), totalSize.toString().getBytes(),
                true))) {
            return;
        }
        notifyTotalBytes(CategoryList.whatsappBackupType, totalSize.longValue());
        long fileSize = 0L;
        long sentBytes = 0L;
        int i = 0;
        while (i < scanner.getFileCount()) {
            WhatsAppBackupScanner.FileEntry item = scanner.getFile(i);
            if (shouldCancel(CategoryList.whatsappBackupType)) {
                return;
            }
            if (selectedIds != null && selectedIds.contains(item.path)) {
                sentBytes += item.size;
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(SmartioConfig.KEY_CURRENT_FILE, item.path);
                editor.putLong(SmartioConfig.KEY_CURRENT_OFFSET, 0L);
                editor.commit();
                if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_WHATSAPP_FILE_BEGIN), item.path.getBytes(),
                        true))) {
                    return;
                }
                File file = new File(item.path);
                FileInputStream stream = null;
                boolean failed = true;
                if (file.exists()) {
                    failed = false;
                    try {
                        stream = new FileInputStream(file);
                        fileSize = file.length();
                    } catch (IOException e) {
                        failed = true;
                        e.printStackTrace();
                    }
                }
                if (!failed) {
                    Logger.logInfo(SenderSession.class.toString(), "Index: " + i + ", whatsApp File Size: " + fileSize);
                    boolean aborted = false;
                    try {
                        byte[] buffer = new byte[SmartioConfig.PACKET_SIZE - 1];
                        String pausedFile = prefs.getString(SmartioConfig.KEY_PAUSED_FILE, "");
                        boolean restart = prefs.getBoolean(SmartioConfig.KEY_RESTART_FILE, false);
                        long resumeOffset = 0L;
                        if (item.path.equals(pausedFile)) {
                            if (!remoteStatus.equalsIgnoreCase(SmartioConfig.STATUS_RESTART) && !restart) {
                                resumeOffset = prefs.getLong(SmartioConfig.KEY_PAUSED_OFFSET, 0L);
                            } else if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_RESUME_OFFSET),
                                    (CategoryList.whatsappBackupType + "," + sentBytes).getBytes(), true))) {
                                aborted = true;
                            }
                        }
                        long readTotal = 0L;
                        while (!aborted) {
                            int read = stream.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            if (shouldCancel(CategoryList.whatsappBackupType)) {
                                aborted = true;
                                break;
                            }
                            readTotal += read;
                            if (readTotal <= resumeOffset && readTotal > 0L) {
                                sentBytes += read;
                                continue;
                            }
                            byte[] chunk = AppUtils.copyBytes(buffer, 0, read);
                            addBytesSent(chunk.length);
                            if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_WHATSAPP_DATA), chunk, true))) {
                                aborted = true;
                                break;
                            }
                            sentBytes += read;
                            notifyBytesSent(CategoryList.whatsappBackupType, sentBytes);
                            SharedPreferences.Editor offsetEditor = prefs.edit();
                            offsetEditor.putLong(SmartioConfig.KEY_CURRENT_OFFSET, readTotal);
                            offsetEditor.commit();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            stream.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (aborted) {
                        return;
                    }
                }
                if (shouldCancel(CategoryList.whatsappBackupType)) {
                    return;
                }
                if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_WHATSAPP_FILE_END), item.path.getBytes(),
                        true))) {
                    return;
                }
                notifyFileSent(CategoryList.whatsappBackupType, item.path);
            }
            i++;
            fileSize = 0L;
        }
        if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_WHATSAPP_END), totalSize.toString().getBytes(),
                true))) {
            return;
        }
        notifyCapabilityDone(CategoryList.whatsappBackupType);
    }

    public final void postEstimationStatus(boolean status) {
        handler.post(() -> deliverEstimationStatus(status));
    }

    public final void notifyEndTransfer() {
        if (listener != null) {
            Log.v("PCKEnd", "delegate is not null");
            listener.onBegin();
        }
    }

    public final void notifyEventSent(String eventId) {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.reportEventSent(eventId);
        }
    }

    public void setRemoteName(String remoteName) {
        this.remoteName = remoteName;
    }

    public final void notifyEventCount(int count) {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.reportTotal(count);
        }
    }

    public final void notifySettingSent(String path) {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.reportLabel(path);
        }
    }

    public final void notifyCalendarDone() {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.onCalendarDone();
        }
    }

    public final void notifySettingCount(int count) {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.reportProgress(count);
        }
    }

    /**
     * An empty batch is never reported. The copy keeps the ids the listener received after the
     * caller clears batchIds.
     */
    public final void notifyEventsSent(ArrayList<String> eventIds) {
        if (eventIds.size() == 0) {
            return;
        }
        ArrayList<String> copy = new ArrayList<>(eventIds.size());
        copy.addAll(eventIds);
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.reportSummary(copy);
        }
    }

    public final void notifySettingsDone() {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.onPause2();
        }
    }

    public final void notifyCallLogSent(String stamp) {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.reportCallLogSent(stamp);
        }
    }

    /**
     * Empty batches are dropped. The list is passed without a copy and is cleared by the caller
     * afterwards.
     */
    public final void notifyCallLogsSent(ArrayList<String> stamps) {
        if (stamps.size() == 0) {
            return;
        }
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.reportList(stamps);
        }
    }

    /**
     * Duplicate requests collapse into one entry. The request takes effect at the next
     * shouldCancel check for that capability, which is usually the next item or chunk.
     */
    public void requestCancel(String capability) {
        if (!cancelRequests.contains(capability)) {
            cancelRequests.add(capability);
        }
    }

    public final void notifyCallLogCount(int count) {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.reportCode(count);
        }
    }

    /**
     * Returns true at most once per request, because the entry is removed here. Local handling is
     * posted to the handler before the cancel packet is sent, so the listener callback may run
     * after the packet leaves.
     */
    public final boolean consumeCancelRequest(String capability) {
        if (cancelRequests.contains(capability)) {
            cancelRequests.remove(capability);
            Message2 packet = new Message2(Byte.valueOf(SmartioConfig.PCK_CAPABILITY_CANCEL), capability.getBytes(), true);
            byte[] payload = packet.payload;
            // handleCapabilityCancelled records the elapsed time as key 3 and informs the
            // listener. It runs later on the handler thread.
            handler.post(() -> deliverCapabilityCancelled(payload));
            sendPacket(packet);
            return true;
        }
        return false;
    }

    /**
     * remoteConnected is cleared before posting, so a sender loop on another thread sees
     * isConnected false right away.
     */
    @Override
    public void onConnectionClosed(String host, SocketConnection source) {
        Log.v("SourceActivityl", "4029, connectionDisconnected");
        remoteConnected = false;
        Log.d(SenderSession.class.getName(), "connectionDisconnected: " + host);
        handler.post(() -> deliverDisconnected(host));
    }

    public final void notifyCallLogsDone() {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.onDone();
        }
    }

    public boolean isConnectingOrConnected() {
        SocketConnection connection = this.connection;
        boolean connecting = false;
        if (connection != null) {
            SocketConnection.ConnectionState state = connection.getConnectionState();
            if (state != null) {
                if (state == SocketConnection.ConnectionState.CONNECTED) {
                    return true;
                }
                if (state == SocketConnection.ConnectionState.CONNECTING) {
                    connecting = true;
                }
            }
        }
        return connecting;
    }

    public final void notifySmsSent(String smsId) {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.logDebug(smsId);
        }
    }

    @Override
    public boolean send(ArrayList<Message2> messages) {
        return sendPacketList(messages);
    }

    /**
     * Blocks the calling thread, checking once a second, until the remote confirms this capability
     * with a non-zero write_status or the connection drops. A status of 0 never releases it.
     */
    public final void waitForTargetSave(String capability) {
        App.getInstance().logger.write("Waiting for " + capability + " to received completely: Thread "
                + Thread.currentThread().getName());
        // getInstance() is used here, not this, so the wait follows the connection state of the
        // singleton.
        while (!completedCapabilities.contains(capability) && getInstance().isConnected()) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                App.getInstance().logger.write("InterruptedException for " + capability + " to sleep: " + e.getMessage());
                e.printStackTrace();
            }
        }
        App.getInstance().logger.write("End of " + capability + " to received completely : Thread "
                + Thread.currentThread().getName());
    }

    public final void notifyMmsSent(String mmsId) {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.logTrace(mmsId);
        }
    }

    /**
     * The caller's list itself is passed on, and the caller clears it right after this returns.
     * notifyEventsSent and notifyContactsSent pass copies instead.
     */
    public final void notifySmsBatchSent(ArrayList<String> smsIds) {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.reportNames(smsIds);
        }
    }

    /**
     * Decryption happens before any type is examined, unless App.encryptionDisabled is set.
     * Handled types return true and unknown types return false. SENT_IDS, PAUSE_STATE and
     * ESTIMATION_TIME_RESPONSE return false even though they are handled.
     */
    @Override
    public boolean handlePacket(Message2 message) {
        if (!App.getInstance().encryptionDisabled) {
            message.decrypt();
        }
        // PCK_ACCEPT clears syncSend and restarts the byte counter. onAccepted then starts the
        // heartbeat, and sending the target info is posted after the accept callback.
        if (message.type.byteValue() == SmartioConfig.PCK_ACCEPT) {
            syncSend = false;
            totalBytesSent = 0L;
            App.getInstance().logger.write("get PCK_ACCEPT");
            onAccepted(connection.getRemoteAddress());
            handler.post(() -> sendTargetInfo());
        } else if (message.type.byteValue() == SmartioConfig.PCK_REJECT) {
            Log.v("SourceActivityl", "PCK_REJECT");
            // The host is read before closeSocket, because the posted rejection callback runs
            // later and still needs it.
            String host = connection.getRemoteAddress();
            handler.post(() -> deliverRejected(host));
            connection.closeSocket();
        } else if (message.type.byteValue() == SmartioConfig.PCK_DISCONNECT) {
            disconnected = true;
            App.getInstance().logger.write("AMClient PCK_DISCONNECT, delegate null => " + (this.listener == null));
            handler.post(() -> deliverRemoteDisconnect());
            // Unlike deliverDisconnected, this finishes the current capability right away on the
            // receiving thread, whether or not a listener is set.
            finishCurrentCapability();
        } else if (message.type.byteValue() == SmartioConfig.PCK_REMOTE_STATUS) {
            byte[] payload = message.payload;
            try {
                remoteStatus = new String(payload);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (message.type.byteValue() == SmartioConfig.PCK_DEVICE_NAME) {
            byte[] payload = message.payload;
            handler.post(() -> deliverRemoteName(payload));
        } else if (message.type.byteValue() == SmartioConfig.PCK_TARGET_INFO) {
            String data = new String(message.payload);
            try {
                // Expects "os|sdk|field2|..." split on the literal pipe character. Only fields 0
                // and 2 are stored. With a single field, remoteOs is already updated when the
                // index exception is caught, and remoteAddress keeps its old value.
                String[] pieces = data.split("\\|");
                remoteOs = pieces[0];
                String remoteSdkVersion = pieces[1];
                this.remoteAddress = pieces[2];
                if (pieces.length > 3) {
                    String remoteNumber = pieces[3];
                }
                if (pieces.length > 4) {
                    String remoteAccount = pieces[4];
                }
                if (pieces.length > 5) {
                    String remoteId = pieces[5];
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (message.type.byteValue() == SmartioConfig.PCK_RECEIVER_INFO) {
            String data = new String(message.payload);
            Log.v("Receiver_Info", "data = " + data);
            try {
                // Expects "os|receiverId|transferId". With fewer fields the later assignments are
                // skipped, but remoteOs is already set.
                String[] pieces = data.split("\\|");
                remoteOs = pieces[0];
                SourceSessionManager.setReceiverId(pieces[1]);
                RequestQueue.getInstance().transferId = pieces[2];
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (message.type.byteValue() == SmartioConfig.PCK_PROTOCOL_VERSION) {
            String data = new String(message.payload);
            try {
                // The remote version is stored before the reply goes out. A non-numeric payload
                // throws from parseInt, so neither the store nor the reply happens. The reply goes
                // straight to connection.writeBytes, so this handling assumes socket mode.
                protocolVersion = Integer.parseInt(data);
                Message2 reply = new Message2(Byte.valueOf(SmartioConfig.PCK_PROTOCOL_VERSION),
                        Integer.valueOf(SmartioConfig.PROTOCOL_VERSION).toString().getBytes(), true);
                connection.writeBytes(reply.toBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (message.type.byteValue() == SmartioConfig.PCK_ELAPSED_TIME) {
            String data = new String(message.payload);
            // Milliseconds are truncated to whole seconds before being widened to double; for
            // example, 1999 ms is reported as 1.0.
            double seconds = TimeUnit.MILLISECONDS.toSeconds(AppUtils.toLong(data));
            StatusListener listener = this.listener;
            if (listener != null) {
                listener.reportValue(seconds);
            }
        } else if (message.type.byteValue() == SmartioConfig.PCK_TRANSFER_DURATION) {
            String data = new String(message.payload);
            double seconds = TimeUnit.MILLISECONDS.toSeconds(AppUtils.toLong(data));
            StatusListener listener = this.listener;
            if (listener != null) {
                listener.reportDuration((long) seconds);
            }
        } else if (message.type.byteValue() == SmartioConfig.PCK_REMAINING_TIME) {
            long milliseconds = AppUtils.toLong(new String(message.payload));
            StatusListener listener = this.listener;
            if (listener != null) {
                listener.reportRemaining(TimeUnit.MILLISECONDS.toSeconds(milliseconds));
            }
        } else if (message.type.byteValue() == SmartioConfig.PCK_CAPABILITY_TIME_LEFT) {
            String data = new String(message.payload);
            try {
                JSONObject json = new JSONObject(data);
                String name = JsonHelper.getStringOrEmpty(json, "name");
                long timeLeft = JsonHelper.getLong(json, "time_left");
                StatusListener listener = this.listener;
                if (listener != null) {
                    listener.reportScore(name, timeLeft);
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else if (message.type.byteValue() == SmartioConfig.PCK_ESTIMATED_TIME) {
            byte[] payload = message.payload;
            // A payload that does not parse keeps the previous estimate. idle is still cleared and
            // the listener is still notified.
            try {
                estimatedTime = Double.parseDouble(new String(payload, "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            idle = false;
            App.getInstance().uiHandler.post(() -> deliverEstimatedTime());
        } else if (message.type.byteValue() == SmartioConfig.PCK_DEVICE_ID) {
            handleRemoteDeviceId(message.payload);
        } else if (message.type.byteValue() == SmartioConfig.PCK_SENT_IDS && !syncSend) {
            byte[] payload = message.payload;
            try {
                String data = new String(payload, "UTF-8");
                if (data.length() > 0) {
                    getSentIdsLog();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(SmartioConfig.KEY_SENT_IDS, data);
                    editor.commit();
                    StatusListener listener = this.listener;
                    if (listener != null) {
                        listener.onStop2();
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return false;
        } else if (message.type.byteValue() == SmartioConfig.PCK_PAUSE_STATE) {
            byte[] payload = message.payload;
            try {
                if (Boolean.parseBoolean(new String(payload, "UTF-8"))) {
                    handler.postDelayed(() -> deliverPauseRequest(), 200L);
                    return false;
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(SmartioConfig.KEY_IS_PAUSED, false);
                editor.commit();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return false;
        } else if (message.type.byteValue() == SmartioConfig.PCK_TOKEN) {
            handleRemoteToken(message.payload);
        } else if (message.type.byteValue() == SmartioConfig.PCK_SUPPORTS_SKIP) {
            byte[] payload = message.payload;
            // The flag is set to false before decoding, so only an exact "1" enables skipping and
            // a decoding failure leaves it off.
            supportsSkip = false;
            try {
                supportsSkip = new String(payload, "UTF-8").equals("1");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Logger.logInfo(SenderSession.class.getName(), "isRemoteSupportsSkip: " + supportsSkip);
        } else if (message.type.byteValue() == SmartioConfig.PCK_SUPPORTS_PAUSE) {
            byte[] payload = message.payload;
            supportsPause = false;
            try {
                supportsPause = new String(payload, "UTF-8").equals("1");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Logger.logInfo(SenderSession.class.getName(), "isRemoteSupportsPause: " + supportsPause);
        } else if (message.type.byteValue() == SmartioConfig.PCK_CAPABILITIES) {
            byte[] payload = message.payload;
            handler.post(() -> deliverCapabilities(payload));
        } else if (message.type.byteValue() == SmartioConfig.PCK_PAUSE && !syncSend) {
            notifyRemotePaused();
        } else if (message.type.byteValue() == SmartioConfig.PCK_TRIAL_MODE) {
            handler.post(() -> deliverTrialMode());
        } else if (message.type.byteValue() == SmartioConfig.PCK_BACKGROUND_RESULT) {
            byte[] payload = message.payload;
            boolean allowed;
            try {
                allowed = new String(payload, "UTF-8").equals("1");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                allowed = false;
            }
            // The flag is cleared on every result, so requestBackground(false) sends nothing until
            // PCK_BACKGROUND_AVAILABLE arrives or a forced request re-enables it.
            backgroundRequestEnabled = false;
            notifyBackgroundResult(allowed);
        } else if (message.type.byteValue() == SmartioConfig.PCK_BACKGROUND_RUNNING) {
            // nothing to do on this side
        } else if (message.type.byteValue() == SmartioConfig.PCK_BACKGROUND_AVAILABLE) {
            backgroundRequestEnabled = true;
        } else if (message.type.byteValue() == SmartioConfig.PCK_REMOTE_ACCEPTED) {
            byte[] payload = message.payload;
            try {
                remoteAccepted = new String(payload, "UTF-8").equals("1");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (message.type.byteValue() == SmartioConfig.PCK_END_TRANSFER) {
            Log.v("PCKEnd", "get PCK_END_TRANSFER");
            notifyEndTransfer();
        } else if (message.type.byteValue() == SmartioConfig.PCK_REQUEST_FOR_WAIT) {
            byte[] payload = message.payload;
            try {
                String data = new String(payload);
                App.getInstance().logger.write("PCK_REQUEST_FOR_WAIT, " + data);
                JSONObject json = new JSONObject(data);
                boolean status = JsonHelper.getBoolean(json, "status");
                String text = JsonHelper.getStringOrEmpty(json, "message");
                handler.post(() -> deliverWaitForLoading(status, text));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (message.type.byteValue() == -19) {
            byte[] payload = message.payload;
            try {
                handleInAppStatus(new String(payload));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (message.type.byteValue() == 101) {
            byte[] payload = message.payload;
            try {
                String data = new String(payload);
                Log.v("TargetSaveDone", "PCK_TARGET_CAPABILITY_SAVE_DONE, data => " + data);
                App.getInstance().logger.write("received, PCK_TARGET_CAPABILITY_SAVE_DONE => " + data);
                JSONObject json = new JSONObject(data);
                onTargetSaveDone(JsonHelper.getStringOrEmpty(json, "name"), JsonHelper.getInt(json, "write_status"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (message.type.byteValue() == SmartioConfig.PCK_ESTIMATION_TIME_RESPONSE) {
            byte[] payload = message.payload;
            try {
                String data = new String(payload);
                App.getInstance().logger.write("PCK_ESTIMATION_TIME_RESPONSE => " + data);
                App.getInstance().hasContacts = JsonHelper.loadEstimations(data);
                postEstimationStatus(App.getInstance().hasContacts);
            } catch (Exception e) {
                Log.v("estimationTime", "Exception = " + e.getMessage());
                e.printStackTrace();
            }
            return false;
        } else if (message.type.byteValue() == SmartioConfig.PCK_PERMISSION_SAVE) {
            String data = new String(message.payload);
            permissions = JsonHelper.parsePermissionMap(data);
            notifyPermissions(data);
        } else if (message.type.byteValue() == SmartioConfig.PCK_PACKED) {
            ArrayList<Message2> messages = Message2.unpack(message);
            if (messages != null) {
                for (int i = 0; i < messages.size(); i++) {
                    handlePacket(messages.get(i));
                }
            }
        } else {
            return false;
        }
        return true;
    }

    public final void cancelUpload() {
        Call request = uploadRequest;
        if (request != null) {
            request.cancel();
            uploadRequest = null;
        }
    }

    public final void notifyMmsBatchSent(ArrayList<String> mmsIds) {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.reportBatch(mmsIds);
        }
    }

    public final void notifySmsCount(int count) {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.reportLevel(count);
        }
    }

    @Override
    public void onDebugMessage(String host) {
        notifyConnectionResult(host, false, false);
    }

    /**
     * Runs on the handler thread. The remote list is parsed and trimmed before the listener is
     * told, and this side's capabilities are then sent back over the socket with writeBytes.
     */
    public final void handleCapabilities(byte[] data) {
        remoteCapabilities = new CategoryList(data);
        Logger.logInfo(SenderSession.class.getName(),
                "Received Capabilities: " + remoteCapabilities.getSelected() + ", sending mine back...");
        // When the remote OS equals SmartioConfig.WINDOWS_PHONE_OS, whatsappBackupType is removed
        // from its list. The removal works on the list returned by getList().
        if (getRemoteOs().equals(SmartioConfig.WINDOWS_PHONE_OS)
                && remoteCapabilities.getSelected().contains(CategoryList.whatsappBackupType)) {
            remoteCapabilities.getSelected().remove(CategoryList.whatsappBackupType);
        }
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.onStart2();
        }
        Message2 message = new Message2(Byte.valueOf(SmartioConfig.PCK_CAPABILITIES), localCapabilities.toBytes(), true);
        connection.writeBytes(message.toBytes());
    }

    public final void notifyMmsCount(int count) {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.reportPercent(count);
        }
    }

    public final void notifySmsDone() {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.onFinish();
        }
    }

    public final void handleCapabilityCancelled(byte[] data) {
        try {
            String capability = new String(data, "UTF-8");
            if (listener != null) {
                long elapsed = stopwatch.getElapsed();
                setTime(capability, 3, resuming ? elapsed - getPauseTime(capability) : elapsed);
                listener.onCapabilityCancelled(capability);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public final void notifyMmsDone() {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.onEnd();
        }
    }

    /**
     * A no-op while a connection exists. reset(FALSE) selects socket mode and acquires the wake
     * lock before the new SocketConnection starts with this session as its listener.
     */
    public void startClient() {
        if (connection != null) {
            return;
        }
        pendingCapabilities.clear();
        reset(Boolean.FALSE);
        ArrayList list = CategoryList.getAvailableCategories();
        localCapabilities = new CategoryList((String[]) list.toArray(new String[list.size()]));
        // completedCapabilities is replaced, not cleared, so confirmations from an earlier session
        // are not seen by waitForTargetSave.
        completedCapabilities = new ArrayList<>();
        (connection = new SocketConnection(handler, this)).start();
    }

    /**
     * Handles only queued-mode session requests; failed requests are ignored completely. A
     * JSONException, including a missing "approve" key, drops the whole response, and the
     * listener's onResponse is not called.
     */
    @Override
    public void onRequestCompleted(int requestType, String result, boolean succeeded, Error error) {
        if (succeeded) {
            if (requestType == SmartioConfig.REQUEST_CREATE_SESSION) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    remoteConnected = true;
                    // The new session id is stored before the queue starts. approvalPending and
                    // retryPending both begin as true for the status polling below.
                    String id = sessionId = jsonObject.getString("id");
                    approvalPending = true;
                    retryPending = true;
                    packetQueue.startSession(id);
                    StatusListener listener = this.listener;
                    if (listener != null) {
                        listener.onResponse(requestType, result, succeeded, error);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (requestType == SmartioConfig.REQUEST_SESSION_STATUS) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // "approve" is read before "status", so a response without it is dropped even
                    // when status is "3".
                    String approve = jsonObject.getString("approve");
                    // Status "3" reports through reportFlags only while approval is still pending.
                    // After that it goes to logError, and approvalPending stays false.
                    if (jsonObject.getString("status").equals("3")) {
                        if (approvalPending) {
                            approvalPending = false;
                            StatusListener listener = this.listener;
                            if (listener != null) {
                                listener.reportFlags(sessionId, false, true);
                            }
                        } else {
                            approvalPending = false;
                            StatusListener listener = this.listener;
                            if (listener != null) {
                                listener.logError(sessionId);
                            }
                        }
                    } else if (approve.equals("1")) {
                        packetQueue.startSession(sessionId);
                    } else if (approve.equals("3")) {
                        approvalPending = false;
                        StatusListener listener = this.listener;
                        if (listener != null) {
                            listener.reportFlags(sessionId, false, true);
                        }
                    } else if (approve.equals("2")) {
                        // The first "2" while approval is pending replaces remoteCapabilities with
                        // supportedCapabilitiesJson when that list is non-empty, and reports the
                        // session. An empty or missing list keeps the previous capabilities.
                        if (approvalPending) {
                            approvalPending = false;
                            // The receiver's permissions come with its approval (no packet answers them in queued mode).
                            permissionsJson = JsonHelper.getStringOrEmpty(jsonObject, "permissions");
                            permissions = JsonHelper.parsePermissionMap(permissionsJson);
                            String capsString = JsonHelper.getStringOrEmpty(jsonObject, "supportedCapabilitiesJson");
                            if (capsString.length() > 0) {
                                ArrayList capabilities = JsonHelper.toList(new JSONArray(capsString));
                                if (capabilities != null && capabilities.size() > 0) {
                                    remoteCapabilities = new CategoryList(
                                            (String[]) capabilities.toArray(new String[capabilities.size()]));
                                    Logger.logInfo(SenderSession.class.getName(),
                                            "Received Capabilities: " + remoteCapabilities.getSelected());
                                    StatusListener listener = this.listener;
                                    if (listener != null) {
                                        listener.onStart2();
                                    }
                                }
                            }
                            StatusListener listener = this.listener;
                            if (listener != null) {
                                listener.reportMessage(sessionId);
                            }
                        }
                        // While retryPending is set, every "2" response schedules another queue
                        // restart 3 s later. sendSessionStart clears the flag, which stops these
                        // restarts.
                        if (retryPending) {
                            handler.postDelayed(() -> restartQueueSession(), 3000L);
                        }
                    }
                    StatusListener listener = this.listener;
                    if (listener != null) {
                        listener.onResponse(requestType, result, succeeded, error);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (requestType == SmartioConfig.REQUEST_SESSION_CHECK) {
                try {
                    String status = new JSONObject(result).getString("status");
                    if (status != null && status.equals("3")) {
                        StatusListener listener = this.listener;
                        if (listener != null) {
                            listener.logError(sessionId);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Cancels any in-flight upload, clears the per-session flags and chooses the transport. When
     * useQueue is true it calls stop() first, which releases the wake lock; the lock is then
     * acquired again below.
     */
    public final void reset(Boolean useQueue) {
        Call request = uploadRequest;
        if (request != null) {
            request.cancel();
            uploadRequest = null;
        }
        estimatedTime = 0.0;
        idle = true;
        disconnected = false;
        remoteAccepted = false;
        backgroundRequestEnabled = false;
        trialMode = false;
        // queued is set only here. Every send, connect and capability path branches on it, so it
        // must not change while a capability is being sent.
        queued = useQueue;
        if (queued) {
            stop();
        }
        // This needs getInstance() to have run, because the wake lock exists only on instance.
        // Wake locks are reference-counted by default, and stop() releases one hold per call, so
        // calls to reset and stop have to pair up for the lock to be freed.
        instance.wakeLock.acquire();
    }

    public ArrayList<String> getLocalCapabilities() {
        return localCapabilities.getSelected();
    }

    /**
     * reset(TRUE) calls stop() first, so any old queue or socket is closed before the new queue is
     * created. Remote capabilities are set to the same fixed list as local ones, with no exchange.
     */
    public void startQueueSession() {
        reset(Boolean.TRUE);
        (packetQueue = new PacketQueue()).listener = this;
        ArrayList list = new ArrayList<>();
        if (AppModeHelper.isActive()) {
            list.add(CategoryList.picturesType);
            list.add(CategoryList.videosType);
            list.add(CategoryList.audioType);
            list.add(CategoryList.filesType);
        } else {
            list.add(CategoryList.contactsType);
            list.add(CategoryList.calendarsType);
            list.add(CategoryList.picturesType);
        }
        localCapabilities = new CategoryList((String[]) list.toArray(new String[list.size()]));
        remoteCapabilities = new CategoryList((String[]) list.toArray(new String[list.size()]));
    }

    /**
     * remoteConnected is set before anything else, so isConnected turns true before the accept
     * callback runs. The heartbeat runs only in socket mode.
     */
    public final void onAccepted(String host) {
        remoteConnected = true;
        App.getInstance().logger.write("connectionRequestAcceptedBThread, ahost = " + host);
        handler.post(() -> deliverConnectionAccepted(host));
        // Any earlier heartbeat task and its timer are cancelled first, so only one task sends
        // heartbeats at a time.
        if (!queued) {
            cancelHeartbeat();
            // send a heartbeat when the connection has been quiet for a while
            heartbeatTask = new TimerTask() {
                @Override
                public void run() {
                    if (isConnected()) {
                        // The check runs every 2 s after a 2 s delay. For example, if the last
                        // activity was at 10 s, the check at 12 s sees 2 s and sends nothing, and
                        // the check at 14 s sees 4 s and sends a heartbeat. The task cancels
                        // itself once isConnected is false.
                        if (System.currentTimeMillis() - connection.getLastActivity() >= 3000L) {
                            Message2 heartbeat = new Message2(Byte.valueOf(SmartioConfig.PCK_HEARTBEAT), null);
                            if (!queued && connection != null) {
                                connection.sendTrackingBytes(heartbeat.toBytes());
                            }
                        }
                    } else if (heartbeatTask != null) {
                        cancelHeartbeat();
                    }
                }
            };
            (heartbeatTimer = new Timer()).schedule(heartbeatTask, 2000L, 2000L);
        }
    }

    private void cancelHeartbeat() {
        TimerTask task = heartbeatTask;
        if (task != null) {
            task.cancel();
            heartbeatTask = null;
        }
        Timer timer = heartbeatTimer;
        if (timer != null) {
            timer.cancel();
            heartbeatTimer = null;
        }
    }

    public final void notifyPermissions(String permissionsJson) {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.logNotice(permissionsJson);
        }
    }

    /**
     * Order matters: the upload and heartbeat stop before the transport is closed. Queued mode
     * cancels the remote session unless AppModeHelper is active, and detaches the queue listener
     * before dropping the queue. After this, connection is null, so startClient can create a new
     * one.
     */
    public void stop() {
        cancelUpload();
        cancelHeartbeat();
        if (queued) {
            if (packetQueue != null) {
                // In app mode the remote session is left alone and only the local queue is closed.
                if (!AppModeHelper.isActive()) {
                    packetQueue.cancelSession(sessionId, false);
                }
                packetQueue.close();
                packetQueue.listener = null;
                packetQueue = null;
            }
        } else {
            // Wi-Fi Direct clients are stopped only on API 16 and above.
            if (App.getInstance().transferProtocol == TransferProtocol.WIFI_DIRECT && Build.VERSION.SDK_INT >= 16) {
                getWifiDirectHelper().stopClient(App.getInstance());
            }
            SocketConnection connection = this.connection;
            if (connection != null) {
                connection.disconnect();
                this.connection = null;
            }
        }
        // The wake lock is released at most once per call, and only if it is held.
        PowerManager.WakeLock wakeLock = instance.wakeLock;
        if (wakeLock != null && wakeLock.isHeld()) {
            instance.wakeLock.release();
        }
    }

    public void notifyConnectionResult(String host, boolean deviceId, boolean rejected) {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.reportFlags(host, deviceId, rejected);
        }
    }

    public final void notifyBackgroundResult(boolean allowed) {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.reportState(allowed);
        }
    }

    /**
     * Only a non-zero status records completion. The same capability can be added more than once,
     * and that has no effect on the contains() check.
     */
    public final void onTargetSaveDone(String capability, int status) {
        App.getInstance().logger.write("Target Data Received: " + capability + ", status: " + status + ", Thread: "
                + Thread.currentThread().getName());
        if (status != 0) {
            completedCapabilities.add(capability);
        }
        handler.post(() -> deliverTargetSaveDone(capability, status));
    }

    public final void notifyContactSent(String contactId) {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.reportDetail(contactId);
        }
    }

    /**
     * Saves the byte counter, the capability and a timestamp for resume() before notifying the
     * remote. resuming is cleared so a later send restarts its stopwatch unless paused packets are
     * recorded.
     */
    public void pause() {
        String pausedAtCapability = getCurrentCapability();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("totalBytesToSent", totalBytesSent);
        editor.putString("current_pause_cap", pausedAtCapability);
        editor.putLong("current_pause_cap_time", System.currentTimeMillis());
        editor.commit();
        resuming = false;
        pausedByUser = true;
        saveTimes();
        Message2 message = new Message2(Byte.valueOf(SmartioConfig.PCK_PAUSE), pausedAtCapability.getBytes(), true);
        // With syncSend set this goes through sendPacketSync, which sends nothing in socket mode.
        if (syncSend) {
            sendPacketSync(message);
        } else {
            sendPacket(message);
        }
    }

    /**
     * Stores the elapsed time as key 3 and then closes the first transfer-list row whose name
     * equals currentCapability. If no row matches, only the time is recorded.
     */
    public final void finishCurrentCapability() {
        long elapsed = stopwatch.getElapsed();
        setTime(currentCapability, 3, elapsed);
        int i = 0;
        while (i < App.getInstance().connectionManager.getItemCount()) {
            HashMap item = App.getInstance().connectionManager.getItem(i);
            String capability = (String) item.get(TransferListAdapter.nameKey);
            if (capability == null || !capability.equals(currentCapability)) {
                i++;
                continue;
            }
            Context context;
            int titleId;
            // The row is logged as skipped or as a success depending on skippedKey. Both cases are
            // marked done and reported.
            if (AppUtils.toBoolean(item.get(TransferListAdapter.skippedKey))) {
                context = App.getContext();
                titleId = com.my.hi.data.transfer.client.R.string.skipped;
            } else {
                context = App.getContext();
                titleId = com.my.hi.data.transfer.client.R.string.success;
            }
            NoOpLogger.logEvent(capability,
                    context.getString(titleId) + " " + AppUtils.toNullableString(item.get(TransferListAdapter.currentValKey)) + "/"
                            + AppUtils.toNullableString(item.get(TransferListAdapter.totalValKey)));
            item.put(TransferListAdapter.doneKey, String.valueOf(true));
            item.put(TransferListAdapter.endTimeKey, AppUtils.currentTimeSeconds());
            String sentCount = AppUtils.toNullableString(item.get(TransferListAdapter.currentValKey));
            String totalCount = AppUtils.toNullableString(item.get(TransferListAdapter.totalValKey));
            String startTime = (String) item.get(TransferListAdapter.startTimeKey);
            String endTime = (String) item.get(TransferListAdapter.endTimeKey);
            // The row values are read into locals first, so the posted report sends them even if
            // the row changes later.
            handler.post(() -> reportCapability(capability, sentCount, totalCount, startTime, endTime));
            break;
        }
    }

    public final void notifyContactCount(int count) {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.reportCount(count);
        }
    }

    public ArrayList<String> getRemoteCapabilities() {
        CategoryList remoteCapabilities = this.remoteCapabilities;
        if (remoteCapabilities == null) {
            return new ArrayList<>();
        }
        return remoteCapabilities.getSelected();
    }

    public final void notifyRemotePaused() {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.onClear();
        }
    }

    public final void notifyContactsDone() {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.onContactsDone();
        }
    }

    /**
     * Stores the remote id and replies with this device's id. If the remote supports pause, it
     * then sends exactly one PCK_PAUSE_STATE. TRUE is sent only when this device paused as the
     * sender with this same remote device; every other paused case sends FALSE and clears
     * KEY_IS_PAUSED.
     */
    public final void handleRemoteDeviceId(byte[] data) {
        remoteDeviceId = new String(data);
        Message2 reply = new Message2(Byte.valueOf(SmartioConfig.PCK_DEVICE_ID), DeviceInfo.getDeviceId().getBytes(), true);
        connection.writeBytes(reply.toBytes());
        // isRemoteSupportsPause is always false in queued mode, so no pause state is exchanged
        // over the queue.
        if (isRemoteSupportsPause()) {
            if (Boolean.valueOf(prefs.getBoolean(SmartioConfig.KEY_IS_PAUSED, false))) {
                if (!Boolean.valueOf(prefs.getBoolean(SmartioConfig.KEY_PAUSED_AS_TARGET, false))) {
                    // The comparison is against the device id saved at pause time. A different
                    // receiver never gets a resume offer, and the local pause is dropped.
                    if (getRemoteDeviceId().equals(prefs.getString(SmartioConfig.KEY_PAUSED_DEVICE_ID, ""))) {
                        try {
                            // This sleep blocks whatever thread delivered the message for 300 ms
                            // before TRUE is sent.
                            Thread.sleep(300L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Message2 pauseState = new Message2(Byte.valueOf(SmartioConfig.PCK_PAUSE_STATE),
                                Boolean.TRUE.toString().getBytes(), true);
                        connection.writeBytes(pauseState.toBytes());
                    } else {
                        Message2 pauseState = new Message2(Byte.valueOf(SmartioConfig.PCK_PAUSE_STATE),
                                Boolean.FALSE.toString().getBytes(), true);
                        connection.writeBytes(pauseState.toBytes());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(SmartioConfig.KEY_IS_PAUSED, false);
                        editor.commit();
                    }
                } else {
                    Message2 pauseState = new Message2(Byte.valueOf(SmartioConfig.PCK_PAUSE_STATE),
                            Boolean.FALSE.toString().getBytes(), true);
                    connection.writeBytes(pauseState.toBytes());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(SmartioConfig.KEY_IS_PAUSED, false);
                    editor.commit();
                }
            } else {
                Message2 pauseState = new Message2(Byte.valueOf(SmartioConfig.PCK_PAUSE_STATE),
                        Boolean.FALSE.toString().getBytes(), true);
                connection.writeBytes(pauseState.toBytes());
            }
        }
    }

    public void sendWaitCapability(String capability) {
        sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_CAPABILITY_FOR_WAIT), capability.getBytes()));
    }

    /**
     * Like notifyEventsSent, this copies the list, because sendContacts clears batchIds right
     * after the call.
     */
    public final void notifyContactsSent(ArrayList<String> contactIds) {
        if (contactIds.size() == 0) {
            return;
        }
        ArrayList<String> copy = new ArrayList<>(contactIds.size());
        copy.addAll(contactIds);
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.reportContactsSent(copy);
        }
    }

    /**
     * If decoding fails, remoteName keeps its old value, but this side's name is still sent back.
     * The second argument to getDeviceName is true only in socket mode.
     */
    public final void handleRemoteName(byte[] data) {
        try {
            remoteName = new String(data, "UTF-8");
            App.getInstance().logger.write("Got, Receiver device Name = " + remoteName);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Logger.logInfo(SenderSession.class.getName(), "Received remoteName: " + remoteName + ", sending mine back...");
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.reportAddress(remoteName);
        }
        Message2 message = new Message2(Byte.valueOf(SmartioConfig.PCK_DEVICE_NAME),
                AccountName.getDeviceName(App.getContext(), !queued).getBytes(), true);
        connection.writeBytes(message.toBytes());
    }

    public void requestEstimatedTime() {
        sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_ESTIMATED_TIME), "".getBytes(), true));
    }

    public final void enableTrialMode() {
        trialMode = true;
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.onReset();
        }
    }

    /**
     * The remote token is stored before this device's token is sent back over the socket.
     */
    public final void handleRemoteToken(byte[] data) {
        remoteToken = new String(data);
        Message2 reply = new Message2(Byte.valueOf(SmartioConfig.PCK_TOKEN), UserDeviceStore.getDeviceToken().getBytes(), true);
        connection.writeBytes(reply.toBytes());
    }

    /**
     * Creates the TimeInfo on first use and overwrites the value for that key. Key 3 first holds a
     * start time and is later replaced by a duration.
     */
    public void setTime(String capability, int key, long value) {
        if (!timeInfos.containsKey(capability)) {
            TimeInfo timeInfo = new TimeInfo();
            timeInfos.put(capability, timeInfo);
            Log.v("_timeCalculation", "create object of " + capability);
        }
        timeInfos.get(capability).setValue(key, value);
        Log.v("_timeCalculation", "capability = " + capability + ", type = " + key + ", time = " + value);
    }

    /**
     * A pending cancel request wins first: consumeCancelRequest removes it, reports it locally and
     * sends PCK_CAPABILITY_CANCEL. Otherwise the persisted KEY_IS_PAUSED flag decides. That flag
     * is not consumed, so every sender loop keeps stopping until PCK_PAUSE_STATE false or
     * handleRemoteDeviceId clears it.
     */
    public boolean shouldCancel(String capability) {
        if (consumeCancelRequest(capability)) {
            return true;
        }
        return App.getInstance().prefs.getBoolean(SmartioConfig.KEY_IS_PAUSED, false);
    }

    /**
     * Always false in queued mode, whatever the remote announced.
     */
    public boolean isRemoteSupportsPause() {
        if (queued) {
            return false;
        }
        return supportsPause;
    }

    /**
     * This sends only in queued mode. In socket mode it returns false and sends nothing, so
     * pause() with syncSend set and no queue transmits no PCK_PAUSE.
     */
    public boolean sendPacketSync(Message2 message) {
        if (queued) {
            PacketQueue queue = packetQueue;
            if (queue == null) {
                return false;
            }
            queue.enqueue(message, sessionId);
            // wait until the queue has sent everything
            while (true) {
                PacketQueue current = packetQueue;
                // Polls every 100 ms, twice the interval of sendPacket. It returns true once the
                // queue is empty or has been set to null by stop().
                if (current == null || current.size() <= 0) {
                    return true;
                }
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    public Double getEstimatedTime() {
        return estimatedTime;
    }

    public boolean isRemoteSupportsSkip() {
        if (queued) {
            return false;
        }
        return supportsSkip;
    }

    /**
     * Same blocking behaviour as sendPacket in queued mode. In socket mode it goes through
     * sendCapabilityBytes with the capability name instead of plain sendBytes. The MMS batched
     * path relies on this.
     */
    public boolean sendCapabilityPacket(String capability, Message2 message) {
        if (queued) {
            PacketQueue queue = packetQueue;
            if (queue == null) {
                return false;
            }
            queue.enqueue(message, sessionId);
            while (true) {
                PacketQueue current = packetQueue;
                if (current == null || current.size() <= 0) {
                    return true;
                }
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        SocketConnection connection = this.connection;
        if (connection != null) {
            return connection.sendCommand(capability, message.toBytes());
        }
        return false;
    }

    /**
     * An empty capability falls back to the first local capability and stores it. pause()
     * therefore always sends some capability name.
     */
    public String getCurrentCapability() {
        if (TextUtils.isEmpty(currentCapability)) {
            currentCapability = (String) localCapabilities.getSelected().get(0);
        }
        return currentCapability;
    }

    /**
     * After loading, the saved copies are removed, so each saved state is restored at most once.
     */
    public final void loadTimes() {
        timeInfos = (HashMap<String, TimeInfo>) JsonHelper
                .parseTimeInfoMap(App.getInstance().prefs.getString("sender" + SmartioConfig.KEY_TIME_INFOS, ""));
        stopwatch = JsonHelper.parseServerSettings(App.getInstance().prefs.getString("sender" + SmartioConfig.KEY_STOPWATCH, ""));
        PrefsStore.getInstance().remove("sender" + SmartioConfig.KEY_TIME_INFOS);
        PrefsStore.getInstance().remove("sender" + SmartioConfig.KEY_STOPWATCH);
    }

    /**
     * In queued mode this blocks until the whole PacketQueue is empty, not only this message, and
     * polls every 50 ms. It also returns true if packetQueue becomes null while waiting, so a
     * stop() during the wait looks like success to the caller. Each sender loop therefore checks
     * shouldCancel or isConnected separately. In socket mode the result is connection.sendBytes,
     * and a null connection gives false, which makes every sender loop return early.
     */
    public boolean sendPacket(Message2 message) {
        if (queued) {
            PacketQueue queue = packetQueue;
            if (queue == null) {
                return false;
            }
            queue.enqueue(message, sessionId);
            // The loop exits only when the queue is empty or removed. Nothing bounds how long it
            // waits, so a queue that never drains holds the calling thread here indefinitely.
            while (true) {
                PacketQueue current = packetQueue;
                if (current == null || current.size() <= 0) {
                    return true;
                }
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        SocketConnection connection = this.connection;
        if (connection != null) {
            return connection.sendBytes(message.toBytes());
        }
        return false;
    }

    /**
     * A capability with no recorded times has 0 pause time, so the resuming subtraction leaves the
     * elapsed time unchanged.
     */
    public long getPauseTime(String capability) {
        TimeInfo timeInfo = timeInfos.get(capability);
        if (timeInfo != null) {
            return timeInfo.getPauseTime();
        }
        return 0L;
    }

    /**
     * The keys get a "sender" prefix. loadTimes reads and deletes the same keys, so any change to
     * the prefix has to be made in both places.
     */
    public final void saveTimes() {
        JsonHelper.saveMap(timeInfos, "sender" + SmartioConfig.KEY_TIME_INFOS);
        JsonHelper.saveStopwatch("sender" + SmartioConfig.KEY_STOPWATCH, stopwatch);
    }

    /**
     * The messages are combined into one packed message, so a list goes through a single
     * sendPacket. A packing failure counts as a failed send.
     */
    public boolean sendPacketList(ArrayList<Message2> messages) {
        try {
            return sendPacket(Message2.pack(messages));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public P2pPeerDiscovery getWifiDirectHelper() {
        return wifiDirectHelper;
    }

    /**
     * On a socket, blocks until the remote confirms the save or the connection drops. It must run off the
     * thread that delivers incoming messages, because that thread adds the confirmation.
     */
    public void sendCapabilityAndWait(String capability, ArrayList<String> selectedIds) {
        sendCapability(capability, selectedIds);
        // Queued mode is one-way: no save confirmation comes back through the relay.
        if (!queued) {
            waitForTargetSave(capability);
        }
    }

    public final void notifyPurchaseStatus(boolean waitForReceiver, int purchaseStatus) {
        Log.v("InAppPurchase", "delegate is null => " + (this.listener == null));
        StatusListener listener = this.listener;
        String listenerType = listener instanceof SRDashboardActivity ? SRDashboardActivity.class.getSimpleName()
                : listener instanceof SourceActivity ? SourceActivity.class.getSimpleName() : "empty";
        App.getInstance().logger.write("delegate is instance of => " + listenerType);
        StatusListener current = this.listener;
        if (current != null) {
            current.reportPurchaseStatus(waitForReceiver, purchaseStatus);
        }
    }

    /**
     * An empty or null map denies every capability, and a capability that is missing from the map
     * is denied.
     */
    public boolean hasPermission(String capability) {
        HashMap<String, Boolean> permissions = this.permissions;
        if (permissions != null && permissions.size() >= 1) {
            Boolean allowed = permissions.get(capability);
            return allowed != null && allowed.booleanValue();
        }
        return false;
    }

    /**
     * Each app is sent as its own BEGIN/DATA/END group keyed by index i, followed by a 5 ms sleep.
     * Apps whose package name is in selectedIds are left out but still counted.
     */
    public void sendApps(ArrayList<String> selectedIds) {
        boolean trialMode = this.trialMode;
        int i = 0;
        ArrayList<GRApplication> apps = InstalledAppsHelper.getInstalledUserApps(trialMode ? 2 : 0);
        if (shouldCancel(CategoryList.applicationsType)) {
            return;
        }
        if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_APPS_COUNT),
                Integer.valueOf(apps.size()).toString().getBytes(), true))) {
            return;
        }
        notifyAppCount(apps.size());
        for (; i < apps.size(); i++) {
            GRApplication application = apps.get(i);
            if (shouldCancel(CategoryList.applicationsType)) {
                return;
            }
            if (selectedIds == null || !selectedIds.contains(application.getPkgName())) {
                Message2 beginPacket = new Message2(Byte.valueOf(SmartioConfig.PCK_APP_BEGIN),
                        Integer.valueOf(i).toString().getBytes(), true);
                String appJson = application.jsonString();
                addBytesSent(appJson.length());
                Message2 dataPacket = new Message2(Byte.valueOf(SmartioConfig.PCK_APP_DATA), appJson.getBytes(), true);
                Message2 endPacket = new Message2(Byte.valueOf(SmartioConfig.PCK_APP_END),
                        Integer.valueOf(i).toString().getBytes(), true);
                ArrayList<Message2> messages = new ArrayList<>();
                messages.add(beginPacket);
                messages.add(dataPacket);
                messages.add(endPacket);
                if (!sendPacketList(messages)) {
                    return;
                }
                notifyAppSent(application.getPkgName());
                // The 5 ms pause after each app is kept between groups. Removing it changes how
                // quickly groups reach the remote.
                try {
                    Thread.sleep(5L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_APPS_END),
                Integer.valueOf(apps.size()).toString().getBytes(), true))) {
            return;
        }
        notifyAppsDone();
    }

    public final void onWaitForLoading(boolean loading, String message) {
        Log.v("ContactLoading", "waitForLoading, status = " + loading + ", message = " + message);
        this.contactsLoading = loading;
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.reportWaitForLoading(loading, message);
        }
    }

    public String getRemoteDeviceId() {
        return remoteDeviceId;
    }

    /**
     * When the remote reports the same OS name, AUDIO_COUNT carries the total bytes and progress
     * is reported in bytes. Otherwise it carries the item count, and progress is reported per
     * file.
     */
    public void sendAudio(ArrayList<String> selectedIds) {
        MediaFileIndex index = new MediaFileIndex();
        index.load(MediaFileIndex.MediaType.kASSET_AUDIO, this.trialMode ? 2 : 0);
        if (shouldCancel(CategoryList.audioType)) {
            return;
        }
        // getRemoteOs returns "NA" when remoteOs is empty, so before any info packet sameOs is
        // false unless the local OS name is "NA".
        boolean sameOs = getRemoteOs().equals(DeviceInfo.getOsName(false));
        BigInteger totalSize = index.getTotalSize();
        Message2 countPacket;
        if (sameOs) {
            countPacket = new Message2(Byte.valueOf(SmartioConfig.PCK_AUDIO_COUNT), totalSize.toString().getBytes(), true);
        } else {
            countPacket = new Message2(Byte.valueOf(SmartioConfig.PCK_AUDIO_COUNT),
                    Integer.valueOf(index.getItemCount()).toString().getBytes(), true);
        }
        if (!sendPacket(countPacket)) {
            return;
        }
        if (sameOs) {
            notifyTotalBytes(CategoryList.audioType, totalSize.longValue());
        } else {
            notifyAudioTotal(index.getItemCount(), totalSize.longValue());
        }
        long fileSize = 0L;
        long sentBytes = 0L;
        int i = 0;
        while (i < index.getItemCount()) {
            MediaFileIndex.MediaFileItem entry = index.getItem(i);
            if (shouldCancel(CategoryList.audioType)) {
                return;
            }
            if (selectedIds != null && selectedIds.contains(entry.path)) {
                sentBytes += BigInteger.valueOf(entry.size).longValue();
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(SmartioConfig.KEY_CURRENT_FILE, entry.name);
                editor.putLong(SmartioConfig.KEY_CURRENT_OFFSET, 0L);
                editor.commit();
                ArrayList<Message2> beginPackets = new ArrayList<>();
                beginPackets.add(new Message2(Byte.valueOf(SmartioConfig.PCK_AUDIO_BEGIN), entry.name.getBytes(), true));
                beginPackets.add(new Message2(Byte.valueOf(SmartioConfig.PCK_FILE_PATH), entry.path.getBytes(), true));
                if (!sendPacketList(beginPackets)) {
                    return;
                }
                File file = new File(entry.path);
                FileInputStream stream = null;
                boolean failed = true;
                if (file.exists()) {
                    failed = false;
                    try {
                        stream = new FileInputStream(file);
                        fileSize = file.length();
                    } catch (IOException e) {
                        failed = true;
                        e.printStackTrace();
                    }
                }
                if (!failed) {
                    Logger.logInfo(SenderSession.class.toString(), "Index: " + i + ", Audio Size: " + fileSize);
                    boolean aborted = false;
                    try {
                        byte[] buffer = new byte[SmartioConfig.PACKET_SIZE - 1];
                        String pausedFile = prefs.getString(SmartioConfig.KEY_PAUSED_FILE, "");
                        boolean restart = prefs.getBoolean(SmartioConfig.KEY_RESTART_FILE, false);
                        long resumeOffset = 0L;
                        // Pause matching is by entry name, because KEY_CURRENT_FILE holds the name
                        // for audio.
                        if (entry.name.equals(pausedFile)) {
                            if (!remoteStatus.equalsIgnoreCase(SmartioConfig.STATUS_RESTART) && !restart) {
                                resumeOffset = prefs.getLong(SmartioConfig.KEY_PAUSED_OFFSET, 0L);
                            } else if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_RESUME_OFFSET),
                                    (CategoryList.audioType + "," + sentBytes).getBytes(), true))) {
                                aborted = true;
                            }
                        }
                        long readTotal = 0L;
                        while (!aborted) {
                            int read = stream.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            if (shouldCancel(CategoryList.audioType)) {
                                aborted = true;
                                break;
                            }
                            readTotal += read;
                            if (readTotal <= resumeOffset && readTotal > 0L) {
                                sentBytes += read;
                                continue;
                            }
                            byte[] chunk = AppUtils.copyBytes(buffer, 0, read);
                            addBytesSent(chunk.length);
                            if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_AUDIO_DATA), chunk, true))) {
                                aborted = true;
                                break;
                            }
                            sentBytes += read;
                            if (sameOs) {
                                notifyBytesSent(CategoryList.audioType, sentBytes);
                            }
                            SharedPreferences.Editor offsetEditor = prefs.edit();
                            offsetEditor.putLong(SmartioConfig.KEY_CURRENT_OFFSET, readTotal);
                            offsetEditor.commit();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            stream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (aborted) {
                        return;
                    }
                }
                if (shouldCancel(CategoryList.audioType)) {
                    return;
                }
                Message2 endPacket = new Message2(Byte.valueOf(SmartioConfig.PCK_AUDIO_END), entry.name.getBytes(), true);
                Message2 fileEndPacket = new Message2(Byte.valueOf(SmartioConfig.PCK_AUDIO_FILE_END), entry.name.getBytes(),
                        true);
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(entry.bucket);
                String infoJson = jsonArray.toString();
                addBytesSent(infoJson.length());
                Message2 infoPacket = new Message2(Byte.valueOf(SmartioConfig.PCK_AUDIO_DATA), infoJson.getBytes(), true);
                Message2 pathPacket = new Message2(Byte.valueOf(SmartioConfig.PCK_AUDIO_PATH), entry.path.getBytes(), true);
                ArrayList<Message2> endPackets = new ArrayList<>();
                endPackets.add(endPacket);
                endPackets.add(fileEndPacket);
                endPackets.add(infoPacket);
                endPackets.add(pathPacket);
                if (!sendPacketList(endPackets)) {
                    return;
                }
                if (sameOs) {
                    notifyFileSent(CategoryList.audioType, entry.name);
                } else {
                    notifyAudioSent(entry.path, entry.size, sentBytes);
                }
            }
            i++;
            fileSize = 0L;
        }
        // AUDIO_DONE carries a fresh total size, whichever form AUDIO_COUNT used.
        if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_AUDIO_DONE), index.getTotalSize().toString().getBytes(),
                true))) {
            return;
        }
        notifyAudioDone();
    }

    /**
     * Joins the names with commas; for example, ["a","b"] gives "a,b". An empty list sends an
     * empty payload.
     */
    public boolean sendSelectedCapabilities(ArrayList<String> capabilities) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < capabilities.size(); i++) {
            if (i != 0) {
                builder.append(",");
            }
            builder.append(capabilities.get(i));
        }
        boolean sent = sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_SELECTED_CAPABILITIES),
                builder.toString().getBytes(), true));
        if (queued && sent) {
            notifyPermissions(permissionsJson);
        }
        return sent;
    }

    public String getRemoteAddress() {
        return AppUtils.isEmptyString(remoteAddress) ? "NA" : remoteAddress;
    }

    /**
     * Bookmarks are batched 15 per JSON array when batching is supported. Otherwise each bookmark
     * is its own packed BEGIN/DATA/END group keyed by index.
     */
    public void sendBookmarks(ArrayList<String> selectedIds) {
        boolean trialMode = this.trialMode;
        int i = 0;
        ArrayList<BookmarkModel> bookmarks = BookmarkHelper.getBookmarks(trialMode ? 2 : 0);
        if (shouldCancel(CategoryList.bookmarksType)) {
            return;
        }
        if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_BOOKMARKS_COUNT),
                Integer.valueOf(bookmarks.size()).toString().getBytes(), true))) {
            return;
        }
        notifyBookmarkCount(bookmarks.size());
        JSONArray jsonArray = new JSONArray();
        ArrayList<String> batchIds = new ArrayList<>();
        for (; i < bookmarks.size(); i++) {
            BookmarkModel model = bookmarks.get(i);
            if (shouldCancel(CategoryList.bookmarksType)) {
                return;
            }
            if (selectedIds == null || !selectedIds.contains(model.getID())) {
                if (supportsBatching()) {
                    batchIds.add(model.getID());
                    jsonArray.put(model.jsonString());
                    if (jsonArray.length() >= 15) {
                        addBytesSent(jsonArray.toString().length());
                        if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_BOOKMARK_DATA),
                                jsonArray.toString().getBytes(), true))) {
                            return;
                        }
                        notifyBookmarksSent(batchIds);
                        jsonArray = new JSONArray();
                        batchIds.clear();
                    }
                } else {
                    Message2 beginPacket = new Message2(Byte.valueOf(SmartioConfig.PCK_BOOKMARK_BEGIN),
                            Integer.valueOf(i).toString().getBytes(), true);
                    String bookmarkJson = model.jsonString();
                    addBytesSent(bookmarkJson.length());
                    Message2 dataPacket = new Message2(Byte.valueOf(SmartioConfig.PCK_BOOKMARK_DATA),
                            bookmarkJson.getBytes(), true);
                    Message2 endPacket = new Message2(Byte.valueOf(SmartioConfig.PCK_BOOKMARK_END),
                            Integer.valueOf(i).toString().getBytes(), true);
                    ArrayList<Message2> messages = new ArrayList<>();
                    messages.add(beginPacket);
                    messages.add(dataPacket);
                    messages.add(endPacket);
                    if (!sendPacketList(messages)) {
                        return;
                    }
                    notifyBookmarkSent(model.getID());
                }
            }
        }
        if (supportsBatching() && jsonArray.length() > 0) {
            addBytesSent(jsonArray.toString().length());
            if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_BOOKMARK_DATA), jsonArray.toString().getBytes(),
                    true))) {
                return;
            }
            notifyBookmarksSent(batchIds);
            jsonArray = new JSONArray();
            batchIds.clear();
        }
        if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_BOOKMARKS_END),
                Integer.valueOf(bookmarks.size()).toString().getBytes(), true))) {
            return;
        }
        notifyBookmarksDone();
    }

    public String getRemoteName() {
        return remoteName;
    }

    /**
     * The event count is loaded first only for the COUNT and END packets. The events themselves
     * are read per calendar from the provider cursors, so the count sent and the events sent can
     * differ.
     */
    public final void sendCalendar(ArrayList<String> selectedIds) {
        calendarHelper = new CalendarHelper();
        Stopwatch countStopwatch = Stopwatch.create();
        // The count query takes less than 1 ms if empty; its duration is stored as key 1, as in
        // sendPhotos.
        int eventCount = calendarHelper.loadEventCount(trialMode ? 2 : 0, false);
        long countTime = countStopwatch.getElapsed();
        setTime(CategoryList.calendarsType, 1, countTime);
        int transferLimit;
        if (trialMode) {
            transferLimit = 2;
        } else {
            transferLimit = -1;
        }
        if (shouldCancel(CategoryList.calendarsType)) {
            return;
        }
        if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_EVENTS_COUNT),
                Integer.valueOf(eventCount).toString().getBytes(), true))) {
            return;
        }
        notifyEventCount(eventCount);
        if (!this.resuming || !hasPausedPackets(CategoryList.calendarsType)) {
            stopwatch.restart();
            setTime(CategoryList.calendarsType, 3, stopwatch.getStartTime());
        }
        Log.v("sender_time", "calendar start time = " + stopwatch.getStartTime());
        HashMap<String, ArrayList<Message2>> messageMap = new HashMap<>();
        JSONArray jsonArray = new JSONArray();
        ArrayList<String> batchIds = new ArrayList<>();
        ContentResolver resolver = App.getContext().getContentResolver();
        // The permission check runs after the count packet has gone out. Without the permission
        // (or calendars) the remote gets EVENTS_END with no events, and the listener is told
        // calendar is done.
        if (ContextCompat.checkSelfPermission(App.getContext(), "android.permission.READ_CALENDAR") != 0) {
            sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_EVENTS_END), "0".getBytes(), true));
            notifyCalendarDone();
            return;
        }
        Cursor calendarCursor = resolver.query(CalendarContract.Calendars.CONTENT_URI, null, null, null, null);
        Log.v("calendar_issue", "start send calendar");
        if (calendarCursor == null) {
            sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_EVENTS_END), "0".getBytes(), true));
            notifyCalendarDone();
            return;
        }
        int count = 0;
        int transferCounter = 0;
        int index = 0;
        while (calendarCursor.moveToNext()) {
            long calendarId = calendarCursor.getLong(calendarCursor.getColumnIndex("_id"));
            String calendarName = calendarCursor.getString(calendarCursor.getColumnIndex("name"));
            String calendarDisplayName = calendarCursor.getString(calendarCursor.getColumnIndex("calendar_displayName"));
            String calendarColor = String.valueOf(calendarCursor.getInt(calendarCursor.getColumnIndex("calendar_color")));
            // account_type "LOCAL" marks the event as local (1); anything else gives 0.
            int local = calendarCursor.getString(calendarCursor.getColumnIndex("account_type")).equals("LOCAL") ? 1 : 0;
            Cursor eventsCursor = resolver.query(CalendarContract.Events.CONTENT_URI, null, "calendar_id = ?",
                    new String[]{"" + calendarId}, null);
            while (eventsCursor.moveToNext()) {
                count++;
                Log.v("trial_issue", "transfer_counter = " + transferCounter + ",  transfer_limit = " + transferLimit);
                // The counter spans all calendars. In trial mode, once two events are taken, every
                // later calendar breaks on its first event, but count has already been incremented
                // for that iteration.
                if (transferLimit == 2 && transferCounter == 2) {
                    break;
                }
                transferCounter++;
                EventModel model = new EventModel();
                model.setCalendarName(calendarName);
                model.setCalendarDisplayName(calendarDisplayName);
                model.setCalendarColor(calendarColor);
                model.setLocal(local);
                EventModel event = CalendarHelper.fillEventModel(eventsCursor, model, selectedIds);
                if (shouldCancel(CategoryList.calendarsType)) {
                    eventsCursor.close();
                    calendarCursor.close();
                    return;
                }
                // Skipped events still advance index, so unbatched begin and end ids keep counting
                // every event seen.
                if (selectedIds != null && selectedIds.contains(event.getReferenceId())) {
                    index++;
                    continue;
                }
                if (supportsBatching()) {
                    batchIds.add(event.getReferenceId());
                    jsonArray.put(event.jsonString());
                    // Events are flushed every 25 when batching. Without batching, groups of 15
                    // are sent in hash order, the same as the SMS path.
                    if (jsonArray.length() >= 25) {
                        addBytesSent(jsonArray.toString().length());
                        if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_EVENT_DATA),
                                jsonArray.toString().getBytes(), true))) {
                            eventsCursor.close();
                            calendarCursor.close();
                            return;
                        }
                        notifyEventsSent(batchIds);
                        jsonArray = new JSONArray();
                        batchIds.clear();
                    }
                } else {
                    ArrayList<Message2> messages = new ArrayList<>();
                    messages.add(new Message2(Byte.valueOf(SmartioConfig.PCK_EVENT_BEGIN),
                            Integer.valueOf(index).toString().getBytes(), true));
                    String eventJson = event.jsonString();
                    addBytesSent(eventJson.length());
                    messages.add(new Message2(Byte.valueOf(SmartioConfig.PCK_EVENT_DATA), eventJson.getBytes(), true));
                    messages.add(new Message2(Byte.valueOf(SmartioConfig.PCK_EVENT_END),
                            Integer.valueOf(index).toString().getBytes(), true));
                    messageMap.put(event.getReferenceId(), messages);
                    if (messageMap.size() >= 15) {
                        for (String refId : messageMap.keySet()) {
                            if (!sendPacketList(messageMap.get(refId))) {
                                eventsCursor.close();
                                calendarCursor.close();
                                return;
                            }
                            notifyEventSent(refId);
                        }
                        messageMap.clear();
                    }
                }
                index++;
            }
            if (!eventsCursor.isClosed()) {
                eventsCursor.close();
            }
        }
        if (!calendarCursor.isClosed()) {
            calendarCursor.close();
        }
        if (supportsBatching()) {
            if (jsonArray.length() > 0) {
                addBytesSent(jsonArray.toString().length());
                if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_EVENT_DATA), jsonArray.toString().getBytes(),
                        true))) {
                    return;
                }
                notifyEventsSent(batchIds);
                jsonArray = new JSONArray();
                batchIds.clear();
            }
        } else if (messageMap.size() > 0) {
            for (String refId : messageMap.keySet()) {
                if (!sendPacketList(messageMap.get(refId))) {
                    return;
                }
                notifyEventSent(refId);
            }
            messageMap.clear();
        }
        Log.v("calendar_issue", "count = " + count);
        Log.v("calendar_issue", "end sending calendar");
        // EVENTS_END carries the preloaded eventCount, not the number of events actually sent.
        if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_EVENTS_END),
                Integer.valueOf(eventCount).toString().getBytes(), true))) {
            return;
        }
        long elapsed = stopwatch.getElapsed();
        long sendTime = this.resuming ? elapsed - getPauseTime(CategoryList.calendarsType) : elapsed;
        setTime(CategoryList.calendarsType, 3, sendTime);
        notifyCalendarDone();
    }

    public String getRemoteOs() {
        return AppUtils.isEmptyString(remoteOs) ? "NA" : remoteOs;
    }

    /**
     * Call logs are keyed by their unique stamp and batched 15 per array, following the same rules
     * as bookmarks.
     */
    public void sendCallLogs(ArrayList<String> selectedIds) {
        boolean trialMode = this.trialMode;
        int i = 0;
        ArrayList<CallLogModel> callLogs = CallLogHelper.getRecentCallLogs(trialMode ? 2 : 0);
        if (shouldCancel(CategoryList.callLogType)) {
            return;
        }
        if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_CALL_LOGS_COUNT),
                Integer.valueOf(callLogs.size()).toString().getBytes(), true))) {
            return;
        }
        notifyCallLogCount(callLogs.size());
        JSONArray jsonArray = new JSONArray();
        ArrayList<String> batchIds = new ArrayList<>();
        for (; i < callLogs.size(); i++) {
            CallLogModel model = callLogs.get(i);
            if (shouldCancel(CategoryList.callLogType)) {
                return;
            }
            if (selectedIds == null || !selectedIds.contains(model.getUniqueStamp())) {
                if (supportsBatching()) {
                    batchIds.add(model.getUniqueStamp());
                    jsonArray.put(model.jsonString());
                    Log.v("TAG3241", "array => " + jsonArray.toString());
                    if (jsonArray.length() >= 15) {
                        addBytesSent(jsonArray.toString().length());
                        if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_CALL_LOG_DATA),
                                jsonArray.toString().getBytes(), true))) {
                            return;
                        }
                        notifyCallLogsSent(batchIds);
                        jsonArray = new JSONArray();
                        batchIds.clear();
                    }
                } else {
                    Message2 beginPacket = new Message2(Byte.valueOf(SmartioConfig.PCK_CALL_LOG_BEGIN),
                            Integer.valueOf(i).toString().getBytes(), true);
                    String callLogJson = model.jsonString();
                    addBytesSent(callLogJson.length());
                    Message2 dataPacket = new Message2(Byte.valueOf(SmartioConfig.PCK_CALL_LOG_DATA),
                            callLogJson.getBytes(), true);
                    Message2 endPacket = new Message2(Byte.valueOf(SmartioConfig.PCK_CALL_LOG_END),
                            Integer.valueOf(i).toString().getBytes(), true);
                    ArrayList<Message2> messages = new ArrayList<>();
                    messages.add(beginPacket);
                    messages.add(dataPacket);
                    messages.add(endPacket);
                    if (!sendPacketList(messages)) {
                        return;
                    }
                    notifyCallLogSent(model.getUniqueStamp());
                }
            }
        }
        if (supportsBatching() && jsonArray.length() > 0) {
            addBytesSent(jsonArray.toString().length());
            if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_CALL_LOG_DATA), jsonArray.toString().getBytes(),
                    true))) {
                return;
            }
            notifyCallLogsSent(batchIds);
            jsonArray = new JSONArray();
            batchIds.clear();
        }
        if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_CALL_LOGS_END),
                Integer.valueOf(callLogs.size()).toString().getBytes(), true))) {
            return;
        }
        notifyCallLogsDone();
    }

    public final void notifyPauseRequested() {
        Log.v("IAMClientPauseView", "IAMClientPauseView");
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.onPauseRequested();
        }
    }

    public String getRemoteToken() {
        return remoteToken;
    }

    /**
     * Uses flag 1.
     */
    public boolean connect(String host) {
        return connectWithFlag(host, 1);
    }

    /**
     * Formats the ids as quoted values with a trailing comma; for example, ids 4 and 7 give: data
     * ->"4","7",
     */
    public String getSentIdsLog() {
        StringBuilder builder = new StringBuilder();
        builder.append("data ->");
        Iterator<String> iterator = sentIds.iterator();
        while (iterator.hasNext()) {
            builder.append("\"" + iterator.next() + "\",");
        }
        return builder.toString();
    }

    /**
     * Queued mode always returns true after asking the queue. The flag is passed on only on the
     * socket path.
     */
    public boolean connectWithFlag(String host, int flag) {
        App.getInstance().logger.write("Sending Connection Request: " + host);
        if (queued) {
            packetQueue.request(host);
            return true;
        }
        return connection.postStatus(host, SmartioConfig.CONNECT_CODE, flag);
    }

    public TimeInfo getTimeInfo(String capability) {
        return timeInfos.get(capability);
    }

    /**
     * Waits while the remote has asked this side to wait for contact loading, checking for a
     * cancel every 900 ms. Skipped contacts do not add to the stopwatch, because it is restarted
     * per contact and accumulated only for contacts that are sent.
     */
    public final void sendContacts(ArrayList<String> selectedIds) {
        if (shouldCancel(CategoryList.contactsType)) {
            return;
        }
        App.getInstance().logger.write("sendContacts");
        ArrayList<String> skippedIds = new ArrayList<>();
        App.getInstance().logger.write("start waiting of contacts loading from Receiver Side");
        // contactsLoading is set and cleared only by PCK_REQUEST_FOR_WAIT. Without a cancel or a
        // "status": false message this loop does not end.
        while (contactsLoading) {
            try {
                Thread.sleep(900L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (shouldCancel(CategoryList.contactsType)) {
                return;
            }
        }
        App.getInstance().logger.write("stop waiting of contacts loading from Receiver Side");
        // Duplicates are removed through a HashSet. The list is used only for contains(), so the
        // order it loses does not matter.
        if (selectedIds != null) {
            HashSet<String> uniqueIds = new HashSet<>(selectedIds);
            selectedIds = new ArrayList<>(uniqueIds);
        }
        if (trialMode) {
            App.getInstance().contactLoader.trimContactIds();
        }
        if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_CONTACTS_COUNT),
                Integer.valueOf(App.getInstance().contactLoader.getContactCount()).toString().getBytes()))) {
            return;
        }
        notifyContactCount(App.getInstance().contactLoader.getContactCount());
        MessageQueue batch = new MessageQueue(this, SmartioConfig.PACKET_SIZE);
        JSONArray jsonArray = new JSONArray();
        ArrayList<String> batchIds = new ArrayList<>();
        for (int i = 0; i < App.getInstance().contactLoader.getContactCount(); i++) {
            stopwatch.restart();
            if (shouldCancel(CategoryList.contactsType)) {
                return;
            }
            String contactId = App.getInstance().contactLoader.getContactId(i).toString();
            if (selectedIds != null && selectedIds.contains(contactId)) {
                skippedIds.add(contactId);
            } else {
                Contact contact = App.getInstance().contactLoader.loadContact(App.getInstance().contactLoader.getContactId(i),
                        selectedIds);
                // Every contact that is not skipped is recorded before its packet is sent, so
                // sentIds can include a contact whose send then fails.
                sentIds.add(String.valueOf(contact.getReferenceId()));
                if (supportsBatching()) {
                    Bitmap photo = App.getInstance().contactLoader.loadPhoto(contact);
                    // Photos are attached only in socket mode. Queued transfers send contacts
                    // without pictures.
                    if (photo != null && !queued) {
                        contact.setStringPicture64(Base64Utils.encodeBitmap(photo));
                    }
                    batchIds.add("" + contact.getReferenceId());
                    jsonArray.put(contact.jsonString());
                    // When batching, contacts are flushed every 10, and the remainder is sent
                    // after the loop.
                    if (jsonArray.length() >= 10) {
                        addBytesSent(jsonArray.toString().length());
                        if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_CONTACT_DATA),
                                jsonArray.toString().getBytes(), true))) {
                            return;
                        }
                        notifyContactsSent(batchIds);
                        jsonArray = new JSONArray();
                        batchIds.clear();
                    }
                } else {
                    batch.add(new Message2(Byte.valueOf(SmartioConfig.PCK_CONTACT_BEGIN),
                            Integer.valueOf(i).toString().getBytes()));
                    String contactJson = contact.jsonString();
                    addBytesSent(contactJson.length());
                    batch.add(new Message2(Byte.valueOf(SmartioConfig.PCK_CONTACT_DATA), contactJson.getBytes()));
                    batch.add(new Message2(Byte.valueOf(SmartioConfig.PCK_CONTACT_JSON_END),
                            Integer.valueOf(i).toString().getBytes()));
                    batch.add(new Message2(Byte.valueOf(SmartioConfig.PCK_CONTACT_PHOTO_BEGIN),
                            Integer.valueOf(i).toString().getBytes()));
                    Bitmap photo = App.getInstance().contactLoader.loadPhoto(contact);
                    if (photo != null && !queued) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality argument 100 has no effect on the
                        // output.
                        photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] photoData = stream.toByteArray();
                        try {
                            stream.close();
                        } catch (Exception ignored) {
                        }
                        Logger.logInfo(SenderSession.class.toString(),
                                "Contact Index: " + i + ", Image Size: " + photoData.length);
                        // Chunks leave room for the type byte in a PACKET_SIZE message. For example,
                        // a 2500-byte photo with PACKET_SIZE 1001 gives chunks at 0 and 1000 plus a 500-byte rest.
                        for (int offset = 0; offset <= photoData.length - (SmartioConfig.PACKET_SIZE - 1);
                                offset += (SmartioConfig.PACKET_SIZE - 1)) {
                            if (shouldCancel(CategoryList.contactsType)) {
                                return;
                            }
                            byte[] chunk = AppUtils.copyBytes(photoData, offset, (SmartioConfig.PACKET_SIZE - 1));
                            addBytesSent(chunk.length);
                            batch.add(new Message2(Byte.valueOf(SmartioConfig.PCK_CONTACT_DATA), chunk));
                        }
                        int rest = photoData.length % (SmartioConfig.PACKET_SIZE - 1);
                        if (rest != 0) {
                            if (shouldCancel(CategoryList.contactsType)) {
                                return;
                            }
                            byte[] chunk = AppUtils.copyBytes(photoData, photoData.length - rest, rest);
                            addBytesSent(chunk.length);
                            batch.add(new Message2(Byte.valueOf(SmartioConfig.PCK_CONTACT_DATA), chunk));
                        }
                    }
                    if (shouldCancel(CategoryList.contactsType)) {
                        return;
                    }
                    batch.add(new Message2(Byte.valueOf(SmartioConfig.PCK_CONTACT_END),
                            Integer.valueOf(i).toString().getBytes()));
                    // flush the batch completely every 20 contacts
                    if (i % 20 == 0) {
                        // i counts skipped contacts too. For example, if contact 20 is skipped, no
                        // full flush happens until i reaches 40, and the contacts in between are
                        // only sent when the batch fills.
                        if (!batch.flush(true)) {
                            return;
                        }
                    } else if (!batch.flushIfFull()) {
                        return;
                    }
                    notifyContactSent(App.getInstance().contactLoader.getContactId(i).toString());
                }
                stopwatch.accumulate();
            }
        }
        stopwatch.restart();
        if (supportsBatching()) {
            if (jsonArray.length() > 0) {
                addBytesSent(jsonArray.toString().length());
                if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_CONTACT_DATA), jsonArray.toString().getBytes(),
                        true))) {
                    return;
                }
                notifyContactsSent(batchIds);
                jsonArray = new JSONArray();
                batchIds.clear();
            }
            if (!sendPacket(new Message2(Byte.valueOf(SmartioConfig.PCK_CONTACTS_END),
                    Integer.valueOf(App.getInstance().contactLoader.getContactCount()).toString().getBytes()))) {
                return;
            }
        } else {
            // Without batching, CONTACTS_END travels inside the batch, and the final flush sends
            // it with any contacts still held.
            batch.add(new Message2(Byte.valueOf(SmartioConfig.PCK_CONTACTS_END),
                    Integer.valueOf(App.getInstance().contactLoader.getContactCount()).toString().getBytes()));
            if (!batch.flush(true)) {
                return;
            }
        }
        stopwatch.accumulate();
        long totalTime = stopwatch.getTotalElapsed();
        setTime(CategoryList.contactsType, 3, totalTime);
        notifyContactsDone();
        // The helper is released only after a complete send. Every early return leaves it held.
        App.getInstance().contactLoader.reset();
    }
}

/*
 * Runs the receiving and connection side of a device-to-device transfer. One shared instance holds
 * the connection state. handlePacket decodes each incoming Message2 and sends its payload either
 * into a per-category byte or file stream, or straight into a sync emitter or worker, and reports
 * results through the TransferListener delegate. Two transports share this state: server mode
 * sends through a PacketQueue session addressed by deviceId and sessionId, while client mode uses
 * a SocketConnection whose socket comes from a ServerListener, with a UDP DiscoveryThread
 * answering probes. Each category arrives as a size or start packet, then start, data and end
 * packets per item, then an end packet that drains and stops the emitter and records timings in
 * timeInfos. Pause and resume store byte counts, timing entries and the sent-item array in
 * SharedPreferences, and setMode, startClient or initSession must run before packets arrive.
 */
package app.transfer2;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Telephony;
import android.util.Log;

import app.adapters.TransferListAdapter;
import app.processor.Asset;
import app.processor.AssetType;
import app.processor.CalendarsProcessor;
import app.processor.ContactSyncer;
import app.processor.CoroutineUtilsKt;
import app.processor.Emitter;
import app.processor.FileProcessor;
import app.processor.MMSProcessor;
import app.processor.SMSProcessor;
import app.processor.SyncReporter;
import app.sync.AppModeHelper;
import app.sync.AssetFileResolverImpl;
import app.sync.BookmarkHelper;
import app.sync.CalendarEventSync;
import app.sync.CalendarHelper;
import app.sync.CallLogHelper;
import app.sync.LineBackupScanner;
import app.sync.MemoScanner;
import app.sync.SettingsHistory;
import app.sync.WhatsAppBackupScanner;
import app.sync.ContactLoader;
import app.sync.DefaultModelParser;
import app.sync.DeviceInfo;
import app.sync.HttpPostTask;
import app.sync.Logger;
import app.sync.MediaFileSaver;
import app.sync.MmsHelper;
import app.sync.MmsRepository;
import app.sync.MusicAssetHelper;
import app.sync.PrefsStore;
import app.sync.SafeJsonParser;
import sync.SmsImportHelper;
import app.sync.SmsSync;
import app.sync.Stopwatch;
import app.sync.NoOpLogger;
import app.sync.ValueHolderImpl;
import app.sync.ContentResolverDatabase;
import app.sync.EventSync;
import app.transfer.SmartioConfig;
import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.zenvira.smartio.greenrobot.GRApplication;
import com.zenvira.smartio.models.BookmarkModel;
import com.zenvira.smartio.models.Contact;
import com.zenvira.smartio.models.MMS;
import com.zenvira.smartio.models.TimeInfo;
import com.zenvira.smartio.models.TransferProtocol;
import com.zenvira.smartio.util.JsonHelper;
import com.zenvira.smartio.util.PurchaseStore;
import com.zenvira.smartio.util.PurchaseUtils;

import download.DownloadInfo;

import streams.ByteStream;
import streams.FileStream;
import streams.MmsStream;
import streams.PictureWriter;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The PacketQueue session, the SocketConnection and the sync emitters and workers all call back
 * into this same instance. Its fields are read and written from several threads: the reader that
 * calls handlePacket, the thread started by onRequestCompleted, the call-log workers and the
 * handler.
 */
public class TransferManager implements PacketQueue.ScanBridgeListener, ConnectionListener, SyncReporter {
    /**
     * Created lazily by getInstance. No method here sets it back to null, so the same instance is
     * returned for the life of the process.
     */
    public static TransferManager sharedInstance;
    /**
     * Server-mode transport. initSession creates it, and resetConnection closes, releases and
     * nulls it. Server-mode sends go through it with deviceId as the address.
     */
    public PacketQueue wifiSession;
    /**
     * Buffers one contact between pckStartContact and pckEndContact when the peer uses the older
     * byte-stream protocol; a new start packet closes and replaces it.
     */
    public PictureWriter contactStream;
    /**
     * Pictures, music and videos all share this stream. startMediaStream replaces it for each
     * item, so only one media item can be open at a time, whatever its category.
     */
    public FileStream pictureStream;
    /**
     * The document, ebook, file, audio and settings streams each hold one file between their start
     * and end packets. The file name is the last path segment of the start payload.
     */
    public FileStream documentStream;
    public FileStream ebookStream;
    /**
     * The app, call-log, bookmark, SMS, MMS and calendar streams share one pattern. A start packet
     * closes any previous stream and opens a new one, data packets append bytes, and the end
     * packet reads the bytes as UTF-8 and hands the text on.
     */
    public ByteStream appStream;
    public ByteStream callLogStream;
    public ByteStream bookmarkStream;
    public FileStream fileStream;
    public FileStream audioStream;
    public FileStream settingsStream;
    public ByteStream smsStream;
    public MmsStream mmsStream;
    public ByteStream calendarStream;
    /**
     * Null whenever no contacts transfer is running. pckEndContacts, stopContactsSync and the stop
     * paths null it, so the handlers check it before each use.
     */
    public ContactSyncer contactsProcessor;
    /**
     * Created by startCallLogWorker for each call-log category; pckEndOfCallLogs waits on it and
     * stopCallLogSync stops and drops it.
     */
    public SendQueueWorker callLogsProcessor;
    /**
     * The emitter fields are created by the matching start method when a category start packet
     * arrives. Its end packet or a stop method sets them back to null.
     */
    public Emitter<String> calendarSync;
    public Emitter<String> smsSync;
    public Emitter<String> mmsSync;
    public Emitter<Asset> videoSync;
    public Emitter<Asset> pictureSync;
    /**
     * Running total of payload bytes from data packets. sendConnectionPackets sets it to zero, the
     * pause handler saves it to preferences and the resume handler reads it back.
     */
    public long bytesReceived;
    public Emitter<Asset> musicSync;
    public Emitter<Asset> fileSync;
    /**
     * The server-mode download in progress; closeDownload cancels and clears it during
     * resetConnection.
     */
    public Downloader downloadTask;
    /**
     * Receives every UI-facing notification. Each notify method reads it once into a local and
     * skips silently when it is null.
     */
    public TransferListener delegate;
    /**
     * Created once in getInstance as a screen-dim wake lock; acquireWakeLock and releaseWakeLock
     * synchronize on it.
     */
    public PowerManager.WakeLock wakeLock;
    /**
     * Client-mode UDP responder. It runs while setConnectionMode(true) is in effect and stops when
     * setConnectionMode(false) stops its beacon.
     */
    public DiscoveryThread discoveryThread;
    /**
     * Contacts-format number the peer sent in pckContactsFormat. usesNewProtocol compares it with
     * the local constant. The client handshake resets it to 0, so the byte-stream path is used
     * until the peer's number arrives.
     */
    public int remoteProtocol;
    /**
     * Client-mode TCP listener thread. startOrStopServer starts it at most once, and
     * closeServerSocket stops and forgets it.
     */
    public ServerListener serverThread;
    /**
     * Client-mode socket wrapper. startClient creates and starts it with this instance as
     * listener, and resetConnection disconnects and nulls it.
     */
    public SocketConnection connection;
    /**
     * Fixed thread pool created by startClient with threadPoolSize threads.
     */
    public ExecutorService executor;
    /**
     * Cancelled and cleared by cancelPendingTimer.
     */
    public TimerTask timeoutTask;
    /**
     * Categories offered to the peer. getInstance, setMode and useLocalCategories rebuild it, and
     * the client handshake serializes it as pckCapabilities.
     */
    public CategoryList peerNames;
    /**
     * Last status or peer-name text. Set from pckDeviceName payloads and from the name in a
     * successful connect response.
     */
    public String lastMessage;
    /**
     * Chooses the transport in sendPacket, resetConnection, setConnectionMode, closeServerSocket
     * and the handshake: true uses wifiSession, false uses connection and the local socket
     * listener.
     */
    public boolean serverMode;
    /**
     * Set by useLocalCategories and cleared by setMode. While it is set, the client handshake adds
     * an empty pckKdtArray and omits the trial-expired packet, and canSendFiles returns false.
     */
    public boolean localOnly;
    /**
     * True while processContactsInternal runs. The pckResume handler sleeps in one-second steps
     * until it is false again.
     */
    public boolean processingContacts = false;
    /**
     * Set on pckPause and cleared on pckResume. While it is set, notifyResult and
     * notifyCategoriesSelected send the stored sent-item array again after each result.
     */
    public boolean paused = false;
    /**
     * The remote fields hold the peer's pipe-separated device details from pckMobileDetails. The
     * OrNA getters show "NA" for any that are empty.
     */
    public String remoteName = "";
    public String remoteId = "";
    public String remoteModel = "";
    public String remoteOs = "";
    public String remoteDevice = "";
    public String remoteVersion = "";
    public String remoteExtra = "";
    /**
     * Category in progress. The contacts, pictures, videos and calendars start packets set it, and
     * sendCapabilityReport reports only the row with this name.
     */
    public String currentCapability = "";
    /**
     * Set by acceptSocket in client mode and required by isTransferReady. Cleared by
     * resetConnection and when the current connection closes.
     */
    public boolean transferStarted = false;
    /**
     * Server-mode readiness. startOrStopServer sets it, closeServerSocket and resetConnection
     * clear it, and onRequestCompleted ignores connect responses unless it is true.
     */
    public boolean ready = false;
    /**
     * Server-mode link state. Set by a successful connect response, or at once in beam mode.
     * storeDeviceList stops replaying entries as soon as it turns false.
     */
    public boolean serverConnected = false;
    /**
     * Set when a register response supplies a deviceId and cleared once a connect succeeds.
     * resetConnection passes it to closeSession.
     */
    public boolean idPending = false;
    /**
     * Set by a pckSameApp packet. A later pckPeerInfo is rejected when this flag differs from the
     * app's restrictedMode.
     */
    public boolean capabilityPending = false;
    /**
     * Makes sendCapabilityReport act once. Only that method writes it, and nothing here sets it
     * back to false.
     */
    public boolean fileCountSent = false;
    /**
     * Server-mode address of this device, taken from the register or connect response; it stays
     * "0" until one arrives.
     */
    public String deviceId = "0";
    /**
     * Id of the device-list entry being replayed; resumeTransferInternal sets it back to "0"
     * before sending session info.
     */
    public String sessionId = "0";
    /**
     * Bookmarks waiting for the next bulk insert. Kept index-aligned with pendingBookmarkIds so
     * each id can be reported with the result of its batch.
     */
    public ArrayList<ContentValues> pendingBookmarks = new ArrayList<>();
    public ArrayList<String> pendingBookmarkIds = new ArrayList<>();
    /**
     * When true, pckPause and pckResume fall through unhandled, sendPause and sendKdtArray send
     * nothing, and a confirmed pckStillPaused sets pauseStatusSent.
     */
    public boolean pauseDisabled = false;
    /**
     * While true, handlePacket skips every category, pause and continue packet in its later chain
     * and acts only on pckResume, which clears this flag.
     */
    public boolean pauseStatusSent = false;
    /**
     * Number of threads in the pool that startClient creates.
     */
    public int threadPoolSize = 10;
    /**
     * Source of elapsed time for handleControlMessage and sendCapabilityReport. startClient
     * replaces it with a fresh one, and restoreTimeInfo loads the saved one.
     */
    public Stopwatch timeTracker = Stopwatch.create();
    /**
     * Timing entries keyed by category name, each holding values by integer subkey. recordTime and
     * setTimeEntry write them, saveTimeInfo stores them on pause and restoreTimeInfo reloads them
     * on resume.
     */
    public HashMap<String, TimeInfo> timeInfos = new HashMap<>();
    /**
     * Set on pckResume after a pause. handleControlMessage then subtracts the category's stored
     * pause time from the elapsed time.
     */
    public boolean pauseActive = false;
    /** Cleared when the receiver dashboard goes away. */
    public boolean resumed = false;
    /** A trial transfer ("try first"): the sender is told to send two items per category. */
    public boolean trialMode = false;
    /**
     * Set on pckPause and cleared on pckResume.
     */
    public boolean pauseReceived = false;
    /**
     * When true, sendDisconnect sends pckDisconnect in client mode.
     */
    public boolean waitingForSms = false;
    /**
     * Handler taken from App.uiHandler. handlePacket posts listener work through it instead of
     * calling the delegate on the reading thread.
     */
    public final Handler handler = App.getInstance().uiHandler;
    /**
     * Returned by getStorage. resetConnection asks it to stop the target when a Wi-Fi Direct peer
     * is removed.
     */
    public P2pPeerDiscovery storage = new P2pPeerDiscovery();

    /**
     * Result callback for the request that startDownloadTask posts; it logs the error message only
     * when the task reports failure.
     */
    public static void logFailure(HttpPostTask task) {
        if (task.failed) {
            Logger.logDebug(task.error.getMessage());
        }
    }

    /**
     * Runs on the handler after handlePurchaseJson has parsed both values.
     */
    private void notifyPurchaseStatus(boolean waitForReceiver, int purchaseStatus) {
        TransferListener listener = delegate;
        if (listener != null) {
            listener.onPurchaseStatus(waitForReceiver, purchaseStatus);
        }
    }

    /**
     * Runs on its own thread, started by onRequestCompleted, and replays each device-list entry
     * through handlePacket as if it came from the session. Each entry's id becomes sessionId
     * before its data is handled, and the loop stops as soon as serverConnected turns false.
     * Example: entries with ids "7" and "8" leave sessionId at "8", and one second later
     * sendStatus reports that id through sendPendingData.
     */
    private void storeDeviceList(JSONArray list) {
        try {
            for (int index = 0; index < list.length() && serverConnected; index++) {
                JSONObject device = list.getJSONObject(index);
                sessionId = device.getString("id");
                byte[] dataBytes = device.getString("data").getBytes("ISO-8859-1"); // one char per byte, as PacketQueue sends it
                handlePacket(new Message2(dataBytes));
            }
            // The acknowledgement runs one second later on a Timer thread. It is skipped when the
            // link dropped while the list was being replayed.
            if (serverConnected) {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        TransferManager.sendStatus(TransferManager.this);
                    }
                }, 1000L);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted for pckCapabilityStopped, so the sync stops and the delegate call happen on the
     * handler.
     */
    private void handleRawMessageInternal(byte[] data) {
        handleControlMessage(data);
    }

    /**
     * Called by the pckPause handler when the paused category is contacts. The ids the syncer
     * still holds go to the contact loader's removeDuplicates, and if that shrank the list a
     * second pass runs on the shorter list. Example: 10 ids becoming 8 triggers the second pass;
     * 10 staying 10 does not. processingContacts brackets the work so a pckResume handler waits.
     */
    private void processContactsInternal() {
        if (contactsProcessor == null) return; // paused outside the contacts (none under way, or they ended)
        processingContacts = true;
        ArrayList<String> ids = contactsProcessor.getPendingIds();
        int count = ids.size();
        App.getInstance().contactLoader.removeDuplicates(ids);
        if (count != ids.size()) {
            App.getInstance().contactLoader.removeDuplicates(ids);
        }
        contactsProcessor.clearPendingIds();
        processingContacts = false;
    }

    /**
     * Posted by the pckPeerInfo handler, which posts it only when delegate was non-null at that
     * moment.
     */
    private void onNewPeerInternal(String name, String id, int version) {
        delegate.onItemAdded(id, name, version);
    }

    /**
     * Posted by the pckDisconnect handler; passes an empty message to onDisconnected.
     */
    private void onDisconnectedInternal() {
        delegate.onDisconnected("");
    }

    /**
     * Posted for pckDeviceName, so lastMessage and the status text change on the handler.
     */
    private void handleNameDataInternal(byte[] data) {
        storeUserName(data);
    }

    /**
     * Posted for pckWaitingSmsPermission.
     */
    private void handlePermissionWaitInternal(byte[] data) {
        notifyWaitingSms(data);
    }

    /**
     * Posted for pckCapabilities.
     */
    private void handleCapabilityDataInternal(byte[] data) {
        parseCategories(data);
    }

    /**
     * Posted for pckProgress once the capability and byte count have been parsed.
     */
    private void reportProgressAsyncInternal(String capability, long bytes) {
        notifyBytesTotal(capability, bytes);
    }

    /**
     * Posted one second after a client rejects a peer, so the retry callback runs after the
     * pckReject write.
     */
    private void notifyResetInternal() {
        TransferListener listener = delegate;
        if (listener != null) {
            listener.onRetry();
        }
    }

    /**
     * Queues a capability report on the RequestQueue singleton. sendCapabilityReport posts it with
     * the category name, formatted done and total counts, and start and end times.
     */
    public static void sendAppStatus(String capability, String doneCount, String totalCount, String startTime, String endTime) {
        RequestQueue.getInstance().addCapabilityReport(capability, doneCount, totalCount, "6", startTime, endTime, 1);
    }

    /**
     * Posted right after sendAppStatus by sendCapabilityReport.
     */
    public static void clearAppStatus() {
        RequestQueue.getInstance().addStatusReport("6");
    }

    /**
     * Builds the shared instance on first call. It creates a screen-dim wake lock and picks the
     * offered categories: from PurchaseStore when restrictedMode is off and the purchase store is
     * in use, otherwise from AppUtils.getCategories. Later calls return the same object without
     * rebuilding either, so category changes go through setMode or useLocalCategories.
     */
    public static TransferManager getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new TransferManager();
            PowerManager powerManager = (PowerManager) App.getContext().getSystemService(Context.POWER_SERVICE);
            sharedInstance.wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "com.example.app:WAKE_LOCK_TAG");
            if (!App.getInstance().restrictedMode && PurchaseUtils.usesPurchaseStore()) {
                ArrayList<String> pn = PurchaseStore.getPurchasedNames();
                sharedInstance.peerNames = new CategoryList(pn.toArray(new String[pn.size()]));
            } else {
                ArrayList<String> pn = AppUtils.getCategories(true);
                sharedInstance.peerNames = new CategoryList(pn.toArray(new String[pn.size()]));
            }
        }
        return sharedInstance;
    }

    /**
     * Static entry used by the one-second timer in sendConnectionPackets.
     */
    public static void flushTransfer(TransferManager manager) {
        manager.resumeTransferInternal();
    }

    /**
     * Static entry the call-log worker threads use to report each imported batch.
     */
    public static void sendAllItems(TransferManager manager, String capability, boolean success, ArrayList list, boolean pause, boolean last) {
        manager.notifyCategoriesSelected(capability, success, list, pause, last);
    }

    /**
     * Static entry used by the one-second timer in storeDeviceList.
     */
    public static void sendStatus(TransferManager manager) {
        manager.sendPendingData();
    }

    /**
     * Takes the wake lock again and, when a connection exists, asks it to acquire its locks.
     */
    public void resumeTransfer() {
        acquireWakeLock();
        SocketConnection conn = connection;
        if (conn != null) {
            conn.acquireLocks();
        }
    }

    /**
     * Stores the pckAndroidId payload in remoteName, decoded with the platform default charset.
     * The pckStillPaused handler later compares this value with the paused device id saved in
     * preferences.
     */
    public final void storeLastName(byte[] data) {
        remoteName = new String(data);
    }

    /**
     * Creates a fresh call-log worker and runs it on a thread named ProcessCallLogs. The worker
     * then starts its own four helper threads.
     */
    public void startCallLogWorker() {
        callLogsProcessor = new SendQueueWorker();
        Thread t = new Thread(callLogsProcessor);
        t.setName("ProcessCallLogs");
        t.start();
    }

    /**
     * Takes the wake lock at most once. Platform wake locks count acquisitions by default, and the
     * isHeld check inside the lock stops repeated calls from stacking them. Any exception from the
     * platform is only logged.
     */
    public final void acquireWakeLock() {
        PowerManager.WakeLock lock = wakeLock;
        if (lock != null) {
            synchronized (lock) {
                try {
                    if (wakeLock != null && !wakeLock.isHeld()) {
                        wakeLock.acquire();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Decodes a pckDeviceName payload as UTF-8 into lastMessage and passes it to onStatusText. If
     * decoding throws, the previous lastMessage is shown instead.
     */
    public final void storeUserName(byte[] data) {
        try {
            lastMessage = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        TransferListener listener = delegate;
        if (listener != null) {
            listener.onStatusText(lastMessage);
        }
    }

    /**
     * Builds the contacts syncer with the peer's remoteProtocol and this instance as its reporter,
     * and runs it on a thread named ProcessContacts.
     */
    public void startContactsWorker() {
        contactsProcessor = new ContactSyncer(App.getContext(), remoteProtocol, this);
        Thread t = new Thread(contactsProcessor);
        t.setName("ProcessContacts");
        t.start();
    }

    /**
     * Adds inTime to the entry for inKey through TimeInfo.addValue, creating the entry first when
     * the key is new. setTimeEntry is the variant that calls setValue. Example: recordTime("k", 4,
     * 300) twice calls addValue twice on the same entry.
     */
    public void recordTime(String inKey, int inSubkey, long inTime) {
        if (!timeInfos.containsKey(inKey)) {
            TimeInfo ti = new TimeInfo();
            timeInfos.put(inKey, ti);
        }
        timeInfos.get(inKey).addValue(inSubkey, inTime);
    }

    /**
     * Decodes the pckNetworkOperator payload and discards the result, so that packet is consumed
     * with no other effect.
     */
    public final void ignoreBytes(byte[] data) {
        new String(data);
    }

    /**
     * The file, picture, video and music emitters all use FileProcessor with a MediaFileSaver and
     * differ only in the category name passed in.
     */
    public void startFileSync() {
        fileSync = new FileProcessor(CategoryList.filesType, this, CoroutineUtilsKt.defaultDispatcher(),
                new MediaFileSaver(App.getContext(), new AssetFileResolverImpl(), new MusicAssetHelper()), new ValueHolderImpl());
    }

    /**
     * Widens to long before adding, so the running total can pass the int range.
     */
    public final void addBytesReceived(int bytes) {
        bytesReceived += (long) bytes;
    }

    /**
     * Reloads the timing map and stopwatch that saveTimeInfo stored under the receiver-prefixed
     * keys. It then deletes both keys, so a second resume cannot reuse the same values.
     */
    public final void restoreTimeInfo() {
        timeInfos = (HashMap<String, TimeInfo>) JsonHelper.parseTimeInfoMap(App.getInstance().prefs
                .getString("receiver" + SmartioConfig.timeCalculationMapKey, ""));
        timeTracker = JsonHelper.parseServerSettings(App.getInstance().prefs.getString("receiver" + SmartioConfig.timeCalculationObjectKey, ""));
        PrefsStore.getInstance().remove("receiver" + SmartioConfig.timeCalculationMapKey);
        PrefsStore.getInstance().remove("receiver" + SmartioConfig.timeCalculationObjectKey);
    }

    /**
     * In server mode it marks the session ready and, outside beam mode, asks the PacketQueue to
     * connect with deviceId; beam mode counts the link as connected at once. In client mode it
     * starts one ServerListener thread and returns false if one already exists.
     */
    public boolean startOrStopServer() {
        if (serverMode) {
            if (AppModeHelper.isBeamApp()) {
                serverConnected = true;
            } else {
                serverConnected = false;
            }
            ready = true;
            if (!AppModeHelper.isBeamApp()) {
                wifiSession.connect(deviceId);
            }
            return true;
        }
        if (serverThread != null) {
            return false;
        }
        new Thread(serverThread = new ServerListener()).start();
        return true;
    }

    /**
     * Forwards an app description parsed from pckEndApp.
     */
    public final void notifyAppReceived(GRApplication application) {
        TransferListener listener = delegate;
        if (listener != null) {
            listener.onAppReady(application);
        }
    }

    /**
     * Writes the queued bookmarks with two bulk inserts, one to the platform bookmarks URI and one
     * to a second browser provider. The batch counts as saved if either insert did not throw, and
     * every queued id is reported with that one result. Example: 10 queued bookmarks where only
     * the second insert succeeds report 10 successes. Both lists are cleared even when nothing was
     * queued. It is synchronized because the bookmark, pause and teardown paths all call it.
     */
    public final synchronized void flushBookmarks() {
        if (pendingBookmarks.size() > 0) {
            ContentValues[] bookmarks = pendingBookmarks.toArray(new ContentValues[pendingBookmarks.size()]);
            boolean success;
            boolean browserInserted = false;
            boolean chromeInserted = false;
            try {
                App.getContext().getContentResolver().bulkInsert(BookmarkModel.BOOKMARKS_URI, bookmarks);
                browserInserted = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // The second provider is addressed by a fixed content URI. When no provider
                // answers for that authority, bulkInsert throws and the exception is only logged.
                Uri uri = Uri.parse("content://com.android.chrome.browser/bookmarks");
                App.getContext().getContentResolver().bulkInsert(uri, bookmarks);
                chromeInserted = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            success = browserInserted || chromeInserted;
            // notifyResult may also send the sent-item array while paused, so that happens once
            // per id.
            for (int index = 0; index < pendingBookmarkIds.size(); index++) {
                notifyResult(CategoryList.bookmarksType, success, pendingBookmarkIds.get(index), false);
            }
        }
        pendingBookmarks.clear();
        pendingBookmarkIds.clear();
    }

    /**
     * MMS emitter built on a repository over the app context, with JSON and model parsers.
     */
    public void startMmsSync() {
        mmsSync = new MMSProcessor(CategoryList.mmsType, this, CoroutineUtilsKt.defaultDispatcher(),
                new MmsRepository(App.getContext(), new SafeJsonParser(), new DefaultModelParser()), new ValueHolderImpl());
    }

    /**
     * Cancels and drops the server-mode download in progress, if any.
     */
    public final void closeDownload() {
        Downloader task = downloadTask;
        if (task != null) {
            task.cancel();
            downloadTask = null;
        }
    }

    /**
     * Asks the contacts syncer to finish gracefully but leaves the field set. stopContactsSync is
     * the variant that aborts the syncer, interrupts its workers and clears the field.
     */
    public final synchronized void stopContactsProcessor() {
        ContactSyncer processor = contactsProcessor;
        if (processor != null) {
            processor.stopGracefully();
        }
    }

    public void startPictureSync() {
        pictureSync = new FileProcessor(CategoryList.picturesType, this, CoroutineUtilsKt.defaultDispatcher(),
                new MediaFileSaver(App.getContext(), new AssetFileResolverImpl(), new MusicAssetHelper()), new ValueHolderImpl());
    }

    /**
     * Parses the peer's pckCapabilities payload into a CategoryList and discards it; peerNames is
     * not changed.
     */
    public final void parseCategories(byte[] data) {
        new CategoryList(data);
    }

    /**
     * Stores timeInfos and timeTracker under keys prefixed with "receiver"; restoreTimeInfo reads
     * the same keys back.
     */
    public final void saveTimeInfo() {
        JsonHelper.saveMap(timeInfos, "receiver" + SmartioConfig.timeCalculationMapKey);
        JsonHelper.saveStopwatch("receiver" + SmartioConfig.timeCalculationObjectKey, timeTracker);
    }

    /**
     * SMS emitter combining a JSON parser, a model parser and a ContentResolver-backed database.
     */
    public void startSmsSync() {
        smsSync = new SMSProcessor(CategoryList.smsType, this, CoroutineUtilsKt.defaultDispatcher(),
                new SmsSync(new SafeJsonParser(), new DefaultModelParser(), new ContentResolverDatabase(App.getContext())),
                new ValueHolderImpl());
    }

    /**
     * Reports one item result to the delegate. While paused, it also sends the stored sent-item
     * array over the connection.
     */
    public final void notifyResult(String capability, boolean success, String identifier, boolean pause) {
        TransferListener listener = delegate;
        if (listener != null) {
            listener.onFileStarted(capability, success, identifier, pause);
        }
        if (paused) {
            sendKdtArray("on capabilityReceived");
        }
    }

    /**
     * Opens a session once a link exists. In server mode it stops listening and turns off
     * connection mode, and one second later flushTransfer sends peer info and session info. In
     * client mode it sends one bundle of handshake packets. The bundle holds the device name,
     * optional free space, offered categories, capability flags, device id, a pipe-joined details
     * string, user agent, operator, contacts format, and conditional packets for local-only mode,
     * SMS access, call-log permission, trial expiry and purchase status. Returns true in both
     * branches.
     */
    public boolean sendConnectionPackets() {
        // The byte count starts again for each new session.
        bytesReceived = 0L;
        if (serverMode) {
            closeServerSocket();
            setConnectionMode(false);
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    TransferManager.flushTransfer(TransferManager.this);
                }
            }, 1000L);
        } else {
            ArrayList<Message2> p = new ArrayList<>();
            // The device name is sent twice: as the pckAccept payload and as pckDeviceName.
            String s = AccountName.getDeviceName(App.getContext(), !serverMode);
            p.add(new Message2(SmartioConfig.pckAccept, s.getBytes(), true));
            Log.v("Testing", "add PCK_ACCEPT");
            p.add(new Message2(SmartioConfig.pckDeviceName, AccountName.getDeviceName(App.getContext(), !serverMode).getBytes(), true));
            // Free space goes out only when neither restricted mode nor free mode is on.
            if (!App.getInstance().restrictedMode && !PurchaseUtils.isFreeMode()) {
                p.add(new Message2(SmartioConfig.pckFreeSpace, ("" + AppUtils.getAvailableSpaceMb()).getBytes(), true));
            }
            p.add(new Message2(SmartioConfig.pckCapabilities, peerNames.toBytes(), true));
            canSendFiles();
            String canSendFiles = canSendFiles() ? "1" : "0";
            p.add(new Message2(SmartioConfig.pckCanSendFiles, canSendFiles.getBytes(), true));
            String supported = isSupported() ? "1" : "0";
            p.add(new Message2(SmartioConfig.pckTechnologiesEnabled, supported.getBytes(), true));
            p.add(new Message2(SmartioConfig.pckAndroidId, AppUtils.getAndroidId().getBytes(), true));
            // Fields in order: OS name, OS version, device model, app version name, device label
            // and device id, joined with "|". The pckMobileDetails handler splits on the same
            // character.
            String mobileDetails = DeviceInfo.getOsName(false) + "|" + DeviceInfo.getOsVersion() + "|" + DeviceInfo.getDeviceModel() + "|" + AppUtils.getVersionName()
                    + "|" + AccountName.getDeviceNameLabel(App.getContext()) + "|" + DeviceInfo.getDeviceId();
            p.add(new Message2(SmartioConfig.pckMobileDetails, mobileDetails.getBytes(), true));
            String userAgent = DeviceInfo.buildUserAgent(false, PurchaseUtils.getPurchaseCode(), RequestQueue.getInstance().transferId);
            p.add(new Message2(SmartioConfig.pckUserAgent, userAgent.getBytes(), true));
            p.add(new Message2(SmartioConfig.pckNetworkOperator, AppUtils.getNetworkOperatorName().getBytes(), true));
            // Reset so usesNewProtocol is false until the peer's pckContactsFormat arrives.
            remoteProtocol = 0;
            p.add(new Message2(SmartioConfig.pckContactsFormat, Integer.valueOf(SmartioConfig.protocolVersion).toString().getBytes(), true));
            if (localOnly) {
                p.add(new Message2(SmartioConfig.pckKdtArray, "".getBytes()));
            }
            int sdk = Build.VERSION.SDK_INT;
            // Telephony.Sms.getDefaultSmsPackage exists from API 19. The packet is added when this
            // app is not the default SMS app, including when the platform reports no default.
            if (sdk >= 19) {
                String smsPackage = Telephony.Sms.getDefaultSmsPackage(App.getContext());
                if (smsPackage == null || !smsPackage.equalsIgnoreCase(App.getInstance().getPackageName())) {
                    p.add(new Message2(SmartioConfig.pckSmsAccessPermitted, "".getBytes(), true));
                }
            }
            // Added on every device running API 23 or later.
            if (sdk >= 23) {
                p.add(new Message2(SmartioConfig.pckPermissionLogsRequired, "".getBytes(), true));
            }
            // Sent when a trial transfer was requested or no trial is active, unless the session
            // is local-only.
            if ((trialMode || !PurchaseUtils.isTrialActive()) && !localOnly) {
                p.add(new Message2(SmartioConfig.pckTrialExpired, "1".getBytes(), true));
            }
            // Purchase state is read from PrefsStore, defaulting to false. It is sent as JSON with
            // wait_for_receiver false and purchase_status 1 when purchased, or -1 otherwise, under
            // the type byte that handlePacket passes to handlePurchaseJson.
            PrefsStore prefs = PrefsStore.getInstance();
            Boolean notPurchased = Boolean.FALSE;
            boolean isAppPurchased = prefs.getOrDefault("is-app-purchased", notPurchased).booleanValue();
            JSONObject object = new JSONObject();
            JsonHelper.putObject(object, "wait_for_receiver", notPurchased);
            if (isAppPurchased) {
                JsonHelper.putObject(object, "purchase_status", 1);
            } else {
                JsonHelper.putObject(object, "purchase_status", -1);
            }
            p.add(new Message2((byte) 0xED, object.toString().getBytes(), true));
            // All packets go out as one bundle; sendPackets falls back to one write per packet
            // when that throws.
            sendPackets(p);
            App.getInstance().logger.write("Send All packet on connection accepty");
        }
        return true;
    }

    /**
     * Video emitter; same construction as the picture emitter, with the videos category.
     */
    public void startVideoSync() {
        videoSync = new FileProcessor(CategoryList.videosType, this, CoroutineUtilsKt.defaultDispatcher(),
                new MediaFileSaver(App.getContext(), new AssetFileResolverImpl(), new MusicAssetHelper()), new ValueHolderImpl());
    }

    /**
     * Batch counterpart of notifyResult, used by the call-log workers and reportBatchResult. It is
     * synchronized because several worker threads call it.
     */
    public final synchronized void notifyCategoriesSelected(String capability, boolean success, ArrayList<String> list, boolean pause, boolean last) {
        TransferListener listener = delegate;
        if (listener != null) {
            listener.onItemsResult(capability, success, list, pause, last);
        }
        if (paused) {
            sendKdtArray("on capabilityReceived");
        }
    }

    /**
     * Packs the list into one bundle message and writes it in a single call. If that throws
     * IOException, it writes each packet separately and stops if the connection has been cleared
     * meanwhile. With no connection and no exception, nothing is sent.
     */
    public final void sendPackets(ArrayList<Message2> list) {
        try {
            Message2 bundle = Message2.pack(list);
            SocketConnection conn = connection;
            if (conn != null) {
                conn.writeBytes(bundle.toBytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Fall back to sending the packets one by one
            for (int index = 0; index < list.size(); index++) {
                SocketConnection conn = connection;
                if (conn == null) {
                    return;
                }
                conn.writeBytes(list.get(index).toBytes());
            }
        }
    }

    /**
     * setMode(true) runs first because its cancelPendingTimer tears down and nulls any old
     * session. Only then is a new PacketQueue created with this instance as its listener.
     */
    public void initSession() {
        setMode(Boolean.TRUE);
        (wifiSession = new PacketQueue()).listener = this;
    }

    /**
     * Handles pckCapabilityStopped, whose payload is a category name: the matching sync is
     * force-stopped, and for contacts the contact list is reloaded first. A name with no branch
     * stops nothing. For contacts, calendars, videos and pictures the stopwatch's elapsed time is
     * stored as subkey 8, minus that category's pause time once a resume has happened. Every name
     * is then passed to onDebugMessage. Example: 90000 ms elapsed with 20000 ms of pause stores
     * 70000.
     */
    public final void handleControlMessage(byte[] stringMessage) {
        try {
            String m = new String(stringMessage, "UTF-8");
            if (m.equals(CategoryList.contactsType)) {
                App.getInstance().contactLoader.reset();
                App.getInstance().loadContacts();
                stopContactsSync(true);
            } else if (m.equals(CategoryList.calendarsType)) {
                stopCalendarSync(true);
            } else if (m.equals(CategoryList.smsType)) {
                stopSmsSync(true);
            } else if (m.equals(CategoryList.picturesType)) {
                stopPictureSync(true);
            } else if (m.equals(CategoryList.videosType)) {
                stopVideoSync(true);
            } else if (m.equals(CategoryList.audioType)) {
                stopMusicSync(true);
            } else if (m.equals(CategoryList.filesType)) {
                stopFileSync();
            } else if (m.equals(CategoryList.callLogType)) {
                stopCallLogSync(true);
            }
            List validCapabilities = Arrays.asList(new String[]{CategoryList.contactsType, CategoryList.calendarsType,
                    CategoryList.videosType, CategoryList.picturesType});
            if (delegate != null) {
                if (validCapabilities.contains(m)) {
                    long transferTime = timeTracker.getElapsed();
                    // getPauseTime reads the entry directly, so while pauseActive is set an entry
                    // for this category must already exist.
                    setTimeEntry(m, 8, pauseActive ? transferTime - getPauseTime(m) : transferTime);
                }
                delegate.onDebugMessage(m);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Answers a pckFreeSpace request with this device's free space in megabytes, as decimal text.
     */
    public void sendDeviceInfo() {
        ArrayList<Message2> p = new ArrayList<>();
        p.add(new Message2(SmartioConfig.pckFreeSpace, ("" + AppUtils.getAvailableSpaceMb()).getBytes(), true));
        sendPackets(p);
    }

    /**
     * Tears down the whole connection without removing the peer, then cancels any pending timeout
     * task.
     */
    public void cancelPendingTimer() {
        resetConnection(false);
        TimerTask task = timeoutTask;
        if (task != null) {
            task.cancel();
            timeoutTask = null;
        }
    }

    /**
     * Server-mode acknowledgement carrying deviceId and the current sessionId.
     */
    public final void sendPendingData() {
        PacketQueue session = wifiSession;
        if (session != null) {
            session.sendSessionInfo(deviceId, sessionId);
        }
    }

    /**
     * Sends the JSON object {"name": capability, "time_left": timeLeft} as pckTimeLeft when a
     * connection exists.
     */
    public void sendTimeLeft(String capability, double timeLeft) {
        HashMap pairs = new HashMap<>();
        pairs.put("name", "" + capability);
        pairs.put("time_left", timeLeft);
        String json = JsonHelper.toJson2(pairs);
        Message2 m = new Message2(SmartioConfig.pckTimeLeft, json.getBytes());
        SocketConnection conn = connection;
        if (conn != null) {
            conn.writeBytes(m.toBytes());
        }
    }

    /**
     * Tears down transfer state in a fixed order. It cancels the download, stops contacts
     * gracefully, flushes queued bookmarks while the delegate and link still exist, stops every
     * sync, turns off connection mode, stops listening, then closes the transport. Server mode
     * closes and releases the PacketQueue and clears ready; client mode may stop the Wi-Fi Direct
     * target and disconnects the socket. The wake lock is released last.
     */
    public void resetConnection(boolean removePeer) {
        closeDownload();
        stopContactsProcessor();
        flushBookmarks();
        stopAllSyncs();
        setConnectionMode(false);
        closeServerSocket();
        if (serverMode) {
            PacketQueue session = wifiSession;
            if (session != null) {
                session.closeSession(deviceId, idPending);
                wifiSession.release();
                wifiSession.listener = null;
                wifiSession = null;
            }
            ready = false;
            serverConnected = false;
        } else {
            // removePeer takes effect only for the Wi-Fi Direct transport on API 16 and above, and
            // only when getStorage returns a helper.
            if (removePeer && App.getInstance().transferProtocol == TransferProtocol.WIFI_DIRECT && Build.VERSION.SDK_INT >= 16 && getStorage() != null) {
                getStorage().stopTarget(App.getInstance());
            }
            SocketConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
                connection = null;
            }
        }
        releaseWakeLock();
        transferStarted = false;
        serverConnected = false;
    }

    /**
     * Resets per-session flags and rebuilds the offered categories. Server mode offers the
     * purchased names, or a fixed list: pictures, videos, audio and files in beam mode, otherwise
     * contacts, calendars when CalendarHelper.isIcsOrNewer, and pictures. Client mode offers the
     * purchased names or AppUtils.getCategories. The wake lock is taken last.
     */
    public final void setMode(Boolean isServerMode) {
        pendingBookmarkIds.clear();
        capabilityPending = false;
        localOnly = false;
        trialMode = false;
        // The assignment inside the condition sets serverMode before cancelPendingTimer, so that
        // teardown takes the server branch. Client mode skips the teardown.
        if (serverMode = isServerMode) {
            cancelPendingTimer();
            if (!App.getInstance().restrictedMode && PurchaseUtils.usesPurchaseStore()) {
                ArrayList<String> pn = PurchaseStore.getPurchasedNames();
                peerNames = new CategoryList(pn.toArray(new String[pn.size()]));
                new CategoryList(pn.toArray(new String[pn.size()]));
            } else {
                ArrayList<String> pn = new ArrayList<>();
                if (AppModeHelper.isBeamApp()) {
                    pn.add(CategoryList.picturesType);
                    pn.add(CategoryList.videosType);
                    pn.add(CategoryList.audioType);
                    pn.add(CategoryList.filesType);
                } else {
                    pn.add(CategoryList.contactsType);
                    if (CalendarHelper.isIcsOrNewer()) {
                        pn.add(CategoryList.calendarsType);
                    }
                    pn.add(CategoryList.picturesType);
                }
                peerNames = new CategoryList(pn.toArray(new String[pn.size()]));
                new CategoryList(pn.toArray(new String[pn.size()]));
            }
        } else if (!App.getInstance().restrictedMode && PurchaseUtils.usesPurchaseStore()) {
            ArrayList<String> pn = PurchaseStore.getPurchasedNames();
            peerNames = new CategoryList(pn.toArray(new String[pn.size()]));
        } else {
            ArrayList<String> pn = AppUtils.getCategories(true);
            peerNames = new CategoryList(pn.toArray(new String[pn.size()]));
        }
        acquireWakeLock();
    }

    /**
     * Client only; pckDisconnect is sent only while waitingForSms is set and a connection exists.
     */
    public void sendDisconnect() {
        if (waitingForSms && !serverMode && connection != null) {
            App.getInstance().logger.write("AMSever PCK_DISCONNECT");
            Message2 m = new Message2(SmartioConfig.pckDisconnect, "".getBytes(), true);
            connection.writeBytes(m.toBytes());
        }
    }

    public void stopMusicSyncDefault() {
        stopMusicSync(false);
    }

    /**
     * Posts the given path as parameter "path" to the configured transferFileDeleteUrl, and the
     * result goes only to logFailure. The server-mode end handlers call it with the URL path read
     * from the stream file, after the download.
     */
    public final void startDownloadTask(String path) {
        HttpPostTask task = new HttpPostTask(SmartioConfig.transferFileDeleteUrl, result -> logFailure(result));
        task.addParam("path", path);
        task.execute(new String[0]);
    }

    /**
     * Client only; sends pckReady with an empty payload.
     */
    public void sendResumeAck() {
        if (serverMode) {
            return;
        }
        sendPacket(new Message2(SmartioConfig.pckReady, "".getBytes(), true));
    }

    /**
     * Stops the music emitter when one exists and clears the field.
     */
    public void stopMusicSync(boolean force) {
        Emitter<Asset> sync = musicSync;
        if (sync != null) {
            sync.stop();
            musicSync = null;
        }
    }

    /**
     * Returns the pause time stored for inKey; an entry for that key must exist.
     */
    public long getPauseTime(String inKey) {
        return timeInfos.get(inKey).getPauseTime();
    }

    /**
     * Sends App.location only when location sharing is on and the socket reports connected.
     */
    public void sendLocation() {
        if (!App.getInstance().locationEnabled) {
            return;
        }
        Message2 m = new Message2(SmartioConfig.pckLocation, App.getInstance().location.getBytes());
        SocketConnection conn = connection;
        if (conn != null && conn.isSocketConnected()) {
            connection.writeBytes(m.toBytes());
        }
    }

    public void stopCalendarSyncDefault() {
        stopCalendarSync(false);
    }

    public P2pPeerDiscovery getStorage() {
        return storage;
    }

    /**
     * Sends the permissions JSON that AppUtils builds from the given category names.
     */
    public void sendFileList(ArrayList<String> list) {
        sendPacket(new Message2(SmartioConfig.pckFileList, AppUtils.buildPermissionsJson(list).getBytes(), true));
    }

    /**
     * Stops the calendar emitter when one exists and clears the field.
     */
    public void stopCalendarSync(boolean force) {
        Emitter<String> sync = calendarSync;
        if (sync != null) {
            sync.stop();
            calendarSync = null;
        }
    }

    /**
     * Each OrNA getter returns "NA" for an empty field; this one returns remoteDevice, the fourth
     * pipe field.
     */
    public String getRemoteNameOrNA() {
        return AppUtils.isEmptyString(remoteDevice) ? "NA" : remoteDevice;
    }

    /**
     * Restarts the transfer timer before telling the peer whether storage suffices, as "1" or "0".
     */
    public void sendStorageFlag(boolean hasSpace) {
        AppUtils.resumeTransferTimer();
        sendPacket(new Message2(SmartioConfig.pckStorageFlag, (hasSpace ? "1" : "0").getBytes(), true));
    }

    public void stopCallLogSyncDefault() {
        stopCallLogSync(false);
    }

    public CategoryList getJsonPeers() {
        return peerNames;
    }

    /**
     * Truncates the seconds to a whole number before converting to milliseconds. Example: 12.9
     * becomes 12 and is sent as "12000".
     */
    public void sendEtaMillis(double time) {
        String s = "" + TimeUnit.SECONDS.toMillis((long) time);
        Message2 m = new Message2(SmartioConfig.pckEstimatedTime, s.getBytes());
        SocketConnection conn = connection;
        if (conn != null) {
            conn.writeBytes(m.toBytes());
        }
    }

    /**
     * Stops the call-log worker, which also clears its queue when force is true, and drops it.
     */
    public void stopCallLogSync(boolean force) {
        SendQueueWorker worker = callLogsProcessor;
        if (worker != null) {
            worker.stopWorker(force);
            callLogsProcessor = null;
        }
    }

    public String getRemoteName() {
        return remoteName;
    }

    /**
     * Sends the byte count as decimal text under pckByteCount.
     */
    public void sendByteCount(long bytes) {
        String s = "" + bytes;
        Message2 m = new Message2(SmartioConfig.pckByteCount, s.getBytes());
        SocketConnection conn = connection;
        if (conn != null) {
            conn.writeBytes(m.toBytes());
        }
    }

    public void stopContactsSyncDefault() {
        stopContactsSync(false);
    }

    public String getRemoteExtraOrNA() {
        return AppUtils.isEmptyString(remoteExtra) ? "NA" : remoteExtra;
    }

    /**
     * Same truncation as sendEtaMillis, sent under the total-time packet type.
     */
    public void sendTotalTime(double time) {
        String s = "" + TimeUnit.SECONDS.toMillis((long) time);
        Message2 m = new Message2(SmartioConfig.pckTotalTime, s.getBytes());
        SocketConnection conn = connection;
        if (conn != null) {
            conn.writeBytes(m.toBytes());
        }
    }

    /**
     * Aborts the contacts syncer, interrupts its workers and drops it.
     */
    public void stopContactsSync(boolean force) {
        ContactSyncer processor = contactsProcessor;
        if (processor != null) {
            processor.abort(force);
            contactsProcessor.interruptWorkers();
            contactsProcessor = null;
        }
    }

    public String getRemoteVersionOrNA() {
        return AppUtils.isEmptyString(remoteVersion) ? "NA" : remoteVersion;
    }

    /**
     * Sends the {status, message} JSON built by JsonHelper.buildPairJson as pckRequestForWait.
     */
    public void sendWaitRequest(boolean status, String message) {
        String jsonData = JsonHelper.buildPairJson("status", status, "message", message);
        App.getInstance().logger.write("PCK_REQUEST_FOR_WAIT => " + jsonData);
        sendPacket(new Message2(SmartioConfig.pckRequestForWait, jsonData.getBytes(), true));
    }

    /**
     * Stops every category without force; resetConnection calls it.
     */
    public void stopAllSyncs() {
        stopContactsSyncDefault();
        stopCalendarSyncDefault();
        stopSmsSyncDefault();
        stopMmsSyncDefault();
        stopPictureSyncDefault();
        stopVideoSyncDefault();
        stopMusicSyncDefault();
        stopFileSync();
        stopCallLogSyncDefault();
    }

    /**
     * Returns remoteOs, the third pipe field of the peer's details, or "NA" when it is empty.
     */
    public String getRemoteDeviceOrNA() {
        return AppUtils.isEmptyString(remoteOs) ? "NA" : remoteOs;
    }

    /**
     * Removes duplicate sent ids from the stored sent-item array first, then reads it back and
     * sends it as pckKdtStatus. Sending needs a connection and pauseDisabled false, but the
     * preference rewrite happens either way.
     */
    public void sendKdtArray(String reason) {
        storeKdtArray(App.getInstance().prefs.getString(SmartioConfig.dtArrayKey, ""));
        String kdtArray = App.getInstance().prefs.getString(SmartioConfig.dtArrayKey, "");
        JsonHelper.logSentCount(kdtArray, "Server_kdt");
        Message2 m = new Message2(SmartioConfig.pckKdtStatus, kdtArray.getBytes(), true);
        SocketConnection conn = connection;
        if (conn != null && !pauseDisabled) {
            conn.writeBytes(m.toBytes());
        }
    }

    /**
     * Stops every category with the given force flag; the pause handler calls it with true.
     */
    public void stopEverySync(boolean force) {
        stopContactsSync(force);
        stopCalendarSync(force);
        stopSmsSync(force);
        stopMmsSync(force);
        stopPictureSync(force);
        stopVideoSync(force);
        stopMusicSync(force);
        stopCallLogSync(force);
        stopFileSync();
    }

    public String getLastMessage() {
        return lastMessage;
    }

    /**
     * Client only; sends {name, write_status} JSON under a raw type byte, after writing the same
     * JSON to the app logger.
     */
    public void sendSaveDone(String name, int code) {
        if (!serverMode) {
            App.getInstance().logger.write("send " + name + " to received completely");
            JSONObject root = new JSONObject();
            JsonHelper.putObject(root, "name", name);
            JsonHelper.putObject(root, "write_status", code);
            String js = root.toString();
            App.getInstance().logger.write("sent, PCK_TARGET_CAPABILITY_SAVE_DONE => " + js);
            sendPacket(new Message2((byte) 0x65, js.getBytes(), true));
        }
    }

    /**
     * Force-stops every category; onConnectionClosed calls it.
     */
    public void stopAllAndRelease() {
        stopContactsSync(true);
        stopCalendarSync(true);
        stopSmsSync(true);
        stopMmsSync(true);
        stopPictureSync(true);
        stopVideoSync(true);
        stopMusicSync(true);
        stopFileSync();
        stopCallLogSync(true);
    }

    /**
     * Returns remoteId, the first pipe field, or "NA".
     */
    public String getRemoteIdOrNA() {
        return AppUtils.isEmptyString(remoteId) ? "NA" : remoteId;
    }

    /**
     * Sends {purchase_status, wait_for_receiver} JSON under the type byte that handlePacket passes
     * to handlePurchaseJson.
     */
    public void sendInAppStatus(boolean waitForReceiver, int status) {
        JSONObject root = new JSONObject();
        JsonHelper.putObject(root, "purchase_status", status);
        JsonHelper.putObject(root, "wait_for_receiver", waitForReceiver);
        String js = root.toString();
        App.getInstance().logger.write("sent, PCK_IN_APP_STATUS => " + js);
        sendPacket(new Message2((byte) 0xED, js.getBytes(), true));
    }

    /**
     * Stops the file emitter when one exists and clears the field.
     */
    public void stopFileSync() {
        Emitter<Asset> sync = fileSync;
        if (sync != null) {
            sync.stop();
            fileSync = null;
        }
    }

    /**
     * Returns remoteModel, the second pipe field, or "NA".
     */
    public String getRemoteModelOrNA() {
        return AppUtils.isEmptyString(remoteModel) ? "NA" : remoteModel;
    }

    /**
     * Forwards the count from pckExtraProgress.
     */
    public final void notifyRemoteCount(int count) {
        TransferListener listener = delegate;
        if (listener != null) {
            listener.onCountChanged(count);
        }
    }

    /**
     * Server mode only clears ready. Client mode stops the ServerListener, which closes its
     * ServerSocket, and forgets it. Returns true in every case.
     */
    public boolean closeServerSocket() {
        if (serverMode) {
            ready = false;
            return true;
        }
        ServerListener listener = serverThread;
        if (listener != null) {
            try {
                listener.stopServer();
            } catch (IOException e) {
                e.printStackTrace();
            }
            serverThread = null;
        }
        return true;
    }

    public TimeInfo getTimeInfo(String key) {
        return timeInfos.get(key);
    }

    /**
     * Called for pckProgressDone and reported to the listener as onStarted.
     */
    public final void notifyRemoteEnd() {
        TransferListener listener = delegate;
        if (listener != null) {
            listener.onStarted();
        }
    }

    public void stopMmsSyncDefault() {
        stopMmsSync(false);
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    /**
     * notifyProgressPicture drops counts of zero or less before they reach this.
     */
    public final void notifyProgress(String capability, long bytes) {
        TransferListener listener = delegate;
        if (listener != null) {
            listener.onBytesTransferred(capability, bytes);
        }
    }

    public void stopMmsSync(boolean force) {
        Emitter<String> sync = mmsSync;
        if (sync != null) {
            sync.stop();
            mmsSync = null;
        }
    }

    @Override
    public void onConnectionClosed(String message, SocketConnection source) {
        // Ignore events from connections that were already replaced
        if (source == connection) {
            // When a delegate is set, every category is force-stopped before the delegate hears of
            // the closure.
            transferStarted = false;
            if (delegate != null) {
                stopAllAndRelease();
                delegate.onDisconnected(message);
            }
        }
    }

    /**
     * Parses the JSON on the caller's thread, so a malformed payload throws JSONException back to
     * handlePacket. Only the listener call is posted to the handler.
     */
    public final void handlePurchaseJson(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        int purchaseStatus = JsonHelper.getInt(root, "purchase_status");
        boolean waitForReceiver = JsonHelper.getBoolean(root, "wait_for_receiver");
        handler.post(() -> notifyPurchaseStatus(waitForReceiver, purchaseStatus));
    }

    /**
     * Reports the total size parsed from a category start packet.
     */
    public final void notifyMovieTotal(String capability, long total) {
        TransferListener listener = delegate;
        if (listener != null) {
            listener.onFileSizeKnown(capability, total);
        }
    }

    public void stopPictureSyncDefault() {
        stopPictureSync(false);
    }

    @Override
    public void reportResult(String capability, boolean success, String identifier, boolean pause) {
        // Forwards single-item results from emitters and syncers to notifyResult.
        notifyResult(capability, success, identifier, pause);
    }

    public final void notifyProcessed() {
        TransferListener listener = delegate;
        if (listener != null) {
            listener.onCompleted();
        }
    }

    /**
     * Called at the end of the media, document, backup and file categories, passing the category
     * to onNameReceived.
     */
    public final void notifyEndOfSync(String capability) {
        TransferListener listener = delegate;
        if (listener != null) {
            listener.onNameReceived(capability);
        }
    }

    public void stopPictureSync(boolean force) {
        Emitter<Asset> sync = pictureSync;
        if (sync != null) {
            sync.stop();
            pictureSync = null;
        }
    }

    @Override
    public boolean handlePacket(Message2 m) {
        if (!App.getInstance().encryptionDisabled) {
            m.decrypt();
        }
        // Each unpacked part goes back through handlePacket, so each part is decrypted as well
        // unless encryption is off.
        if (m.type == SmartioConfig.pckBundle) {
            ArrayList<Message2> packets = Message2.unpack(m);
            if (packets != null) {
                for (int i = 0; i < packets.size(); i++) {
                    handlePacket(packets.get(i));
                }
            }
            return true;
        } else if (m.type == SmartioConfig.pckValues) {
            // Comma-separated values go to onValues as an array; for example "a,b" gives two
            // parts.
            notifyCountryParts(new String(m.payload).split(","));
            return true;
        } else if (m.type == SmartioConfig.pckMessage) {
            notifyMessage(new String(m.payload));
            return true;
        } else if (m.type == SmartioConfig.pckSameApp) {
            // Remembered for the peer-info check below.
            capabilityPending = true;
        } else if (m.type == SmartioConfig.pckPeerInfo) {
            // The payload is name|id|x|version. Example: "Tab|id42|x|7" gives name "Tab", id
            // "id42" and version 7. "Tab|id42" gives version Integer.MAX_VALUE, and a payload with
            // no pipe is ignored. AppUtils.parseInt is given MAX_VALUE as its fallback.
            String body = new String(m.payload);
            if (body.indexOf('|') > -1) {
                String name = body.substring(0, body.indexOf('|'));
                String[] segments = body.substring(body.indexOf('|') + 1).split("\\|");
                String id = segments.length > 0 ? segments[0] : "";
                int version = Integer.MAX_VALUE;
                if (segments.length >= 3) {
                    version = AppUtils.parseInt(segments[2], Integer.MAX_VALUE);
                }
                // A peer is rejected when this app's restrictedMode differs from whether a
                // pckSameApp came first. Example: restrictedMode true with no pckSameApp gives
                // true != false, so the peer is rejected.
                if (App.getInstance().restrictedMode != capabilityPending) {
                    rejectPeer(name);
                    return true;
                }
                if (delegate != null) {
                    int finalVersion = version;
                    handler.post(() -> onNewPeerInternal(name, id, finalVersion));
                }
            }
            return true;
        } else if (m.type == SmartioConfig.pckDisconnect) {
            App.getInstance().logger.write("AMServer PCK_DISCONNECT");
            App.getInstance().logger.write("AMServer PCK_DISCONNECT, delegate null " + (delegate == null));
            if (delegate != null) {
                handler.post(() -> onDisconnectedInternal());
            }
            return true;
        } else if (m.type == SmartioConfig.pckPing) {
            // The ping payload is decoded and dropped.
            byte[] data = m.payload;
            try {
                new String(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } else if (m.type == SmartioConfig.pckDeviceName) {
            byte[] data = m.payload;
            handler.post(() -> handleNameDataInternal(data));
            return true;
        } else if (m.type == SmartioConfig.pckMobileDetails) {
            // Fields 0 to 5 fill remoteId, remoteModel, remoteOs, remoteDevice, remoteVersion and
            // remoteExtra in that order. With fewer than three fields, the index error is caught
            // after the earlier assignments, so "a|b" sets only remoteId and remoteModel. The
            // listeners are told in both cases.
            String mobileDetails = new String(m.payload);
            try {
                String[] deviceDetails = mobileDetails.split("\\|");
                remoteId = deviceDetails[0];
                remoteModel = deviceDetails[1];
                remoteOs = deviceDetails[2];
                if (deviceDetails.length > 3) {
                    remoteDevice = deviceDetails[3];
                }
                if (deviceDetails.length > 4) {
                    remoteVersion = deviceDetails[4];
                }
                if (deviceDetails.length > 5) {
                    remoteExtra = deviceDetails[5];
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            notifyRemoteId();
            notifyNameReady();
            return true;
        } else if (m.type == SmartioConfig.pckFreeSpace) {
            sendDeviceInfo();
            return true;
        } else if (m.type == SmartioConfig.pckContactsFormat) {
            // A non-numeric payload is logged and leaves remoteProtocol unchanged.
            String data = new String(m.payload);
            try {
                remoteProtocol = Integer.parseInt(data);
                Log.v("Smart_tran", " remoteProtocol " + remoteProtocol);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } else if (m.type == SmartioConfig.pckAndroidId) {
            storeLastName(m.payload);
            return true;
        } else if (m.type == SmartioConfig.pckStillPaused) {
            byte[] data = m.payload;
            try {
                boolean boolPause = Boolean.parseBoolean(new String(data, "UTF-8"));
                if (App.getInstance().prefs.getBoolean(SmartioConfig.isPausedKey, false)) {
                    boolean pausedDeviceReceiver = App.getInstance().prefs.getBoolean(SmartioConfig.pausedAsTargetKey, false);
                    String pausedDeviceId = App.getInstance().prefs.getString(SmartioConfig.pausedDeviceIdKey, "");
                    String savedName = getRemoteName();
                    if (boolPause && pausedDeviceReceiver && savedName.equals(pausedDeviceId)) {
                        sendKdtArray("PCK_STILL_PAUSED condition true");
                        String details = App.getInstance().prefs.getString(SmartioConfig.dtArrayKey, "");
                        App.getInstance().logger.write("sendkDTArray sent => " + details);
                        App.getInstance().logger.write("PCK_STILL_PAUSED sent");
                        Message2 reply = new Message2(SmartioConfig.pckStillPaused, Boolean.TRUE.toString().getBytes(), true);
                        // With pauses disabled, confirming the old pause blocks category packets
                        // until pckResume arrives.
                        if (pauseDisabled) {
                            pauseStatusSent = true;
                        }
                        connection.writeBytes(reply.toBytes());
                        notifyProcessed();
                        // The estimate is stored as the raw long bits of a double; a missing value
                        // reads as 0 bits, which decodes to 0.0 seconds.
                        sendEtaMillis(Double.longBitsToDouble(PrefsStore.getInstance().getOrDefault("totalEstimatedTime", 0L).longValue()));
                    } else {
                        SharedPreferences.Editor editor = App.getInstance().prefs.edit();
                        editor.putBoolean(SmartioConfig.isPausedKey, false);
                        editor.commit();
                        Message2 reply = new Message2(SmartioConfig.pckStillPaused, Boolean.FALSE.toString().getBytes(), true);
                        connection.writeBytes(reply.toBytes());
                    }
                } else {
                    SharedPreferences.Editor editor = App.getInstance().prefs.edit();
                    editor.putBoolean(SmartioConfig.isPausedKey, false);
                    editor.commit();
                    Message2 reply = new Message2(SmartioConfig.pckStillPaused, Boolean.FALSE.toString().getBytes(), true);
                    connection.writeBytes(reply.toBytes());
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (m.type == SmartioConfig.pckWaitingSmsPermission) {
            byte[] data = m.payload;
            handler.post(() -> handlePermissionWaitInternal(data));
            return true;
        } else if (m.type == (byte) 0xED) {
            String data = new String(m.payload);
            try {
                handlePurchaseJson(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        } else if (!pauseStatusSent) {
            // Contacts start. In client mode it resets the reader's statistics, so the end packet
            // measures only this category. It then starts a new syncer and clears its pending
            // state when the count is positive. parseCount turns a bad count into 0.
            if (m.type == SmartioConfig.pckContactsSize) {
                currentCapability = CategoryList.contactsType;
                if (!serverMode) {
                    connection.getReader().resetStats();
                }
                startContactsWorker();
                Integer contactNo = Integer.valueOf(parseCount(new String(m.payload)));
                if (contactNo.intValue() > 0) {
                    ContactSyncer processor = contactsProcessor;
                    if (processor != null) {
                        processor.clearPendingOperations();
                        contactsProcessor.clearBatchContacts();
                    }
                }
                notifyContactCount(contactNo);
                return true;
            } else if (m.type == SmartioConfig.pckEndContacts) {
                if (!serverMode) {
                    long recTime = connection.getReader().getWorkDuration();
                    long trnTime = connection.getReader().getReadDuration();
                    recordTime(CategoryList.contactsType, 4, recTime);
                    recordTime(CategoryList.contactsType, 7, trnTime);
                }
                ContactSyncer processor = contactsProcessor;
                if (processor != null) {
                    processor.stopGracefully();
                    contactsProcessor.interruptWorkers();
                    contactsProcessor = null;
                }
                notifyContactsEnd();
                App.getInstance().contactLoader.reset();
                App.getInstance().loadContacts();
                return true;
            } else if (m.type == SmartioConfig.pckStartContact) {
                PictureWriter stream = contactStream;
                if (stream != null) {
                    stream.close();
                    contactStream = null;
                }
                (contactStream = new PictureWriter()).open();
                return true;
            } else if (m.type == SmartioConfig.pckContactFinish) {
                contactStream.finish();
                return true;
            } else if (m.type == SmartioConfig.pckContactPause) {
                contactStream.pause();
                return true;
            } else if (m.type == SmartioConfig.pckEndContact) {
                // The buffered bytes are parsed as UTF-8 contact JSON. Only a contact that parses
                // is queued, together with its writer. A contact that does not parse is dropped
                // with no result reported.
                contactStream.stop();
                String response = "";
                try {
                    response = new String(contactStream.getData(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                PictureWriter stream = contactStream;
                Contact contact = new Contact();
                if (contact.setValuesWithJson(response)) {
                    ContactSyncer processor = contactsProcessor;
                    if (processor != null) {
                        processor.enqueue(new ContactLoader(stream, contact));
                    }
                }
                return true;
            } else if (m.type == SmartioConfig.pckContactData) {
                // With the new protocol, the payload is a JSON array of contact strings, and each
                // is queued separately. With the old protocol, the bytes are appended to
                // contactStream. Bytes are counted in both cases.
                addBytesReceived(m.payload.length);
                if (usesNewProtocol()) {
                    String text = "";
                    try {
                        text = new String(m.payload, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONArray contacts = new JSONArray(text);
                        for (int i = 0; i < contacts.length(); i++) {
                            String dataString = contacts.getString(i);
                            ContactSyncer processor = contactsProcessor;
                            if (processor != null) {
                                processor.enqueue(new ContactLoader(dataString));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                contactStream.writeBytes(m.payload);
                return true;
            } else if (m.type == SmartioConfig.pckSmsSize) {
                // SMS start creates a fresh emitter before the count is reported.
                startSmsSync();
                notifySmsCount(parseCount(new String(m.payload)));
                return true;
            } else if (m.type == SmartioConfig.pckEndOfSms) {
                // Blocks this thread until the emitter has drained, stops it and stores the
                // returned time as subkey 8, then finishes the import and tells the listener.
                Emitter<String> sync = smsSync;
                if (sync != null) {
                    CoroutineUtilsKt.awaitBlocking(sync);
                    long totalTime = smsSync.stop();
                    recordTime(CategoryList.smsType, 8, totalTime);
                    smsSync = null;
                }
                SmsImportHelper.finishImport();
                notifySmsEnd();
                return true;
            } else if (m.type == SmartioConfig.pckStartSmsInFile) {
                // Byte-stream SMS file: bytes collect in smsStream until pckEndSmsInFile emits the
                // whole UTF-8 text as one string.
                ByteStream stream = smsStream;
                if (stream != null) {
                    stream.close();
                    smsStream = null;
                }
                (smsStream = new ByteStream()).start();
                return true;
            } else if (m.type == SmartioConfig.pckEndSmsInFile) {
                smsStream.stop();
                String res = "";
                try {
                    res = new String(smsStream.getData(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Emitter<String> sync = smsSync;
                if (sync != null) {
                    sync.emit(res);
                }
                return true;
            } else if (m.type == SmartioConfig.pckSmsInFileData) {
                // The new protocol emits each payload as one UTF-8 string; the old protocol
                // appends it to smsStream.
                addBytesReceived(m.payload.length);
                if (usesNewProtocol()) {
                    String dataString = "";
                    try {
                        dataString = new String(m.payload, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Emitter<String> sync = smsSync;
                    if (sync != null) {
                        sync.emit(dataString);
                    }
                    return true;
                }
                smsStream.writeBytes(m.payload);
                return true;
            } else if (m.type == SmartioConfig.pckMmsSize) {
                startMmsSync();
                notifyMmsCount(parseCount(new String(m.payload)));
                return true;
            } else if (m.type == SmartioConfig.pckEndOfMms) {
                // Waits for the MMS emitter and records its time as subkey 8, then deletes
                // conversations and clears the thread id cache through MmsHelper.
                Emitter<String> sync = mmsSync;
                if (sync != null) {
                    CoroutineUtilsKt.awaitBlocking(sync);
                    long totalTime = mmsSync.stop();
                    recordTime(CategoryList.mmsType, 8, totalTime);
                }
                MmsHelper.deleteConversations();
                MmsHelper.clearThreadIdCache();
                notifyMmsEnd();
                return true;
            } else if (m.type == SmartioConfig.pckStartMmsInStream) {
                // Byte-stream MMS items arrive as a start packet, data packets, optional stop or
                // pause packets and an end packet that inserts the message.
                ByteStream stream = mmsStream;
                if (stream != null) {
                    stream.close();
                    mmsStream = null;
                }
                (mmsStream = new MmsStream()).start();
                return true;
            } else if (m.type == SmartioConfig.pckStopMmsInStream) {
                mmsStream.stop();
                return true;
            } else if (m.type == SmartioConfig.pckEndHalfMmsInStream) {
                mmsStream.pause();
                return true;
            } else if (m.type == SmartioConfig.pckEndMmsInStream) {
                // Parses the buffered UTF-8 JSON into an MMS and inserts it with the stream's
                // attachment. The result is reported under the MMS reference id, and an item that
                // does not parse reports nothing.
                mmsStream.finish();
                String response = "";
                try {
                    response = new String(mmsStream.getData(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                MMS mms = new MMS();
                if (mms.setValuesWithJson(response)) {
                    boolean result = MmsHelper.insertMms(mms, mmsStream.getAttachment());
                    notifyResult(CategoryList.mmsType, result, mms.getReferenceId(), false);
                }
                return true;
            } else if (m.type == SmartioConfig.pckMmsInStreamData) {
                addBytesReceived(m.payload.length);
                if (usesNewProtocol()) {
                    String dataString = "";
                    try {
                        dataString = new String(m.payload, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Emitter<String> sync = mmsSync;
                    if (sync != null) {
                        sync.emit(dataString);
                    }
                    return true;
                }
                mmsStream.writeBytes(m.payload);
                return true;
            } else if (m.type == SmartioConfig.pckPictureCanceled) {
                // Cancels a named file in the shared media stream, if one is open.
                String name = new String(m.payload);
                FileStream stream = pictureStream;
                if (stream != null) {
                    stream.cancelFile(name);
                }
                return true;
            } else if (m.type == SmartioConfig.pckStartPictures) {
                // Picture start resets the client reader's statistics, starts a fresh emitter and
                // reports the total size; parseSize turns bad text into 0.
                currentCapability = CategoryList.picturesType;
                if (!serverMode) {
                    connection.getReader().resetStats();
                }
                startPictureSync();
                notifyMovieTotal(CategoryList.picturesType, parseSize(new String(m.payload)));
                return true;
            } else if (m.type == SmartioConfig.pckEndPictures) {
                // Picture end records reader durations in client mode, then waits for the emitter,
                // stops it, records its time as subkey 8 and clears it.
                if (!serverMode) {
                    long recTime = connection.getReader().getWorkDuration();
                    long trnTime = connection.getReader().getReadDuration();
                    recordTime(CategoryList.picturesType, 4, recTime);
                    recordTime(CategoryList.picturesType, 7, trnTime);
                }
                Emitter<Asset> sync = pictureSync;
                if (sync != null) {
                    CoroutineUtilsKt.awaitBlocking(sync);
                    long totalTime = pictureSync.stop();
                    recordTime(CategoryList.picturesType, 8, totalTime);
                    pictureSync = null;
                }
                notifyEndOfSync(CategoryList.picturesType);
                return true;
            } else if (m.type == SmartioConfig.pckStartPictureImage) {
                // Picture, music and video item starts all go through startMediaStream and share
                // pictureStream.
                startMediaStream(m);
                return true;
            } else if (m.type == SmartioConfig.pckEndPictureImage) {
                pictureStream.finish();
                return true;
            } else if (m.type == SmartioConfig.pckPictureCancel) {
                pictureStream.cancel();
                return true;
            } else if (m.type == SmartioConfig.pckEndPictureInStream) {
                // Stops the shared stream; receiveMediaFile then reads the JSON file list buffered
                // in it.
                pictureStream.stop();
                receiveMediaFile(m, pictureSync, AssetType.Picture);
                return true;
            } else if (m.type == SmartioConfig.pckPictureData) {
                // Bytes go to the shared stream. In client mode, progress is reported under the
                // item's transfer name in beam mode, or under the category otherwise.
                addBytesReceived(m.payload.length);
                pictureStream.writeBytes(m.payload);
                if (!serverMode) {
                    notifyProgressPicture(AppModeHelper.isBeamApp() ? pictureStream.getTransferName() : CategoryList.picturesType, m.payload.length);
                }
                return true;
            } else if (m.type == SmartioConfig.pckStartMusic) {
                // Music start creates a fresh emitter and reports the total size. Unlike pictures
                // and videos, it leaves reader statistics and currentCapability alone.
                startMusicSync();
                notifyMovieTotal(CategoryList.audioType, parseSize(new String(m.payload)));
                return true;
            } else if (m.type == SmartioConfig.pckEndMusic) {
                Emitter<Asset> sync = musicSync;
                if (sync != null) {
                    CoroutineUtilsKt.awaitBlocking(sync);
                    long totalTime = musicSync.stop();
                    recordTime(CategoryList.audioType, 8, totalTime);
                    musicSync = null;
                }
                notifyEndOfSync(CategoryList.audioType);
                return true;
            } else if (m.type == SmartioConfig.pckStartMusicImage) {
                startMediaStream(m);
                return true;
            } else if (m.type == SmartioConfig.pckEndMusicImage) {
                pictureStream.finish();
                return true;
            } else if (m.type == SmartioConfig.pckMusicCancel) {
                pictureStream.cancel();
                return true;
            } else if (m.type == SmartioConfig.pckFreeTestNotify) {
                String data;
                try {
                    data = new String(m.payload, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    data = "";
                }
                // The payload is name|amount. A payload with no pipe passes an empty amount string
                // to notifyCountry.
                String[] strings = data.split("\\|");
                notifyCountry(strings[0], strings.length > 1 ? strings[1] : "");
                return true;
            } else if (m.type == SmartioConfig.pckEndMusicInStream) {
                pictureStream.stop();
                receiveMediaFile(m, musicSync, AssetType.Music);
                return true;
            } else if (m.type == SmartioConfig.pckMusicData) {
                addBytesReceived(m.payload.length);
                pictureStream.writeBytes(m.payload);
                if (!serverMode) {
                    notifyProgressPicture(AppModeHelper.isBeamApp() ? pictureStream.getTransferName() : CategoryList.audioType, m.payload.length);
                }
                return true;
            } else if (m.type == SmartioConfig.pckStartVideos) {
                // Video start follows the picture start: reset reader statistics in client mode,
                // fresh emitter, total size.
                currentCapability = CategoryList.videosType;
                if (!serverMode) {
                    connection.getReader().resetStats();
                }
                startVideoSync();
                notifyMovieTotal(CategoryList.videosType, parseSize(new String(m.payload)));
                return true;
            } else if (m.type == SmartioConfig.pckEndVideos) {
                if (!serverMode) {
                    long recTime = connection.getReader().getWorkDuration();
                    long trnTime = connection.getReader().getReadDuration();
                    recordTime(CategoryList.videosType, 4, recTime);
                    recordTime(CategoryList.videosType, 7, trnTime);
                }
                Emitter<Asset> sync = videoSync;
                if (sync != null) {
                    CoroutineUtilsKt.awaitBlocking(sync);
                    long totalTime = videoSync.stop();
                    recordTime(CategoryList.videosType, 8, totalTime);
                    videoSync = null;
                }
                notifyEndOfSync(CategoryList.videosType);
                return true;
            } else if (m.type == SmartioConfig.pckStartVideoImage) {
                startMediaStream(m);
                return true;
            } else if (m.type == SmartioConfig.pckEndVideoImage) {
                pictureStream.finish();
                return true;
            } else if (m.type == SmartioConfig.pckVideoCancel) {
                pictureStream.cancel();
                return true;
            } else if (m.type == SmartioConfig.pckEndVideoInStream) {
                pictureStream.stop();
                receiveMediaFile(m, videoSync, AssetType.Movie);
                return true;
            } else if (m.type == SmartioConfig.pckVideoData) {
                addBytesReceived(m.payload.length);
                pictureStream.writeBytes(m.payload);
                if (!serverMode) {
                    notifyProgressPicture(AppModeHelper.isBeamApp() ? pictureStream.getTransferName() : CategoryList.videosType, m.payload.length);
                }
                return true;
            } else if (m.type == SmartioConfig.pckExtraProgress) {
                notifyRemoteCount(parseCount(new String(m.payload)));
                return true;
            } else if (m.type == SmartioConfig.pckProgressDone) {
                notifyRemoteEnd();
                return true;
            } else if (m.type == SmartioConfig.pckStartApp) {
                // App item stream. pckEndApp parses the UTF-8 JSON into a GRApplication, marks it
                // not installed and forwards it.
                ByteStream stream = appStream;
                if (stream != null) {
                    stream.close();
                    appStream = null;
                }
                (appStream = new ByteStream()).open();
                return true;
            } else if (m.type == SmartioConfig.pckEndApp) {
                appStream.finish();
                String text = "";
                try {
                    text = new String(appStream.getData(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                GRApplication application = new GRApplication();
                if (application.setValuesWithJson(text)) {
                    application.setInstalled(false);
                    notifyAppReceived(application);
                }
                return true;
            } else if (m.type == SmartioConfig.pckAppData) {
                addBytesReceived(m.payload.length);
                appStream.writeBytes(m.payload);
                return true;
            } else if (m.type == SmartioConfig.pckCallLogsSize) {
                // Starts a fresh call-log worker before announcing the count.
                startCallLogWorker();
                notifyCallLogCount(parseCount(new String(m.payload)));
                return true;
            } else if (m.type == SmartioConfig.pckEndOfCallLogs) {
                // Blocks until the worker's queue is empty, polling once a second. This also
                // records the call-log time and stops the worker's threads.
                SendQueueWorker worker = callLogsProcessor;
                if (worker != null) {
                    worker.waitAndFinish();
                }
                notifyCallLogsEnd();
                return true;
            } else if (m.type == SmartioConfig.pckStartCallLogsInStream) {
                ByteStream stream = callLogStream;
                if (stream != null) {
                    stream.close();
                    callLogStream = null;
                }
                (callLogStream = new ByteStream()).open();
                return true;
            } else if (m.type == SmartioConfig.pckEndCallLogsInStream) {
                callLogStream.finish();
                String text = "";
                try {
                    text = new String(callLogStream.getData(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                SendQueueWorker worker = callLogsProcessor;
                if (worker != null) {
                    worker.enqueue(text);
                }
                return true;
            } else if (m.type == SmartioConfig.pckCallLogsData) {
                // The new protocol checks that the payload parses as a JSON array and only then
                // queues the raw text, so a bad array is dropped. The old protocol appends it to
                // callLogStream.
                addBytesReceived(m.payload.length);
                if (usesNewProtocol()) {
                    String text = "";
                    try {
                        text = new String(m.payload, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        new JSONArray(text);
                        callLogsProcessor.enqueue(text);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                callLogStream.writeBytes(m.payload);
                return true;
            } else if (m.type == SmartioConfig.pckBookmarksSize) {
                // A new bookmark category starts with both pending lists empty.
                pendingBookmarks.clear();
                pendingBookmarkIds.clear();
                notifyBookmarkCount(parseCount(new String(m.payload)));
                return true;
            } else if (m.type == SmartioConfig.pckEndOfBookmarks) {
                flushBookmarks();
                notifyBookmarksEnd();
                return true;
            } else if (m.type == SmartioConfig.pckStartBookmark) {
                ByteStream stream = bookmarkStream;
                if (stream != null) {
                    stream.close();
                    bookmarkStream = null;
                }
                (bookmarkStream = new ByteStream()).open();
                return true;
            } else if (m.type == SmartioConfig.pckEndBookmark) {
                // A bookmark that parses is queued, and a flush runs whenever ten ids are pending.
                // Inserts therefore go in batches of ten, and pckEndOfBookmarks flushes the
                // remainder.
                bookmarkStream.finish();
                String text = "";
                try {
                    text = new String(bookmarkStream.getData(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                BookmarkModel model = new BookmarkModel();
                if (model.setValuesWithJson(text)) {
                    pendingBookmarks.add(BookmarkHelper.toContentValues(model));
                    pendingBookmarkIds.add(model.getID());
                    if (pendingBookmarkIds.size() >= 10) {
                        flushBookmarks();
                    }
                }
                return true;
            } else if (m.type == SmartioConfig.pckBookmarksData) {
                addBytesReceived(m.payload.length);
                // The new protocol parses each array element separately. An element that fails
                // reports a failed result whose id is the current time in milliseconds.
                if (usesNewProtocol()) {
                    String text = "";
                    try {
                        text = new String(m.payload, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONArray array = new JSONArray(text);
                        for (int i = 0; i < array.length(); i++) {
                            String item = array.getString(i);
                            BookmarkModel model = new BookmarkModel();
                            if (model.setValuesWithJson(item)) {
                                pendingBookmarks.add(BookmarkHelper.toContentValues(model));
                                pendingBookmarkIds.add(model.getID());
                                if (pendingBookmarkIds.size() >= 10) {
                                    flushBookmarks();
                                }
                            } else {
                                notifyResult(CategoryList.bookmarksType, false, String.valueOf(System.currentTimeMillis()), false);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                bookmarkStream.writeBytes(m.payload);
                return true;
            } else if (m.type == SmartioConfig.pckCalendarsSize) {
                // Calendar start works like contacts and pictures: reset reader statistics in
                // client mode, start a fresh emitter, report the count.
                currentCapability = CategoryList.calendarsType;
                if (!serverMode) {
                    connection.getReader().resetStats();
                }
                startCalendarSync();
                notifyCalendarCount(parseCount(new String(m.payload)));
                return true;
            } else if (m.type == SmartioConfig.pckEndOfCalendars) {
                // Calendar end records reader durations in client mode, drains and stops the
                // emitter, records subkey 8 and clears CalendarHelper's id cache.
                if (!serverMode) {
                    long recTime = connection.getReader().getWorkDuration();
                    long trnTime = connection.getReader().getReadDuration();
                    recordTime(CategoryList.calendarsType, 4, recTime);
                    recordTime(CategoryList.calendarsType, 7, trnTime);
                }
                Emitter<String> sync = calendarSync;
                if (sync != null) {
                    CoroutineUtilsKt.awaitBlocking(sync);
                    long totalTime = calendarSync.stop();
                    recordTime(CategoryList.calendarsType, 8, totalTime);
                    calendarSync = null;
                }
                CalendarHelper.clearIdCache();
                notifyCalendarsEnd();
                return true;
            } else if (m.type == SmartioConfig.pckStartCalendarsInFile) {
                ByteStream stream = calendarStream;
                if (stream != null) {
                    stream.close();
                    calendarStream = null;
                }
                (calendarStream = new ByteStream()).start();
                return true;
            } else if (m.type == SmartioConfig.pckEndCalendarsInFile) {
                calendarStream.stop();
                String text = "";
                try {
                    text = new String(calendarStream.getData(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Emitter<String> sync = calendarSync;
                if (sync != null) {
                    sync.emit(text);
                }
                return true;
            } else if (m.type == SmartioConfig.pckCalendarsData) {
                addBytesReceived(m.payload.length);
                // The new protocol emits the payload text before checking that it parses as a JSON
                // array. A parse failure is only logged, after the emit.
                if (usesNewProtocol()) {
                    String text = "";
                    try {
                        text = new String(m.payload, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Emitter<String> sync = calendarSync;
                    if (sync != null) {
                        sync.emit(text);
                    }
                    try {
                        new JSONArray(text);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                calendarStream.writeBytes(m.payload);
                return true;
            } else if (m.type == SmartioConfig.pckStartDocuments) {
                // Document packets report under the memos category. Each file is written to a
                // FileStream and moved by MemoScanner at the end.
                notifyMovieTotal(CategoryList.memosType, parseSize(new String(m.payload)));
                return true;
            } else if (m.type == SmartioConfig.pckEndDocuments) {
                notifyEndOfSync(CategoryList.memosType);
                return true;
            } else if (m.type == SmartioConfig.pckStartDocumentFile) {
                FileStream stream = documentStream;
                if (stream != null) {
                    stream.getFilePath();
                    documentStream = null;
                }
                String text = "";
                try {
                    text = new String(m.payload, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The file name is the text after the last "/". For example "/x/y/a.txt" gives
                // "a.txt", and a name with no slash is used whole. The new stream's name and path
                // are committed under the last-asset preference keys.
                String fileName = text.substring(text.lastIndexOf("/") + 1);
                (documentStream = new FileStream(fileName)).open();
                SharedPreferences.Editor editor = App.getInstance().prefs.edit();
                editor.putString(SmartioConfig.lastAssetFileNameKey, documentStream.name);
                editor.putString(SmartioConfig.lastAssetFilePathKey, documentStream.getPath());
                editor.commit();
                return true;
            } else if (m.type == SmartioConfig.pckEndDocumentFile) {
                // Finishes the stream and asks MemoScanner to move the file to the name in the
                // payload; the move result becomes the item result.
                documentStream.finish();
                String text = "";
                try {
                    text = new String(m.payload, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                boolean saved = MemoScanner.moveFile(documentStream.getFilePath(), text);
                notifyResult(CategoryList.memosType, saved, text, false);
                return true;
            } else if (m.type == SmartioConfig.pckDocumentData) {
                addBytesReceived(m.payload.length);
                documentStream.writeBytes(m.payload);
                notifyProgressPicture(CategoryList.memosType, m.payload.length);
                return true;
            } else if (m.type == SmartioConfig.pckStartEbooks) {
                // Ebook packets report under a backup category and follow the document pattern. At
                // the end a backup scanner moves the file, and its result becomes the item result.
                notifyMovieTotal(CategoryList.whatsappBackupType, parseSize(new String(m.payload)));
                return true;
            } else if (m.type == SmartioConfig.pckEndEbooks) {
                notifyEndOfSync(CategoryList.whatsappBackupType);
                return true;
            } else if (m.type == SmartioConfig.pckStartEbookFile) {
                FileStream stream = ebookStream;
                if (stream != null) {
                    stream.getFilePath();
                    ebookStream = null;
                }
                String text = "";
                try {
                    text = new String(m.payload, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String fileName = text.substring(text.lastIndexOf("/") + 1);
                (ebookStream = new FileStream(fileName)).open();
                SharedPreferences.Editor editor = App.getInstance().prefs.edit();
                editor.putString(SmartioConfig.lastAssetFileNameKey, ebookStream.name);
                editor.putString(SmartioConfig.lastAssetFilePathKey, ebookStream.getPath());
                editor.commit();
                return true;
            } else if (m.type == SmartioConfig.pckEndEbookFile) {
                ebookStream.finish();
                String text = "";
                try {
                    text = new String(m.payload, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                boolean saved = WhatsAppBackupScanner.moveToWhatsAppBackup(ebookStream.getFilePath(), text);
                notifyResult(CategoryList.whatsappBackupType, saved, text, false);
                return true;
            } else if (m.type == SmartioConfig.pckEbookData) {
                addBytesReceived(m.payload.length);
                ebookStream.writeBytes(m.payload);
                notifyProgressPicture(CategoryList.whatsappBackupType, m.payload.length);
                return true;
            } else if (m.type == SmartioConfig.pckStartFiles) {
                // File start creates a fresh emitter; the total size is reported only outside beam
                // mode.
                startFileSync();
                String data = new String(m.payload);
                if (!AppModeHelper.isBeamApp()) {
                    notifyMovieTotal(CategoryList.filesType, parseSize(data));
                }
                return true;
            } else if (m.type == SmartioConfig.pckEndFiles) {
                Emitter<Asset> sync = fileSync;
                if (sync != null) {
                    CoroutineUtilsKt.awaitBlocking(sync);
                    fileSync.stop();
                    fileSync = null;
                }
                notifyEndOfSync(CategoryList.filesType);
                return true;
            } else if (m.type == SmartioConfig.pckStartFilesData) {
                FileStream stream = fileStream;
                if (stream != null) {
                    stream.getFilePath();
                    fileStream = null;
                }
                String text = "";
                try {
                    text = new String(m.payload, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String fileName;
                // In beam mode the payload is JSON with fileName and fileSize, and a missing key
                // throws a RuntimeException out of handlePacket. Otherwise the name is the last
                // path segment of the payload.
                if (AppModeHelper.isBeamApp()) {
                    try {
                        JSONObject object = new JSONObject(text);
                        fileName = object.getString("fileName");
                        notifyFileSizeLong(object.getLong("fileSize"));
                    } catch (JSONException e) {
                        throw new RuntimeException("Invaild PCK_START_PICTURE_IMAGE data for Beam App");
                    }
                } else {
                    fileName = text.substring(text.lastIndexOf("/") + 1);
                }
                (fileStream = new FileStream(fileName)).open();
                SharedPreferences.Editor editor = App.getInstance().prefs.edit();
                editor.putString(SmartioConfig.lastAssetFileNameKey, fileStream.name);
                editor.putString(SmartioConfig.lastAssetFilePathKey, fileStream.getPath());
                editor.commit();
                Log.v("trackFileIssue", "end PCK_START_Files_DATA");
                return true;
            } else if (m.type == SmartioConfig.pckEndFilesData) {
                // The end payload is the sender's asset path, used for the asset name. In server
                // mode the stream file holds a relative URL: it is read, stripped of line breaks
                // and a leading "/", deleted, and downloaded from hostUrl into the same folder.
                // The downloaded file is emitted, or onTransferReady reports failure, and the URL
                // is then posted for deletion. Example: stream text "/up/abc\n" downloads hostUrl
                // + "up/abc".
                String assetPath;
                try {
                    assetPath = new String(m.payload, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    assetPath = "";
                }
                fileStream.setAssetPath(assetPath);
                fileStream.finish();
                String assetName = AppUtils.getFileName(assetPath);
                Log.v("filePath", "assetName: " + assetName);
                Log.v("filePath", "assetPath: " + assetPath);
                if (serverMode) {
                    try {
                        String downloadFilePath = fileStream.getFilePath();
                        File sourceFile = new File(downloadFilePath);
                        String url = AppUtils.readFileToString(sourceFile).replace("\n", "").replace("\r", "");
                        if (url.startsWith("/")) {
                            url = url.substring(1);
                        }
                        String destinationDir = downloadFilePath.substring(0, downloadFilePath.lastIndexOf("/"));
                        sourceFile.delete();
                        String caps = !AppModeHelper.isBeamApp() ? CategoryList.filesType : downloadFilePath;
                        // downloadOrThrow blocks this thread. Any exception skips the emit and the
                        // delete request and is only logged.
                        DownloadInfo info = (downloadTask = new Downloader(SmartioConfig.hostUrl + url, destinationDir, caps, delegate, App.getInstance().logger)).downloadOrThrow();
                        Emitter<Asset> sync = fileSync;
                        if (sync != null && info != null) {
                            sync.emit(new Asset(info.getFilePath(), new ArrayList<>(), fileStream.getClientPath(), AssetType.File, assetName, fileStream.getUserName()));
                        } else {
                            TransferListener listener = delegate;
                            if (listener != null) {
                                listener.onTransferReady(caps, false, "", false, false);
                            }
                        }
                        startDownloadTask(url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                // In client mode the received file itself is emitted, with an empty related-file
                // list.
                Emitter<Asset> sync = fileSync;
                if (sync != null) {
                    sync.emit(new Asset(fileStream.getFilePath(), new ArrayList<>(), fileStream.getClientPath(), AssetType.File, assetName, fileStream.getUserName()));
                }
                return true;
            } else if (m.type == SmartioConfig.pckFilesData) {
                // In client mode, progress uses the transfer name in beam mode and the files
                // category otherwise.
                addBytesReceived(m.payload.length);
                fileStream.writeBytes(m.payload);
                if (!serverMode) {
                    String name;
                    if (AppModeHelper.isBeamApp()) {
                        name = fileStream.getTransferName();
                    } else {
                        name = CategoryList.filesType;
                    }
                    Log.v("AMServerCapability", "PCK_Files_DATA: " + name);
                    notifyProgressPicture(name, m.payload.length);
                }
                return true;
            } else if (m.type == SmartioConfig.pckStartAudio) {
                // Audio packets report under a backup category and follow the document pattern; at
                // the end a backup scanner moves the file.
                notifyMovieTotal(CategoryList.lineBackupType, parseSize(new String(m.payload)));
                return true;
            } else if (m.type == SmartioConfig.pckEndAudio) {
                notifyEndOfSync(CategoryList.lineBackupType);
                return true;
            } else if (m.type == SmartioConfig.pckStartAudioFile) {
                FileStream stream = audioStream;
                if (stream != null) {
                    stream.getFilePath();
                    audioStream = null;
                }
                String text = "";
                try {
                    text = new String(m.payload, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String fileName = text.substring(text.lastIndexOf("/") + 1);
                (audioStream = new FileStream(fileName)).open();
                SharedPreferences.Editor editor = App.getInstance().prefs.edit();
                editor.putString(SmartioConfig.lastAssetFileNameKey, audioStream.name);
                editor.putString(SmartioConfig.lastAssetFilePathKey, audioStream.getPath());
                editor.commit();
                return true;
            } else if (m.type == SmartioConfig.pckEndAudioFile) {
                audioStream.finish();
                String text = "";
                try {
                    text = new String(m.payload, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                boolean saved = LineBackupScanner.moveBackupFile(audioStream.getFilePath(), text);
                notifyResult(CategoryList.lineBackupType, saved, text, false);
                return true;
            } else if (m.type == SmartioConfig.pckAudioData) {
                addBytesReceived(m.payload.length);
                audioStream.writeBytes(m.payload);
                notifyProgressPicture(CategoryList.lineBackupType, m.payload.length);
                return true;
            } else if (m.type == SmartioConfig.pckSettingsSize) {
                // Settings follow the same file pattern and are applied through
                // SettingsHistory.restoreSetting at the end. Their data packets report no
                // progress.
                notifySettingsCount(parseCount(new String(m.payload)));
                return true;
            } else if (m.type == SmartioConfig.pckEndOfSettings) {
                notifySettingsEnd();
                return true;
            } else if (m.type == SmartioConfig.pckStartSettingsFile) {
                FileStream stream = settingsStream;
                if (stream != null) {
                    stream.getFilePath();
                    settingsStream = null;
                }
                String text = "";
                try {
                    text = new String(m.payload, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String fileName = text.substring(text.lastIndexOf("/") + 1);
                (settingsStream = new FileStream(fileName)).open();
                SharedPreferences.Editor editor = App.getInstance().prefs.edit();
                editor.putString(SmartioConfig.lastAssetFileNameKey, settingsStream.name);
                editor.putString(SmartioConfig.lastAssetFilePathKey, settingsStream.getPath());
                editor.commit();
                return true;
            } else if (m.type == SmartioConfig.pckEndSettingsFile) {
                settingsStream.finish();
                String text = "";
                try {
                    text = new String(m.payload, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                boolean saved = SettingsHistory.restoreSetting(settingsStream.getFilePath(), text);
                notifyResult(CategoryList.settingsType, saved, text, false);
                return true;
            } else if (m.type == SmartioConfig.pckSettingsData) {
                addBytesReceived(m.payload.length);
                settingsStream.writeBytes(m.payload);
                return true;
            } else if (m.type == SmartioConfig.pckNetworkOperator) {
                ignoreBytes(m.payload);
                return true;
            } else if (m.type == SmartioConfig.pckCapabilities) {
                byte[] data = m.payload;
                handler.post(() -> handleCapabilityDataInternal(data));
                return true;
            } else if (m.type == SmartioConfig.pckProgress) {
                // The payload is capability,bytes. Example: "photos,2048" posts 2048 bytes for
                // "photos". Fewer than two parts, or a bad number, is consumed and ignored.
                String[] parts = new String(m.payload).split(",");
                if (parts.length < 2) {
                    return true;
                }
                String capability = parts[0];
                long bytes;
                try {
                    bytes = Long.parseLong(parts[1]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return true;
                }
                handler.post(() -> reportProgressAsyncInternal(capability, bytes));
                return true;
            } else if (m.type == SmartioConfig.pckCapabilityStopped) {
                // Posted so that handleControlMessage runs on the handler.
                byte[] data = m.payload;
                handler.post(() -> handleRawMessageInternal(data));
                return true;
            } else if (m.type == SmartioConfig.pckContinue) {
                // Continue: clears the contacts syncer's pending ids, tells the listener, and
                // restores the normal read timeout.
                String capability = new String(m.payload);
                ContactSyncer processor = contactsProcessor;
                if (processor != null) {
                    processor.clearPendingIds();
                }
                notifyContinue(capability);
                SocketConnection conn = connection;
                if (conn != null) {
                    conn.setReadTimeout(SmartioConfig.timeoutMillis);
                }
                return true;
            } else if (m.type == SmartioConfig.pckPause && !pauseDisabled) {
                SocketConnection conn = connection;
                if (conn != null) {
                    conn.stopReading();
                    conn.setReadTimeout(0);
                }
                String capability = new String(m.payload);
                SharedPreferences.Editor editor = App.getInstance().prefs.edit();
                paused = true;
                pauseActive = false;
                pauseReceived = true;
                editor.putLong("totalBytesToReceived", bytesReceived);
                editor.putString("current_pause_cap", capability);
                editor.putLong("current_pause_cap_time", System.currentTimeMillis());
                editor.commit();
                if (conn != null) {
                    long recTime = conn.getReader().getWorkDuration();
                    recordTime(capability, 7, conn.getReader().getReadDuration());
                    recordTime(capability, 4, recTime);
                }
                flushBookmarks();
                if (capability.equals(CategoryList.contactsType)) {
                    processContactsInternal();
                }
                stopEverySync(true);
                saveTimeInfo();
                notifyPaused();
                sendKdtArray("on pck pause receive");
                return true;
            } else if (m.type == SmartioConfig.pckResume && !pauseDisabled) {
                // Resume: waits for the contact trimming to finish, then restores timings and
                // bytesReceived. Under subkey 5 of the saved category it records the elapsed value
                // of a Stopwatch created from the saved pause start, with the current time as the
                // default. The saved keys are removed, the listener is told, and the normal read
                // timeout is restored.
                paused = false;
                // Wait until pending contacts from the pause have been processed
                while (processingContacts) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                pauseActive = true;
                pauseReceived = false;
                restoreTimeInfo();
                bytesReceived = App.getInstance().prefs.getLong("totalBytesToReceived", 0L);
                recordTime(App.getInstance().prefs.getString("current_pause_cap", ""), 5,
                        Stopwatch.createFrom(App.getInstance().prefs.getLong("current_pause_cap_time", System.currentTimeMillis())).getElapsed());
                PrefsStore.getInstance().remove("current_pause_cap");
                PrefsStore.getInstance().remove("current_pause_cap_time");
                notifyResume(new String(m.payload));
                SocketConnection conn = connection;
                if (conn != null) {
                    conn.setReadTimeout(SmartioConfig.timeoutMillis);
                }
                return true;
            }
        } else if (m.type == SmartioConfig.pckResume) {
            // While pauseStatusSent is set, resume only clears it, tells the listener and restores
            // the timeout; timings and byte counts are left as they are.
            pauseStatusSent = false;
            notifyResume(new String(m.payload));
            SocketConnection conn = connection;
            if (conn != null) {
                conn.setReadTimeout(SmartioConfig.timeoutMillis);
            }
            return true;
        }
        return false;
    }

    /**
     * Parses a category count. Bad or empty text gives 0. Example: "25" gives 25.
     */
    private static int parseCount(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Sizes go through BigInteger, so any integer text parses, and longValue keeps the low 64
     * bits, so values past the long range wrap. Example: "1048576" gives 1048576, and "abc" gives
     * 0.
     */
    private static long parseSize(String text) {
        try {
            return new BigInteger(text).longValue();
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0L;
        }
    }

    // Opens the shared media stream for a picture, music or video item
    private void startMediaStream(Message2 m) {
        FileStream stream = pictureStream;
        if (stream != null) {
            stream.getFilePath();
            pictureStream = null;
        }
        String fileName;
        try {
            fileName = new String(m.payload, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            fileName = "";
        }
        // In beam mode the payload must be JSON with fileName and fileSize, and a missing key
        // throws a RuntimeException; the size goes to onFileSize. Otherwise the whole UTF-8
        // payload is the file name.
        if (AppModeHelper.isBeamApp()) {
            try {
                JSONObject object = new JSONObject(fileName);
                fileName = object.getString("fileName");
                notifyFileSizeLong(object.getLong("fileSize"));
            } catch (JSONException e) {
                throw new RuntimeException("Invaild PCK_START_PICTURE_IMAGE data for Beam App");
            }
        }
        (pictureStream = new FileStream(fileName, "")).open();
        // The new stream's name and path are committed under the last-asset preference keys.
        SharedPreferences.Editor editor = App.getInstance().prefs.edit();
        editor.putString(SmartioConfig.lastAssetFileNameKey, pictureStream.getName());
        editor.putString(SmartioConfig.lastAssetFilePathKey, pictureStream.getPath());
        editor.commit();
    }

    // Hands a completed media item to its sync; in server mode the file is downloaded first
    private void receiveMediaFile(Message2 m, Emitter<Asset> sync, AssetType type) {
        // The end payload is the item's display info, passed as given to the Asset and to
        // onTransferReady.
        String fileInfo;
        try {
            fileInfo = new String(m.payload, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            fileInfo = "";
        }
        // The bytes buffered in the stream are a JSON array, and each element is turned into a
        // string in files. A parse failure is only logged.
        String filePath = new String(pictureStream.getData());
        String[] files = null;
        try {
            JSONArray array = new JSONArray(filePath);
            files = new String[array.length()];
            for (int index = 0; index < array.length(); index++) {
                files[index] = String.valueOf(array.get(index));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Server mode handles the stream file the same way as files do. It reads the relative URL,
        // trims line breaks and a leading slash, deletes the file and downloads into the same
        // folder. It then emits the asset or reports failure, and posts the URL for deletion.
        if (serverMode) {
            try {
                String downloadFilePath = pictureStream.getFilePath();
                File sourceFile = new File(downloadFilePath);
                String url = AppUtils.readFileToString(sourceFile).replace("\n", "").replace("\r", "");
                if (url.startsWith("/")) {
                    url = url.substring(1);
                }
                String destinationDir = downloadFilePath.substring(0, downloadFilePath.lastIndexOf("/"));
                sourceFile.delete();
                // Picture maps to the pictures category, Music to audio and any other type to
                // videos; in beam mode the download path is used in place of the category.
                String category = type == AssetType.Picture ? CategoryList.picturesType : type == AssetType.Music ? CategoryList.audioType : CategoryList.videosType;
                String caps = !AppModeHelper.isBeamApp() ? category : downloadFilePath;
                DownloadInfo info = (downloadTask = new Downloader(SmartioConfig.hostUrl + url, destinationDir, caps, delegate, App.getInstance().logger)).downloadOrThrow();
                if (info != null) {
                    App.getInstance().logger.write("DownloadInfo: " + info);
                }
                if (sync != null && info != null) {
                    sync.emit(new Asset(info.getFilePath(), Arrays.asList(files), pictureStream.getClientPath(), type, fileInfo, pictureStream.getUserName()));
                } else {
                    TransferListener listener = delegate;
                    if (listener != null) {
                        listener.onTransferReady(caps, false, fileInfo, false, false);
                    }
                }
                startDownloadTask(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        if (sync != null) {
            sync.emit(new Asset(pictureStream.getFilePath(), Arrays.asList(files), pictureStream.getClientPath(), type, fileInfo, pictureStream.getUserName()));
        }
    }

    /**
     * Server mode needs a session and serverConnected; client mode needs an active connection and
     * a started transfer.
     */
    public boolean isTransferReady() {
        if (serverMode) {
            return wifiSession != null && serverConnected;
        }
        SocketConnection conn = connection;
        return conn != null && conn.isActive() && transferStarted;
    }

    public final void notifyBookmarkCount(int count) {
        TransferListener listener = delegate;
        if (listener != null) {
            listener.onBookmarkCount(count);
        }
    }

    public void stopSmsSyncDefault() {
        stopSmsSync(false);
    }

    /**
     * Like isTransferReady, but client mode skips the transferStarted check.
     */
    public boolean hasActiveConnection() {
        if (serverMode) {
            return serverConnected;
        }
        SocketConnection conn = connection;
        return conn != null && conn.isActive();
    }

    public final void notifyBookmarksEnd() {
        TransferListener listener = delegate;
        if (listener != null) {
            listener.onBookmarksEnd();
        }
    }

    /**
     * Stops the SMS emitter when one exists and clears the field.
     */
    public void stopSmsSync(boolean force) {
        Emitter<String> sync = smsSync;
        if (sync != null) {
            sync.stop();
            smsSync = null;
        }
    }

    @Override
    public void reportBatchResult(String capability, boolean success, ArrayList<String> list, boolean pause, boolean last) {
        // Batch results from emitters and workers go through notifyCategoriesSelected.
        notifyCategoriesSelected(capability, success, list, pause, last);
    }

    /**
     * True when the peer's contacts-format number is at least the local constant. It selects JSON
     * payloads over the byte-stream path for contacts, SMS, MMS, call logs, bookmarks and
     * calendars.
     */
    public boolean usesNewProtocol() {
        return remoteProtocol >= SmartioConfig.protocolVersion;
    }

    public final void notifyCalendarCount(int count) {
        TransferListener listener = delegate;
        if (listener != null) {
            listener.onCalendarsCount(count);
        }
    }

    public void stopVideoSyncDefault() {
        stopVideoSync(false);
    }

    @Override
    public void onRequestCompleted(int connectionId, String aData, boolean status, Error error) {
        Log.d("------------------", ">>>>>>>>>>>>>>  " + connectionId + "  <<<<<<<<<<<<<<<");
        if (connectionId == SmartioConfig.registerRequestId) {
            if (status) {
                try {
                    deviceId = new JSONObject(aData).getString("id");
                    idPending = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            TransferListener listener = delegate;
            if (listener != null) {
                listener.onFailure(connectionId, aData, status, error);
            }
        } else if (connectionId == SmartioConfig.retryRequestId) {
            TransferListener listener = delegate;
            if (listener != null) {
                listener.onRetry();
            }
        } else if (connectionId == SmartioConfig.connectRequestId) {
            Log.v("connectionLogs", "aData => " + aData);
            if (ready) {
                if (status) {
                    try {
                        JSONObject json = new JSONObject(aData);
                        if (json.getInt("success") == 1) {
                            if (delegate != null) {
                                String id = json.getString("id");
                                String name = json.getString("name");
                                lastMessage = name;
                                lastMessage = name;
                                deviceId = id;
                                idPending = false;
                                serverConnected = true;
                                // supportedVersion defaults to Integer.MAX_VALUE when absent, the
                                // same default the peer-info packet uses.
                                int supportedVersion = json.has("supportedVersion") ? json.getInt("supportedVersion")
                                        : Integer.MAX_VALUE;
                                delegate.onItemAdded(id, name, supportedVersion);
                            }
                        } else if (!serverConnected) {
                            wifiSession.connect(deviceId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    TransferListener listener = delegate;
                    if (listener != null) {
                        listener.onFailure(connectionId, aData, status, error);
                    } else {
                        cancelPendingTimer();
                    }
                }
            }
        } else if (connectionId == SmartioConfig.listRequestId && serverConnected && status) {
            try {
                JSONObject json = new JSONObject(aData);
                if (json.getInt("success") >= 1) {
                    JSONArray list = json.getJSONArray("list");
                    // Status 3 with an empty list counts as the peer having gone; any other
                    // successful list is replayed on a new thread rather than inside this
                    // callback.
                    if (json.getInt("status") == 3 && list.length() == 0) {
                        TransferListener listener = delegate;
                        if (listener != null) {
                            listener.onDisconnected(deviceId);
                        }
                    } else {
                        new Thread(() -> storeDeviceList(list)).start();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public final void notifyCalendarsEnd() {
        TransferListener listener = delegate;
        if (listener != null) {
            listener.onCalendarsEnd();
        }
    }

    /**
     * Stops the video emitter when one exists and clears the field.
     */
    public void stopVideoSync(boolean force) {
        Emitter<Asset> sync = videoSync;
        if (sync != null) {
            sync.stop();
            videoSync = null;
        }
    }

    @Override
    public void reportDuration(String inKey, int inSubkey, long inTime) {
        // Timing reports from emitters and syncers go through recordTime.
        recordTime(inKey, inSubkey, inTime);
    }

    public final void notifyCallLogCount(int count) {
        TransferListener listener = delegate;
        if (listener != null) {
            listener.onCallLogCount(count);
        }
    }

    /**
     * setMode clears trialMode, so this must be called after it.
     */
    public void enableTrialMode() {
        trialMode = true;
    }

    /**
     * True only for a client that is not restricted, has no active trial and is not local-only.
     */
    public boolean canSendFiles() {
        return !serverMode && !App.getInstance().restrictedMode && !PurchaseUtils.isTrialActive() && !localOnly;
    }

    public final void notifyCallLogsEnd() {
        TransferListener listener = delegate;
        if (listener != null) {
            listener.onCallLogsEnd();
        }
    }

    public final void notifyFileSizeLong(long size) {
        TransferListener listener = delegate;
        if (listener != null) {
            listener.onFileSize(size);
        }
    }

    /**
     * Parses the amount with AppUtils.parseDouble before passing it to onFreeTestNotify.
     */
    public final void notifyCountry(String name, String value) {
        double amount = AppUtils.parseDouble(value);
        TransferListener listener = delegate;
        if (listener != null) {
            listener.onFreeTestNotify(name, amount);
        }
    }

    public final void notifyContactCount(int count) {
        TransferListener listener = delegate;
        if (listener != null) {
            listener.onContactsCount(count);
        }
    }

    /**
     * Acts once per instance for the current category. It stores the elapsed stopwatch time as
     * subkey 4, then finds the first row whose name equals currentCapability and skips all other
     * rows. That row is logged, marked done with an end time, and a capability report is posted,
     * followed by a status clear. For videos and pictures, the done count is formatted as bytes
     * and the unit appended to the total. Example: total "12" with unit "MB" becomes "12MB".
     */
    public void sendCapabilityReport(List<HashMap<String, Object>> list) {
        if (fileCountSent) {
            return;
        }
        fileCountSent = true;
        String capability = currentCapability;
        setTimeEntry(capability, 4, timeTracker.getElapsed());
        for (int index = 0; index < list.size(); index++) {
            HashMap map = list.get(index);
            String name = (String) map.get(TransferListAdapter.nameKey);
            if (name == null || !name.equals(capability)) {
                continue;
            }
            Context context = App.getContext();
            int resId;
            // Skipped rows log the skipped string and others the success string, each followed by
            // done/total.
            if (AppUtils.toBoolean(map.get(TransferListAdapter.skippedKey))) {
                resId = com.my.hi.data.transfer.client.R.string.skipped;
            } else {
                resId = com.my.hi.data.transfer.client.R.string.success;
            }
            NoOpLogger.logEvent(name,
                    context.getString(resId) + " " + AppUtils.toNullableString(map.get(TransferListAdapter.currentValKey)) + "/"
                    + AppUtils.toNullableString(map.get(TransferListAdapter.totalValKey)));
            map.put(TransferListAdapter.doneKey, String.valueOf(true));
            map.put(TransferListAdapter.endTimeKey, AppUtils.currentTimeSeconds());
            String doneCount = AppUtils.toNullableString(map.get(TransferListAdapter.currentValKey));
            String totalCount = AppUtils.toNullableString(map.get(TransferListAdapter.totalValKey));
            String startTime = (String) map.get(TransferListAdapter.startTimeKey);
            String endTime = (String) map.get(TransferListAdapter.endTimeKey);
            String sizeUnit = (String) map.get(TransferListAdapter.unitValKey);
            if (name.equals(CategoryList.videosType) || name.equals(CategoryList.picturesType)) {
                // A non-numeric done count throws before the total changes, so both counts go out
                // as they were.
                try {
                    doneCount = AppUtils.formatBytes(Long.parseLong(doneCount));
                    totalCount = totalCount + map.get(TransferListAdapter.unitValKey);
                } catch (NumberFormatException e) {
                }
            }
            final String finalDone = doneCount;
            final String finalTotal = totalCount;
            handler.post(() -> sendAppStatus(name, finalDone, finalTotal, startTime, endTime));
            App.getInstance().uiHandler.post(() -> clearAppStatus());
            break;
        }
    }

    public final void notifyContactsEnd() {
        TransferListener listener = delegate;
        if (listener != null) {
            listener.onContactsEnd();
        }
    }

    public final void notifyPaused() {
        TransferListener listener = delegate;
        if (listener != null) {
            listener.onPauseReceived();
        }
    }

    public final void notifyMmsCount(int count) {
        TransferListener listener = delegate;
        if (listener != null) {
            listener.onMmsCount(count);
        }
    }

    public void notifyMessage(String message) {
        TransferListener listener = delegate;
        if (listener != null) {
            listener.onMessage(message);
        }
    }

    public final void notifyMmsEnd() {
        TransferListener listener = delegate;
        if (listener != null) {
            listener.onMmsEnd();
        }
    }

    /**
     * Rewrites the stored sent-item array with duplicate sent ids removed, in the first contacts
     * or calendars row only. Example: sent ids [a, a, b] become a two-element list in HashSet
     * order. A parse failure leaves the stored value untouched. A serialization failure still
     * commits the editor, with no change.
     */
    public final void storeKdtArray(String kdtArray) {
        try {
            ArrayList<HashMap<String, Object>> list = JsonHelper.parseItems(kdtArray);
            // Remove duplicate ids from the first contacts or calendars entry
            for (int index = 0; index < list.size(); index++) {
                HashMap<String, Object> map = list.get(index);
                String name = (String) map.get(TransferListAdapter.nameKey);
                if (name != null && (name.equals(CategoryList.contactsType) || name.equals(CategoryList.calendarsType))) {
                    ArrayList ids = (ArrayList) map.get(TransferListAdapter.arrSentKey);
                    ArrayList source = ids == null ? new ArrayList<>() : ids;
                    HashSet unique = new HashSet<>(source);
                    map.put(TransferListAdapter.arrSentKey, new ArrayList<>(unique));
                    break;
                }
            }
            SharedPreferences.Editor editor = App.getInstance().prefs.edit();
            try {
                editor.putString(SmartioConfig.dtArrayKey, JsonHelper.serializeItems(list));
            } catch (Exception e) {
                Log.v("check_", "yes");
                e.printStackTrace();
            }
            editor.commit();
        } catch (Exception e) {
        }
    }

    public final void notifySmsCount(int count) {
        TransferListener listener = delegate;
        if (listener != null) {
            listener.onSmsCount(count);
        }
    }

    /**
     * Same as recordTime, but goes through TimeInfo.setValue.
     */
    public void setTimeEntry(String inKey, int inSubkey, long inTime) {
        if (!timeInfos.containsKey(inKey)) {
            TimeInfo ti = new TimeInfo();
            timeInfos.put(inKey, ti);
        }
        timeInfos.get(inKey).setValue(inSubkey, inTime);
    }

    public final void notifySmsEnd() {
        TransferListener listener = delegate;
        if (listener != null) {
            listener.onSmsEnd();
        }
    }

    /**
     * Sends one message. Server mode hands it to the session addressed by deviceId and returns
     * true; client mode returns the connection's sendBytes result. Returns false when the
     * transport is missing.
     */
    public final boolean sendPacket(Message2 m) {
        if (serverMode) {
            PacketQueue session = wifiSession;
            if (session != null) {
                session.send(m, deviceId);
                return true;
            }
            return false;
        }
        SocketConnection conn = connection;
        if (conn != null) {
            return conn.sendBytes(m.toBytes());
        }
        return false;
    }

    public final void notifySettingsCount(int count) {
        TransferListener listener = delegate;
        if (listener != null) {
            listener.onSettingsCount(count);
        }
    }

    /**
     * Forwards the split pckValues parts to onValues.
     */
    public final void notifyCountryParts(String[] parts) {
        TransferListener listener = delegate;
        if (listener != null) {
            listener.onValues(parts);
        }
    }

    public final void notifySettingsEnd() {
        TransferListener listener = delegate;
        if (listener != null) {
            listener.onSettingsEnd();
        }
    }

    /**
     * Logs a tagged line and tells the listener that SMS permission is awaited.
     */
    public final void notifyWaitingSms(byte[] data) {
        Logger.logTagged(TransferManager.class.getName(), "waitingSMSPermissions: ");
        TransferListener listener = delegate;
        if (listener != null) {
            listener.onWaitingSmsPermission();
        }
    }

    public final void notifyResume(String capability) {
        TransferListener listener = delegate;
        if (listener != null) {
            listener.onResumed(capability);
        }
    }

    public final void notifyContinue(String capability) {
        TransferListener listener = delegate;
        if (listener != null) {
            listener.onContinue(capability);
        }
    }

    /**
     * Reports ready, the server-mode readiness flag.
     */
    public boolean isConnected() {
        return ready;
    }

    /**
     * Server mode passes the flag to the session. In client mode, enabling starts a new discovery
     * thread, and disabling stops the current one's beacon and forgets it. Returns true in every
     * case.
     */
    public boolean setConnectionMode(boolean enabled) {
        if (serverMode) {
            PacketQueue session = wifiSession;
            if (session != null) {
                session.setConnectionMode(enabled);
            }
            return true;
        }
        if (!enabled) {
            DiscoveryThread discovery = discoveryThread;
            if (discovery != null) {
                discovery.stopBeacon();
                discoveryThread = null;
            }
        } else {
            new Thread(discoveryThread = new DiscoveryThread()).start();
        }
        return true;
    }

    /**
     * Client mode only. Marks the transfer started, hands the accepted socket to the connection,
     * then stops listening and discovery so no further peer is accepted.
     */
    public void acceptSocket(Socket socket) {
        if (!serverMode) {
            transferStarted = true;
            if (socket != null) {
                connection.onSocketReady(socket, false);
                closeServerSocket();
                setConnectionMode(false);
            }
        }
    }

    /**
     * Reports remoteOs, or "NA", to onRemoteDeviceReceived.
     */
    public final void notifyNameReady() {
        TransferListener listener = delegate;
        if (listener != null) {
            listener.onRemoteDeviceReceived("" + getRemoteDeviceOrNA());
        }
    }

    /**
     * Drops counts of zero or less before reporting progress.
     */
    public final void notifyProgressPicture(String capability, long bytes) {
        if (bytes <= 0L) {
            return;
        }
        notifyProgress(capability, bytes);
    }

    public final void notifyRemoteId() {
        TransferListener listener = delegate;
        if (listener != null) {
            listener.onRemoteIdReceived("" + getRemoteIdOrNA());
        }
    }

    /**
     * Switches to local-only mode with the purchased category names. setMode clears localOnly, so
     * this must follow it.
     */
    public void useLocalCategories() {
        localOnly = true;
        ArrayList<String> pn = PurchaseStore.getPurchasedNames();
        peerNames = new CategoryList(pn.toArray(new String[pn.size()]));
    }

    /**
     * Starts a server-mode session. sessionId goes back to "0", then peer info is sent with the
     * selected categories and their permissions JSON, then session info.
     */
    public final void resumeTransferInternal() {
        PacketQueue session = wifiSession;
        if (session != null) {
            sessionId = "0";
            session.sendPeerInfo(deviceId, true, JsonHelper.listToJson(peerNames.getSelected()), AppUtils.buildPermissionsJson(peerNames.getSelected()));
            wifiSession.sendSessionInfo(deviceId, sessionId);
        }
    }

    public final void notifyBytesTotal(String capability, long bytes) {
        TransferListener listener = delegate;
        if (listener != null) {
            listener.onProgress(capability, bytes);
        }
    }

    /**
     * Sends an empty pckPause unless pauses are disabled.
     */
    public void sendPause() {
        Message2 m = new Message2(SmartioConfig.pckPause, "".getBytes(), true);
        if (!pauseDisabled) {
            sendPacket(m);
        }
    }

    /**
     * Starts client mode once; a connection that already exists makes this a no-op. The order is a
     * fresh stopwatch, setMode(false) to reset flags and categories, a fixed pool of
     * threadPoolSize threads, then a SocketConnection with this instance as listener.
     */
    public void startClient() {
        if (connection != null) {
            return;
        }
        timeTracker = Stopwatch.create();
        setMode(Boolean.FALSE);
        executor = Executors.newFixedThreadPool(threadPoolSize);
        (connection = new SocketConnection(handler, this)).start();
        pendingBookmarks.clear();
    }

    /**
     * Server mode sends peer info flagged false. Client mode writes pckReject with this device's
     * name, then posts onRetry after one second.
     */
    public void rejectPeer(String name) {
        if (serverMode) {
            wifiSession.sendPeerInfo(deviceId, false, JsonHelper.listToJson(peerNames.getSelected()), AppUtils.buildPermissionsJson(peerNames.getSelected()));
        } else {
            if (connection != null) {
                Message2 m = new Message2(SmartioConfig.pckReject, AccountName.getDeviceName(App.getContext(), !serverMode).getBytes(), true);
                connection.writeBytes(m.toBytes());
            }
            handler.postDelayed(() -> notifyResetInternal(), 1000L);
        }
    }

    public void startMusicSync() {
        musicSync = new FileProcessor(CategoryList.audioType, this, CoroutineUtilsKt.defaultDispatcher(),
                new MediaFileSaver(App.getContext(), new AssetFileResolverImpl(), new MusicAssetHelper()), new ValueHolderImpl());
    }

    /**
     * Releases the wake lock only while it is held, so extra calls do nothing; platform exceptions
     * are logged.
     */
    public final void releaseWakeLock() {
        synchronized (wakeLock) {
            try {
                PowerManager.WakeLock lock = wakeLock;
                if (lock != null && lock.isHeld()) {
                    wakeLock.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Calendar emitter. Events are written through a ContentResolver database under an account
     * name chosen by app mode.
     */
    public void startCalendarSync() {
        String accountName = AppModeHelper.isSmartTransfer() ? "SmartTransfer" : "SmartIO";
        calendarSync = new CalendarsProcessor(CategoryList.calendarsType, this, CoroutineUtilsKt.defaultDispatcher(), false,
                new EventSync(new SafeJsonParser(), new DefaultModelParser(),
                        new CalendarEventSync(new ContentResolverDatabase(App.getContext()), accountName)),
                new ValueHolderImpl());
    }

    @Override
    public void onDebugMessage(String status) {
    }

    /**
     * Always true; the client handshake sends it as "1" in pckTechnologiesEnabled.
     */
    public boolean isSupported() {
        return true;
    }

    /**
     * Client-mode TCP listener. It binds serverPort and passes each accepted socket to
     * acceptSocket, which stops this listener after the first.
     */
    public class ServerListener implements Runnable {
        public boolean running;
        public ServerSocket serverSocket;

        /**
         * Clears running and closes the socket. A thread blocked in accept then gets a
         * SocketException, which the IOException handler in run catches, and the thread ends.
         */
        public void stopServer() throws IOException {
            running = false;
            ServerSocket socket = serverSocket;
            if (socket != null && !socket.isClosed()) {
                serverSocket.close();
            }
            serverSocket = null;
        }

        @Override
        public void run() {
            running = true;
            try {
                (serverSocket = new ServerSocket()).setReceiveBufferSize(SmartioConfig.bufferSize + 2);
                // The receive buffer is set before binding, two bytes above the configured buffer
                // size. If binding fails, IOException ends the thread.
                serverSocket.bind(new InetSocketAddress(SmartioConfig.serverPort));
                while (running && !serverSocket.isClosed()) {
                    Socket sock = serverSocket.accept();
                    if (sock != null) {
                        TransferManager.this.acceptSocket(sock);
                    }
                }
                ServerSocket socket = serverSocket;
                if (socket != null && !socket.isClosed()) {
                    serverSocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * UDP discovery responder. It answers discovery packets with this device's name and remembers
     * each sender, so stopBeacon can tell them discovery is over.
     */
    public class DiscoveryThread implements Runnable {
        public DatagramSocket socket;
        public ArrayList<PeerAddress> peers = new ArrayList<>();

        /**
         * Sends pckDiscoveryStop with the device name to each remembered peer, on its source port
         * and on the reply port. It does this twice, 100 ms apart, then forgets every peer. It
         * runs on its own thread from stopBeacon, using a separate socket bound to beaconPort.
         */
        private void sendBeacons() {
            DatagramSocket s = null;
            try {
                s = new DatagramSocket(SmartioConfig.beaconPort);
                s.setReuseAddress(true);
                byte[] payload = new Message2(SmartioConfig.pckDiscoveryStop,
                        AccountName.getDeviceName(App.getContext(), !TransferManager.this.serverMode).getBytes()).toBytes();
                for (PeerAddress pa : peers) {
                    sendDatagram(s, payload, payload.length, pa.address, pa.port);
                    sendDatagram(s, payload, payload.length, pa.address, pa.secondaryPort);
                }
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
                for (PeerAddress pa : peers) {
                    sendDatagram(s, payload, payload.length, pa.address, pa.port);
                    sendDatagram(s, payload, payload.length, pa.address, pa.secondaryPort);
                }
                peers.clear();
            } catch (SocketException e) {
                e.printStackTrace();
            }
            if (s != null && !s.isClosed()) {
                s.close();
            }
        }

        /**
         * Closing the listening socket ends run at its next loop check. The stop datagrams go out
         * on a new thread, so the caller does not wait through the 100 ms pause.
         */
        public void stopBeacon() {
            DatagramSocket s = socket;
            if (s != null && !s.isClosed()) {
                socket.close();
                new Thread(() -> sendBeacons()).start();
            }
        }

        /**
         * Send failures are logged and do not stop the caller's loop.
         */
        public void sendDatagram(DatagramSocket s, byte[] payload, int len, InetAddress addr, int port) {
            DatagramPacket dp = new DatagramPacket(payload, len, addr, port);
            try {
                s.send(dp);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            try {
                (socket = new DatagramSocket(SmartioConfig.discoveryPort)).setReuseAddress(true);
            } catch (SocketException e) {
                e.printStackTrace();
                return;
            }
            while (true) {
                if (socket.isClosed()) {
                    return;
                }
                // A datagram longer than 128 bytes is truncated to fit the buffer.
                byte[] buff = new byte[128];
                DatagramPacket dp = new DatagramPacket(buff, 128);
                try {
                    socket.setSoTimeout(2000);
                    socket.receive(dp);
                    byte received = new Message2(dp.getData()).type;
                    byte type = SmartioConfig.pckDiscovery;
                    // One reply goes to the sender's port and two to the reply port. The sender is
                    // recorded once per address, so repeated probes from one host keep its first
                    // port.
                    if (received == type) {
                        byte[] name = AccountName.getDeviceName(App.getContext(), !TransferManager.this.serverMode).getBytes();
                        byte[] reply = new Message2(type, name).toBytes();
                        sendDatagram(socket, reply, reply.length, dp.getAddress(), dp.getPort());
                        sendDatagram(socket, reply, reply.length, dp.getAddress(), SmartioConfig.discoveryReplyPort);
                        sendDatagram(socket, reply, reply.length, dp.getAddress(), SmartioConfig.discoveryReplyPort);
                        boolean exists = false;
                        for (PeerAddress pa : peers) {
                            if (pa.address.equals(dp.getAddress())) {
                                exists = true;
                            }
                        }
                        if (!exists) {
                            peers.add(new PeerAddress(dp.getAddress(), dp.getPort(), SmartioConfig.discoveryReplyPort));
                        }
                    }
                } catch (IOException e) {
                }
            }
        }

        /**
         * An address plus the two ports that stop datagrams are sent to.
         */
        public class PeerAddress {
            public InetAddress address;
            public int port;
            public int secondaryPort;

            public PeerAddress(InetAddress address, int port, int secondaryPort) {
                this.address = address;
                this.port = port;
                this.secondaryPort = secondaryPort;
            }
        }
    }

    /**
     * Imports call logs from a shared queue that the run loop and four helper threads all take
     * from. Each message is wrapped into a JSON array for old-protocol peers, imported with
     * CallLogHelper and reported as a batch. Stopping sets stopped and wakes every thread with
     * empty strings, and each thread exits when it sees stopped after a take.
     */
    public class SendQueueWorker implements Runnable {
        public boolean stopped;
        public Stopwatch stopwatch = Stopwatch.create();
        public BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        public int workerCount = 4;
        public SendWorkerThread[] workers = new SendWorkerThread[4];

        public boolean isQueueEmpty() {
            return queue.size() == 0;
        }

        /**
         * Items offered after stopping are dropped.
         */
        public void enqueue(String item) {
            if (stopped) {
                return;
            }
            queue.add(item);
        }

        /**
         * Polls once a second until the queue is empty or the worker is stopped. It then sums the
         * coordinator's and helpers' stopwatch totals as call-log subkey 4, marks the worker
         * stopped and wakes every thread.
         */
        public void waitAndFinish() {
            while (!isQueueEmpty() && !stopped) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            long totalTime = stopwatch.getTotalElapsed();
            for (int index = 0; index < workers.length; index++) {
                // the worker threads are made on the worker's own thread, which may not have made them all yet
                if (workers[index] != null) {
                    totalTime += workers[index].getElapsed();
                }
            }
            TransferManager.this.recordTime(CategoryList.callLogType, 4, totalTime);
            stopped = true;
            wakeAll();
        }

        /**
         * Marks the worker stopped and, when force is true, throws away queued items before waking
         * the threads.
         */
        public void stopWorker(boolean force) {
            stopped = true;
            if (force) {
                try {
                    queue.clear();
                } catch (Exception e) {
                }
            }
            wakeAll();
        }

        // Lets the worker and each helper thread leave a blocking take once stopped
        private void wakeAll() {
            // The loop runs workers.length + 1 times, adding one empty string per helper plus one
            // for the run loop: 5 with the fixed array of 4.
            for (int index = 0; index <= workers.length; index++) {
                queue.add("");
            }
        }

        @Override
        public void run() {
            // The helpers start before the coordinator's own loop and all take from the same
            // queue.
            for (int index = 0; index < workers.length; index++) {
                workers[index] = new SendWorkerThread(queue);
                workers[index].start();
            }
            while (!stopped) {
                try {
                    String message = queue.take();
                    if (stopped) {
                        return;
                    }
                    if (message == null) {
                        continue;
                    }
                    // Only import time is counted: the stopwatch restarts after the take and
                    // accumulates before the report.
                    stopwatch.restart();
                    if (!TransferManager.this.usesNewProtocol()) {
                        message = JsonHelper.wrapInJsonArray(message);
                    }
                    ArrayList<String> items = CallLogHelper.importCallLogs(JsonHelper.parseJsonArray(message));
                    stopwatch.accumulate();
                    TransferManager.sendAllItems(TransferManager.this, CategoryList.callLogType, true, items, false, true);
                } catch (Exception e) {
                }
            }
        }

        /**
         * Helper thread that runs the same import loop as the coordinator with its own stopwatch;
         * an interrupt ends it.
         */
        public class SendWorkerThread extends Thread {
            public Stopwatch stopwatch = Stopwatch.create();
            public BlockingQueue<String> queue = new LinkedBlockingQueue<>();

            public SendWorkerThread(BlockingQueue<String> queue) {
                // The shared queue replaces the field's default queue, so every helper takes from
                // the coordinator's queue.
                this.queue = queue;
            }

            /**
             * Total import time for this helper, summed by waitAndFinish.
             */
            public long getElapsed() {
                return stopwatch.getTotalElapsed();
            }

            @Override
            public void run() {
                try {
                    while (!SendQueueWorker.this.stopped) {
                        String msg = queue.take();
                        if (SendQueueWorker.this.stopped) {
                            return;
                        }
                        if (msg == null) {
                            continue;
                        }
                        stopwatch.restart();
                        if (!TransferManager.this.usesNewProtocol()) {
                            msg = JsonHelper.wrapInJsonArray(msg);
                        }
                        ArrayList<String> list = CallLogHelper.importCallLogs(JsonHelper.parseJsonArray(msg));
                        stopwatch.accumulate();
                        TransferManager.sendAllItems(TransferManager.this, CategoryList.callLogType, true, list, false, true);
                    }
                } catch (InterruptedException e) {
                }
            }
        }
    }
}

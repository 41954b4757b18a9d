/*
 * Application subclass that holds a static reference to itself, so the static helpers can reach
 * strings, toasts and app-wide state. onCreate sets that reference and the preferences first, then
 * opens a greenDAO database and creates the adapters and helpers. It then starts loading contacts
 * on a background thread and fills contactNames, and finally builds the ad manager.
 * requestCapabilities posts the two device names and a capability list, and the reply comes back
 * in onTaskComplete. There the "detail" array is stored and handed to JsonHelper and
 * TransferManager. resetTransfer and resetAppState return the transfer state to ST_INIT.
 */
package com.zenvira.smartio;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.zenvira.smartio.activities.TypeSelectionActivity;
import com.zenvira.smartio.greenrobot.DaoMaster;
import com.zenvira.smartio.greenrobot.DaoSession;
import com.zenvira.smartio.models.ContactFiltringModel;
import com.zenvira.smartio.models.TransferProtocol;
import com.zenvira.smartio.util.ContactPicker;
import com.zenvira.smartio.util.JsonHelper;
import com.zenvira.smartio.util.LoadState;

import app.adapters.FileGridAdapter;
import app.adapters.FileKeys;
import app.adapters.FileListAdapter;
import app.adapters.BackupListAdapter;
import app.adapters.TransferListAdapter;

import ads.AdManager;
import ads.AdRepository;

import androidx.multidex.MultiDex;

import app.transfer.SmartioConfig;

import app.net.BandwidthMonitor;


import app.net.ConnectionQuality;

import startup.AppInitializer;

import app.sync.ContactManager;
import app.sync.Counter;
import app.sync.DefaultMediationMapper;
import app.sync.AdPreferencesStore;
import app.sync.DeviceInfo;
import app.sync.FileScanner;
import app.sync.FrequencyCapImpl;
import app.sync.HttpPostTask;
import app.sync.LogFileWriter;
import app.sync.Logger;
import app.sync.PermissionUtils;
import app.sync.PrefsStore;
import app.sync.Stopwatch;

import app.transfer2.CategoryList;
import app.transfer2.RequestQueue;
import app.transfer2.SenderSession;
import app.transfer2.TransferManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class App extends Application implements HttpPostTask.TaskListener {
    /**
     * Assigned in onCreate; getContext, getInstance and every static helper below read it, so they
     * require onCreate to have run first.
     */
    public static App instance;
    public boolean hasContacts = false;
    public boolean isHostMode;
    public boolean isConnected;
    public TransferListAdapter connectionManager;
    public FileKeys sessionStore;
    public String lastDetailJson;
    public String platformName;
    public SQLiteDatabase database;
    public DaoMaster daoMaster;
    public DaoSession daoSession;
    public ContactPicker settingsManager;
    public BackupListAdapter contactCache;
    public ContactFiltringModel contactFilter;
    public boolean isLoadingContactsFlag = false;
    public boolean isReady;
    public boolean isLoading;
    public LoadState contactLoadState;
    public boolean isAppStarted = false;
    public AppState appState;
    public FileGridAdapter contactStore;
    public FileListAdapter resetHelper;
    public ArrayList<String> contactNames;
    public boolean isPaused;
    public boolean isTransferring;
    public int pendingCount;
    public SharedPreferences prefs;
    public TransferProtocol transferProtocol;
    public ContactManager contactLoader;
    public Handler uiHandler;
    public LogFileWriter logger;
    public HashMap<String, HashMap<String, Object>> cachedValues;
    public static String pageTitle;
    public AdRepository transferService;
    public TypeSelectionActivity typeSelectionScreen;
    public Handler workerHandler;
    // Read by the transfer engine; nothing in the app turns these on.
    public boolean restrictedMode;
    public boolean encryptionDisabled;
    public boolean locationEnabled;
    public String location = "";
    public boolean insureMode;
    public boolean secondaryTransferMode;
    public boolean userInfo;

    public App() {
        Runnable initTask = () -> initLibraries();
    }

    public static Context getContext() {
        return instance;
    }

    public static App getInstance() {
        return instance;
    }

    /**
     * Registers a listener on the BandwidthMonitor singleton that forwards each quality and event
     * pair to onLibraryEvent, whose body here is empty.
     */
    private void initLibraries() {

        BandwidthMonitor.getInstance().setListener((quality, event) -> {
            onLibraryEvent(quality, event);
        });

    }

    /**
     * Looks up the text for the resource id through the application context and shows it as a
     * short toast.
     */
    public static void showToast(int messageResId) {
        String message = getContext().getString(messageResId);
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }


    public static void showToastText(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    public static String getResString(int stringResId) {
        return getInstance().getString(stringResId);
    }


    /**
     * Fills the resource's format placeholders with the two arguments in order.
     */
    public static String getFormattedString(int resId, String formatArg1, String formatArg2) {
        return getInstance().getString(resId, formatArg1, formatArg2);
    }

    /**
     * Receives the result of the task started by requestCapabilities. A failed task is only
     * logged. Otherwise the body must parse as JSON with "success" equal to 1. A missing or
     * non-numeric field throws JSONException, which is caught, so nothing is stored and nothing is
     * sent.
     */
    @Override
    public void onTaskComplete(HttpPostTask task) {

        Log.v("timeResponse", "res = " + task.failed);

        if (task.failed) {


            if (task.error != null) {
                String message = task.error.getMessage();
                Log.v("timeResponse", "res = " + message);
                Logger.logDebug(message);

            }
        } else {

            try {

                JSONObject jResponse = new JSONObject(task.result);

                Log.v("timeResponse", "res = " + jResponse.toString());

                // Any value other than 1 skips all storing without an error.
                boolean success = jResponse.getInt("success") == 1;
                if (success) {

                    JSONArray jArr = jResponse.getJSONArray("detail");


                    // Filled lazily from the same DeviceInfo.getOsName(false) value that
                    // requestCapabilities sends as sender_device.
                    if (platformName == null) {
                        platformName = DeviceInfo.getOsName(false);
                    }


                    // The key is the lowercased platform name plus a fixed suffix; for example, a
                    // platformName of "iOS" gives the key "ios_to_android".
                    PrefsStore.getInstance().put(App.getInstance().platformName.toLowerCase() + "_to_android", jArr.toString());


                    lastDetailJson = jArr.toString();

                    // hasContacts takes whatever boolean loadEstimations returns for the same JSON
                    // text that was stored above.
                    hasContacts = JsonHelper.loadEstimations(jArr.toString());

                    // Runs only after a successful response has been stored and parsed.
                    TransferManager.getInstance().sendLocation();

                }


            } catch (JSONException e) {
                e.printStackTrace();

                return;
            }
        }

    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super so the base context is attached; MultiDex needs it to load the
        // secondary dex files on older Android releases.
        MultiDex.install(this);
    }

    /**
     * deviceName is sent as the receiver and list is sent verbatim. Because the listener is this
     * object, the response arrives later in onTaskComplete, not as a return value.
     */
    public void requestCapabilities(String deviceName, String list) {
        String capabilityListUrl = SmartioConfig.transferEstimationUrl;

        HttpPostTask task = new HttpPostTask(capabilityListUrl);
        task.addParam("sender_device", DeviceInfo.getOsName(false));
        task.addParam("receiver_device", deviceName);
        task.addParam("capability_list", list);

        Log.v("timeRequest", "" + list);

        task.listener = this;

        task.execute();
    }

    public enum AppState {
        ST_NONE, ST_INIT, ST_TRANSFER, ST_CLOSE, ST_PAUSED
    }

    /**
     * Does nothing without the READ_CONTACTS permission. The state check runs on the new thread,
     * so only a state other than ST_LOADING or ST_COMPLETE leads to a load. Once loading has
     * completed, later calls start a thread that exits at once.
     */
    public void loadContacts() {

        if (PermissionUtils.isPermissionGranted(getContext(), Manifest.permission.READ_CONTACTS) == false) {
            return;
        } //endif

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                if (contactLoadState != LoadState.ST_LOADING && contactLoadState != LoadState.ST_COMPLETE) {

                    // Clears the loader before every fresh load so that counts do not add up
                    // across runs.
                    getInstance().contactLoader.reset();

                    Stopwatch timer = Stopwatch.create();

                    Log.v("ContactLoading", "Start Contact Loading");

                    contactLoadState = LoadState.ST_LOADING;

                    // logger and contactLoader are both created in onCreate before loadContacts is
                    // called there, and this thread depends on that order.
                    getInstance().logger.write("start contacts loading");
                    getInstance().contactLoader.loadContacts(0, true, null);
                    getInstance().logger.write("complete contacts loading , Number of Contacts => " + getInstance().contactLoader.getContactCount());

                    long nanoSec = timer.getElapsed();

                    // track the timing of contact loading ...
                    TransferManager.getInstance().setTimeEntry(CategoryList.contactsType, 1, nanoSec);

                    // Set only after the load returns; if loadContacts throws, the state stays
                    // ST_LOADING and later calls will not start another load.
                    contactLoadState = LoadState.ST_COMPLETE;

                    Log.v("ContactLoading", "Count of Contacts => " + getInstance().contactLoader.getContactCount());

                    Log.v("ContactLoading", "finish Contact Loading");

                } //endif
            }
        });

        t.setName("ContactLoadingThread");
        t.start();
    }

    /**
     * Never returns null; creates an empty list on first use.
     */
    public ArrayList<String> getContactNames() {

        if (contactNames == null) {
            contactNames = new ArrayList<>();
        }

        return contactNames;
    }

    /**
     * Clears the existing list in place rather than replacing it, so any holder of the reference
     * sees the new contents, which are FileScanner.defaultExtensions().
     */
    public void refreshContactNames() {

        if (contactNames == null) {
            contactNames = new ArrayList<>();
        } else {
            if (contactNames.size() > 0) {
                contactNames.clear();
            } // endif
        }

        contactNames.addAll(FileScanner.defaultExtensions());
    }

    /**
     * In host mode it asks TransferManager whether the transfer is ready; otherwise it asks
     * whether the sender session is connected.
     */
    public boolean hasActiveTransfer() {
        if (isHostMode) {
            return TransferManager.getInstance().isTransferReady();
        }
        return SenderSession.getInstance().isConnected();
    }

    /**
     * Resets the shared state first, then clears the host and connection flags.
     */
    public void resetTransfer() {
        resetAppState();
        isHostMode = false;
        isConnected = false;
    }

    /**
     * resetHelper is created in onCreate, so this must not run before onCreate. connectionManager
     * is null-checked, but resetHelper is not.
     */
    public void resetAppState() {

        getInstance().appState = AppState.ST_INIT;

        if (connectionManager != null) {
            connectionManager.removeAll("App class");
        }

        resetHelper.clear();
    }

    public void setContactNames(ArrayList<String> names) {
        contactNames = names;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        // PrefsStore keeps the prefs it finds on first use, so they are set before anything else runs.
        prefs = getSharedPreferences(SmartioConfig.packageName, Context.MODE_PRIVATE);

        // Runs after prefs is set and before any other module is created.
        AppInitializer.instance.init(this);
        initLibraries();

        // On API level 19 only, Google Play services is asked to update the security provider; any
        // exception is swallowed so that start-up continues.
        if (Build.VERSION.SDK_INT == 19) {
            try {
                com.google.android.gms.security.ProviderInstaller.installIfNeeded(this);
            } catch (Exception ex) {

            }
        }
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "smartIO-db", null);

        // If opening fails, the error is printed and database stays null; DaoMaster and the
        // session are still built over that value.
        try {
            database = helper.getWritableDatabase();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        daoMaster = new DaoMaster(database);
        daoSession = daoMaster.newSession();


        // Called only to create the queue singleton at start-up; onTerminate destroys it.
        RequestQueue.getInstance();

        instance.logger = new LogFileWriter("MASTER_PERM");

        setUpModules();

        // Both handlers are created on the main thread in onCreate, so both post to the main
        // looper.
        workerHandler = new Handler();

        uiHandler = new Handler();

        resetHelper = new FileListAdapter();
        sessionStore = new FileKeys();

        connectionManager = new TransferListAdapter();
        settingsManager = new ContactPicker();

        contactLoader = new ContactManager();
        contactLoadState = LoadState.ST_NONE;

        // Called after contactLoader exists and its state is ST_NONE, so the first call with
        // permission granted always starts a load.
        loadContacts();

        refreshContactNames();

        contactStore = new FileGridAdapter();
        contactCache = new BackupListAdapter();
        contactFilter = new ContactFiltringModel();
        settingsManager.setEnabled(false);

        // The same preferences store instance is shared by the ad manager and its frequency cap.
        Counter downloadCenter = new AdPreferencesStore();

        transferService = new AdManager(new DefaultMediationMapper(), downloadCenter, new FrequencyCapImpl(downloadCenter));
    }

    public void setUpModules() {

    }


    /**
     * Android calls onTerminate only in emulated processes, so on real devices the queue is
     * destroyed with the process, not here.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        RequestQueue.destroy();
        releaseResources();
    }

    public static void onLibraryEvent(ConnectionQuality quality, int event) {

    }


    public void releaseResources() {
    }
}

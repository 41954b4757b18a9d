package app.backup;

import android.content.Intent;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.my.hi.data.transfer.client.R;
import com.zenvira.smartio.App;
import com.zenvira.smartio.activities.CloudRestoreActivity;
import com.zenvira.smartio.greenrobot.GRApplication;
import com.zenvira.smartio.models.CloudSyncObject;
import com.zenvira.smartio.models.Contact;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.processor.Asset;
import app.processor.AssetType;
import app.sync.AppModeHelper;
import app.sync.AssetFileResolverImpl;
import app.sync.CalendarEventSync;
import app.sync.CallLogHelper;
import app.sync.ContactManager;
import app.sync.ContentResolverDatabase;
import app.sync.DefaultModelParser;
import app.sync.EventSync;
import app.sync.LineBackupScanner;
import app.sync.LogFileWriter;
import app.sync.MediaFileSaver;
import app.sync.MusicAssetHelper;
import app.sync.SafeJsonParser;
import app.sync.UserDeviceStore;
import app.sync.WhatsAppBackupScanner;
import app.transfer2.CategoryList;

/**
 * The cloud restore of BackupRestoreService: setItems runs on the service's restore thread,
 * lists the CloudSyncObject records of each selected category in the chosen device's bucket
 * (backend list_objects), fetches each one (get_object) and writes it back with the writers the
 * transfer uses for received data.
 */
public class RestoreTask {
    public static RestoreTask instance;

    public CloudRestoreActivity listener;
    /** Set by the service while it stops the task; not used by the task itself. */
    public volatile boolean stopRequested;
    public volatile boolean running;
    public volatile boolean finished;
    public volatile int runId;
    public List<String> items = new ArrayList<String>();
    public LogFileWriter logger;

    public static synchronized RestoreTask getInstance() {
        if (instance == null) {
            instance = new RestoreTask();
        }
        return instance;
    }

    public LogFileWriter getLogger() {
        if (logger == null) {
            logger = new LogFileWriter("restore", false);
        }
        return logger;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void reset() {
        runId++;
        running = false;
        finished = false;
        items = new ArrayList<String>();
    }

    /** Hands over the category names and restores them on the calling thread. */
    public void setItems(List<String> items) {
        this.items = new ArrayList<String>(items);
        finished = false;
        final int id = ++runId;
        String bucket = UserDeviceStore.getDeviceIdRestore();
        getLogger().log("restore started: " + this.items + " from " + bucket);

        for (String category : this.items) {
            if (id != runId) {
                return;
            }
            BackupTask.showProgress(category, false);
            String error = restore(category, bucket, id);
            if (id != runId) {
                return;
            }
            if (error != null) {
                getLogger().log("restore failed: " + category + ": " + error);
                Intent intent = new Intent("restore_display_error_message");
                intent.putExtra("message", error);
                LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
                return;
            }
            BackupTask.showProgress(category, true);
        }

        finished = true;
        getLogger().log("restore complete");
        App.getInstance().workerHandler.post(new Runnable() {
            @Override
            public void run() {
                showComplete(listener);
            }
        });
    }

    /** The finished state of the restore screen: "Complete" and the Close button. */
    public static void showComplete(CloudRestoreActivity screen) {
        if (screen != null) {
            screen.restoreInProgressText.setText(screen.getString(R.string.complete));
            screen.cancelRestoreButton.setText(screen.getString(R.string.close));
        }
    }

    /** Restores one category; null when done (or stopped), else the message to show. */
    public String restore(String category, String bucket, final int id) {
        JSONObject list = BackupTask.call(() -> id != runId, "list_objects", "device_token", bucket, "capability", category);
        String error = BackupTask.errorOf(list);
        if (error != null || id != runId) {
            return error;
        }
        JSONArray rows = list.optJSONArray("data");
        JSONArray texts = new JSONArray();
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            CloudSyncObject record = BackupTask.record(category, row.optString("key"), row.optString("local_path"));
            record.BucketId = row.optString("bucket_id");
            record.ServerPath = row.optString("server_path");
            JSONObject object = BackupTask.call(() -> id != runId, "get_object", "device_token", bucket,
                    "server_path", record.ServerPath);
            error = BackupTask.errorOf(object);
            if (error != null || id != runId) {
                return error;
            }
            String data = object.optString("data");
            try {
                if (BackupTask.mediaType(category) != null) {
                    saveMedia(category, record, data);
                } else if (category.equals(CategoryList.applicationsType)) {
                    // into the Install list, as a received app
                    GRApplication application = new GRApplication();
                    if (application.setValuesWithJson(data)) {
                        application.setInstalled(false);
                        App.getInstance().daoSession.getGRApplicationDao().insert(application);
                    }
                } else if (category.equals(CategoryList.whatsappBackupType) || category.equals(CategoryList.lineBackupType)) {
                    // into the chat app's backup folder, as a received backup file
                    File temp = new File(App.getContext().getCacheDir(), new File(record.LocalPath).getName());
                    Files.write(temp.toPath(), Base64.decode(data, Base64.NO_WRAP));
                    if (category.equals(CategoryList.whatsappBackupType)) {
                        WhatsAppBackupScanner.moveToWhatsAppBackup(temp.getPath(), record.LocalPath);
                    } else {
                        LineBackupScanner.moveBackupFile(temp.getPath(), record.LocalPath);
                    }
                } else if (category.equals(CategoryList.contactsType)) {
                    Contact contact = new Contact();
                    if (contact.setValuesWithJson(data)) {
                        ContactManager.insertContact(contact, null);
                    }
                } else {
                    texts.put(data);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return App.getContext().getString(R.string.cloud_restore_error);
            }
        }
        if (texts.length() > 0 && category.equals(CategoryList.calendarsType)) {
            String accountName = AppModeHelper.isSmartTransfer() ? "SmartTransfer" : "SmartIO";
            EventSync events = new EventSync(new SafeJsonParser(), new DefaultModelParser(),
                    new CalendarEventSync(new ContentResolverDatabase(App.getContext()), accountName));
            events.filterNames(false, events.loadList(texts.toString()));
        } else if (texts.length() > 0 && category.equals(CategoryList.callLogType)) {
            CallLogHelper.importCallLogs(texts);
        }
        getLogger().log(category + ": " + (rows == null ? 0 : rows.length()) + " items restored");
        return null;
    }

    /** Writes a backed-up picture, video or song to a temporary file and saves it as a received one. */
    public static void saveMedia(String category, CloudSyncObject record, String data) throws Exception {
        File source = new File(record.LocalPath);
        File temp = new File(App.getContext().getCacheDir(), source.getName());
        Files.write(temp.toPath(), Base64.decode(data, Base64.NO_WRAP));
        AssetType type = category.equals(CategoryList.picturesType) ? AssetType.Picture
                : category.equals(CategoryList.videosType) ? AssetType.Movie : AssetType.Music;
        String folder = source.getParentFile() == null ? "" : source.getParentFile().getName();
        new MediaFileSaver(App.getContext(), new AssetFileResolverImpl(), new MusicAssetHelper())
                .map(new Asset(temp.getPath(), new ArrayList<String>(), folder, type, source.getName(), source.getName()));
    }
}

package app.backup;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.my.hi.data.transfer.client.R;
import com.zenvira.smartio.App;
import com.zenvira.smartio.activities.CloudBackupActivity;
import com.zenvira.smartio.greenrobot.GRApplication;
import com.zenvira.smartio.models.CallLogModel;
import com.zenvira.smartio.models.CloudSyncObject;
import com.zenvira.smartio.models.Contact;
import com.zenvira.smartio.models.EventModel;
import com.zenvira.smartio.util.MediaFileIndex;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.adapters.BackupListAdapter;
import app.sync.CalendarHelper;
import app.sync.CallLogHelper;
import app.sync.ContactManager;
import app.sync.HttpPostTask;
import app.sync.InstalledAppsHelper;
import app.sync.LineBackupScanner;
import app.sync.LogFileWriter;
import app.sync.LoginSession;
import app.sync.UserDeviceStore;
import app.sync.WhatsAppBackupScanner;
import app.transfer.ServerUrls;
import app.transfer2.CategoryList;

/**
 * The cloud backup of BackupRestoreService: setItems runs on the service's backup thread and
 * reads each selected category with the readers the transfer uses, then stores every item as one
 * CloudSyncObject record in this device's bucket of the cloud store (backend put_object). Progress
 * goes to the rows of App.contactCache and, when all is stored, to the screen in activity.
 */
public class BackupTask {
    public static BackupTask instance;

    public CloudBackupActivity activity;
    /** Every selected category is stored. */
    public volatile boolean finished;
    /** Set by the service while it stops the task; not used by the task itself. */
    public volatile boolean active;
    public volatile boolean running;
    /** A stop (cancelTask / reset) ends the run whose number it no longer matches. */
    public volatile int runId;
    public List<String> items = new ArrayList<String>();
    public LogFileWriter logger;

    public static synchronized BackupTask getInstance() {
        if (instance == null) {
            instance = new BackupTask();
        }
        return instance;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public LogFileWriter getLogger() {
        if (logger == null) {
            logger = new LogFileWriter("backup", true);
        }
        return logger;
    }

    /** Hands over the category names and backs them up on the calling thread. */
    public void setItems(List<String> items) {
        this.items = new ArrayList<String>(items);
        finished = false;
        int id = ++runId;
        String bucket = UserDeviceStore.getDeviceToken();
        getLogger().log("backup started: " + this.items + " to " + bucket);

        for (String category : this.items) {
            if (id != runId) {
                return;
            }
            showProgress(category, false);
            String error = backUp(category, bucket, id);
            if (error != null) {
                if (id == runId) {
                    getLogger().log("backup failed: " + category + ": " + error);
                    Intent intent = new Intent("backup_display_error_message");
                    intent.putExtra("message", error);
                    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
                }
                return;
            }
            if (id != runId) {
                return;
            }
            showProgress(category, true);
        }

        finished = true;
        getLogger().log("backup complete");
        App.getInstance().workerHandler.post(new Runnable() {
            @Override
            public void run() {
                CloudBackupActivity screen = activity;
                if (screen != null) {
                    screen.setCancelButtonText(screen.getString(R.string.close));
                    screen.showBackupComplete();
                }
            }
        });
    }

    public void cancelTask() {
        runId++;
    }

    public void reset() {
        runId++;
        running = false;
        finished = false;
        items = new ArrayList<String>();
    }

    /** Marks the category's row as under way (done false) or done, on the main thread. */
    public static void showProgress(final String category, final boolean done) {
        App.getInstance().workerHandler.post(new Runnable() {
            @Override
            public void run() {
                BackupListAdapter adapter = App.getInstance().contactCache;
                if (adapter != null) {
                    adapter.setState(category, done);
                }
            }
        });
    }

    /** Stores one category; null when done (or stopped), else the message to show. */
    public String backUp(String category, String bucket, int id) {
        List<CloudSyncObject> records = new ArrayList<CloudSyncObject>();
        List<String> data = new ArrayList<String>();
        try {
            read(category, records, data);
        } catch (Exception e) {
            e.printStackTrace();
            return App.getContext().getString(R.string.an_error_occurred_try_again);
        }
        getLogger().log(category + ": " + records.size() + " items");
        for (int i = 0; i < records.size(); i++) {
            CloudSyncObject record = records.get(i);
            record.BucketId = bucket;
            String value = data.get(i);
            try {
                if (value == null) {
                    value = Base64.encodeToString(Files.readAllBytes(new File(record.LocalPath).toPath()), Base64.NO_WRAP);
                }
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
                return App.getContext().getString(R.string.an_error_occurred_try_again);
            }
            JSONObject answer = call(() -> id != runId, "put_object", "device_token", bucket, "capability", category,
                    "key", record.Key, "local_path", record.LocalPath, "data", value);
            if (id != runId) {
                return null;
            }
            String error = errorOf(answer);
            if (error != null) {
                return error;
            }
            record.ServerPath = answer.optString("server_path");
        }
        return null;
    }

    /**
     * Reads the items of one category as records and their stored text; a file's text is null here and is read when
     * the file is stored, one file at a time.
     */
    public static void read(String category, List<CloudSyncObject> records, List<String> data) throws Exception {
        if (category.equals(CategoryList.contactsType)) {
            ContactManager reader = new ContactManager();
            reader.loadContactIds(0);
            for (int i = 0; i < reader.contactIds.size(); i++) {
                Long id = reader.getContactId(i);
                Contact contact = reader.loadContact(id, null);
                if (contact != null) {
                    records.add(record(category, "contact-" + id, ""));
                    data.add(contact.jsonString());
                }
            }
        } else if (category.equals(CategoryList.calendarsType)) {
            ContentResolver resolver = App.getContext().getContentResolver();
            Cursor calendars = resolver.query(CalendarContract.Calendars.CONTENT_URI, null, null, null, null);
            while (calendars != null && calendars.moveToNext()) {
                long calendarId = calendars.getLong(calendars.getColumnIndex("_id"));
                String name = calendars.getString(calendars.getColumnIndex("name"));
                String displayName = calendars.getString(calendars.getColumnIndex("calendar_displayName"));
                String color = String.valueOf(calendars.getInt(calendars.getColumnIndex("calendar_color")));
                String accountType = calendars.getString(calendars.getColumnIndex("account_type"));
                Cursor events = resolver.query(CalendarContract.Events.CONTENT_URI, null, "calendar_id = ?",
                        new String[]{String.valueOf(calendarId)}, null);
                while (events != null && events.moveToNext()) {
                    EventModel model = new EventModel();
                    model.setCalendarName(name);
                    model.setCalendarDisplayName(displayName);
                    model.setCalendarColor(color);
                    model.setLocal("LOCAL".equals(accountType) ? 1 : 0);
                    EventModel event = CalendarHelper.fillEventModel(events, model, null);
                    records.add(record(category, "event-" + event.getReferenceId(), ""));
                    data.add(event.jsonString());
                }
                if (events != null) {
                    events.close();
                }
            }
            if (calendars != null) {
                calendars.close();
            }
        } else if (category.equals(CategoryList.callLogType)) {
            for (CallLogModel log : CallLogHelper.getRecentCallLogs(0)) {
                records.add(record(category, "call-" + log.getUniqueStamp(), ""));
                data.add(log.jsonString());
            }
        } else if (category.equals(CategoryList.applicationsType)) {
            // an app as the transfer sends it
            for (GRApplication application : InstalledAppsHelper.getInstalledUserApps(0)) {
                records.add(record(category, "app-" + application.getPkgName(), ""));
                data.add(application.jsonString());
            }
        } else if (category.equals(CategoryList.whatsappBackupType) || category.equals(CategoryList.lineBackupType)) {
            // the chat backup's files, as the transfer finds them
            List<String> paths = new ArrayList<>();
            if (category.equals(CategoryList.whatsappBackupType)) {
                WhatsAppBackupScanner scanner = new WhatsAppBackupScanner();
                scanner.computeTotalSize();
                for (int i = 0; i < scanner.getFileCount(); i++) paths.add(scanner.getFile(i).path);
            } else {
                LineBackupScanner scanner = new LineBackupScanner();
                scanner.scan(0);
                for (int i = 0; i < scanner.getFileCount(); i++) paths.add(scanner.getFile(i).path);
            }
            for (String path : paths) {
                records.add(record(category, path, path));
                data.add(null);
            }
        } else if (mediaType(category) != null) {
            MediaFileIndex index = new MediaFileIndex();
            index.load(mediaType(category), 0);
            for (int i = 0; i < index.getItemCount(); i++) {
                MediaFileIndex.MediaFileItem item = index.getItem(i);
                File file = new File(item.path);
                if (file.isFile()) {
                    records.add(record(category, item.path, item.path));
                    data.add(null);
                }
            }
        }
    }

    public static MediaFileIndex.MediaType mediaType(String category) {
        if (category.equals(CategoryList.picturesType)) {
            return MediaFileIndex.MediaType.kASSET_PHOTO;
        } else if (category.equals(CategoryList.videosType)) {
            return MediaFileIndex.MediaType.kASSET_VIDEO;
        } else if (category.equals(CategoryList.audioType)) {
            return MediaFileIndex.MediaType.kASSET_AUDIO;
        }
        return null;
    }

    public static CloudSyncObject record(String category, String key, String localPath) {
        CloudSyncObject record = new CloudSyncObject();
        record.Capabilty = category;
        record.Key = key;
        record.LocalPath = localPath;
        return record;
    }

    /**
     * One request to the cloud store (backend base) on the worker thread, with the user's token and
     * the given name/value pairs. While the network is down it waits for it (BackupManager) and
     * tries again; null when the run was stopped meanwhile or the server could not be reached.
     */
    public static JSONObject call(BooleanSupplier stopped, String endpoint, String... pairs) {
        while (true) {
            HttpPostTask task = new HttpPostTask(ServerUrls.getBackendUrl() + endpoint);
            task.addParam("user_token", LoginSession.getToken());
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                task.addParam(pairs[i], pairs[i + 1]);
            }
            task.doInBackground();
            if (!task.failed) {
                try {
                    return new JSONObject(task.result);
                } catch (Exception e) {
                    return null;
                }
            }
            if (stopped.getAsBoolean() || !BackupManager.waitForNetwork() || stopped.getAsBoolean()) {
                return null;
            }
        }
    }

    /** null for a "success" 1 answer, else the server's description or the general message. */
    public static String errorOf(JSONObject answer) {
        if (answer != null && "1".equals(answer.optString("success"))) {
            return null;
        }
        String description = answer == null ? "" : answer.optString("description");
        return description.isEmpty() ? App.getContext().getString(R.string.an_error_occurred_try_again) : description;
    }
}

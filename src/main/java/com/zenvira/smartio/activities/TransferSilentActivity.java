package com.zenvira.smartio.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.zenvira.smartio.util.JsonHelper;
import com.my.hi.data.transfer.client.R;

import app.adapters.FileKeys;
import app.adapters.FileListAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.sync.CalendarHelper;
import app.sync.DeviceInfo;
import app.sync.Dialogs;
import app.sync.HttpPostTask;
import app.sync.SmsReader;
import app.transfer.SmartioConfig;
import app.transfer2.CategoryList;
import app.transfer2.SenderSession;
import app.transfer2.StatusListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a push payload from EXTRA_DATA. It either verifies the stored voucher or opens a sender
 * session to the target. Every status line is queued and posted to pushHistoryUrl.
 */
public class TransferSilentActivity extends BaseActivity implements StatusListener, HttpPostTask.TaskListener {
    public String targetIp = "";
    public String serverId = "";
    public String targetDevice = "";
    public boolean useInternet = true;
    public ArrayList<String> capabilities;
    public ArrayList<String> selected = new ArrayList<String>();
    public SharedPreferences preferences;
    public TransferSilentActivity selfActivity = this;
    public ArrayList<String> pendingMessages;
    /**
     * A non-null value means a request is in flight. flushMessages sends nothing while it is set.
     */
    public HttpPostTask pendingTask;
    public final Handler uiHandler;

    public TransferSilentActivity() {
        this.capabilities = new ArrayList<String>();
        this.preferences = App.getInstance().prefs;
        this.pendingMessages = new ArrayList<String>();
        this.uiHandler = new Handler();
    }

    public static String getTargetIp(final TransferSilentActivity activity) {
        return activity.targetIp;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_transfer_silent);
        try {
            final String dataStr = this.getIntent().getStringExtra("EXTRA_DATA");
            final JSONObject object = new JSONObject(dataStr);
            // The literal is compared ignoring case and must match the sender's value exactly as
            // written.
            if (JsonHelper.getStringOrEmpty(object, "type").equalsIgnoreCase("verfication")) {
                this.verifyVoucher();
            } else {
                this.addMessage("GCM Message Received:" + dataStr);
                this.parseMessage(object);
                // isConnected is always the inverse of useInternet, so it must be set after
                // parseMessage.
                App.getInstance().isConnected = !this.useInternet;
                this.sendVoucherIfPresent();
                this.startConnection();
            }
        } catch (final Exception e) {
            e.printStackTrace();
            this.addMessage("Error parsing GCM Message:" + e.getMessage());
            Dialogs.showMessage(this, this.getString(R.string.app_name), "Error parsing GCM Message:" + e.getMessage());
            this.startActivity(new Intent(this, HomeActivity.class));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onConnect() {
        final FileKeys store = App.getInstance().sessionStore;
        this.addMessage("onConnect");
    }

    @Override
    public void onDisconnect() {
        final FileKeys store = App.getInstance().sessionStore;
        this.addMessage("onDisconnect");
    }

    @Override
    public void logError(final String err) {
        this.addMessage("Disconnected from:" + err);
    }

    @Override
    public void onStarted() {
        final FileKeys store = App.getInstance().sessionStore;
        this.addMessage("onStarted");
    }

    @Override
    public void onPause2() {
        final FileKeys store = App.getInstance().sessionStore;
        this.addMessage("onPause2");
    }

    @Override
    public void onResume2() {
        final FileKeys store = App.getInstance().sessionStore;
        this.addMessage("onResume2");
    }

    @Override
    public void onDone() {
        final FileKeys store = App.getInstance().sessionStore;
        this.addMessage("onDone");
    }

    @Override
    public void onCancel2() {
        final FileKeys store = App.getInstance().sessionStore;
        this.addMessage("onCancel2");
    }

    @Override
    public void reportProgress(final int p) {
        final FileKeys store = App.getInstance().sessionStore;
        this.addMessage("reportProgress:" + p);
    }

    @Override
    public void reportTotal(final int t) {
        final FileKeys store = App.getInstance().sessionStore;
        this.addMessage("reportTotal:" + t);
    }

    @Override
    public void reportLevel(final int l) {
        final FileKeys store = App.getInstance().sessionStore;
        this.addMessage("reportLevel:" + l);
    }

    @Override
    public void reportStep(final int s) {
        final FileKeys store = App.getInstance().sessionStore;
        this.addMessage("reportStep:" + s);
    }

    public void reportResult(final boolean s, final String r) {
    }

    @Override
    public void reportNames(final ArrayList<String> n) {
        final FileKeys store = App.getInstance().sessionStore;
        this.addMessage("reportNames:" + n);
    }

    @Override
    public void reportBatch(final ArrayList<String> b) {
        final FileKeys store = App.getInstance().sessionStore;
        this.addMessage("reportBatch:" + b);
    }

    @Override
    public void onEnd() {
        final FileKeys store = App.getInstance().sessionStore;
        this.addMessage("onEnd");
    }

    @Override
    public String getSourceName() {
        return "TransferSilentActivity";
    }

    @Override
    public void onStart2() {
        this.refreshTransferGroups();
        this.checkWaitingPermissions();
    }

    @Override
    public void onStop2() {
    }

    /**
     * Sends all queued lines as one newline-joined message: ["a","b"] gives "a\nb\n". Lines added
     * while a post is in flight wait for onTaskComplete. Lines logged before parseMessage go out
     * with an empty session_id.
     */
    public void flushMessages() {
        if (this.pendingMessages.size() > 0 && this.pendingTask == null) {
            this.pendingTask = new HttpPostTask(SmartioConfig.pushHistoryUrl);
            final StringBuilder buffer = new StringBuilder();
            while (this.pendingMessages.size() > 0) {
                final String message = this.pendingMessages.get(0);
                this.pendingMessages.remove(0);
                buffer.append(message);
                buffer.append("\n");
            }
            this.pendingTask.addParam("message", buffer.toString());
            this.pendingTask.addParam("session_id", this.serverId);
            this.pendingTask.listener = this;
            this.pendingTask.execute(new String[0]);
        }
    }

    /**
     * pendingTask is cleared whichever task finished. progress 1 marks the verification request;
     * any other completion is a log post, so the next batch is flushed.
     */
    @Override
    public void onTaskComplete(final HttpPostTask completedTask) {
        if (this.pendingTask != null) {
            this.pendingTask.listener = null;
            this.pendingTask = null;
        }
        if (completedTask.progress == 1) {
            this.dismissProgress();
            String message = "";
            try {
                final JSONObject response = new JSONObject(completedTask.result);
                if (response.has("description")) {
                    message = response.getString("description");
                    // A description that is literally "description" is swapped for the local
                    // string resource.
                    if (message.equals("description")) {
                        message = this.getString(R.string.description);
                    }
                } else {
                    message = "No Description returned!";
                }
                // Only a "success" value of "1" counts, ignoring case. getString also turns a
                // numeric 1 into "1".
                if (response.has("success") && response.getString("success").equalsIgnoreCase("1")) {
                    InsureActivity.storeVerified(true);
                    final Intent intent = new Intent("kIntentDeviceVerified");
                    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
                }
            } catch (final JSONException e) {
                e.printStackTrace();
                message = e.getMessage();
            }
            // OK finishes the activity in every verification outcome, including parse errors.
            Dialogs.showMessageWithOk(this, this.getString(R.string.app_name), message, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int whichButton) {
                    TransferSilentActivity.this.finish();
                }
            });
        } else {
            this.flushMessages();
        }
    }

    @Override
    public void reportMessage(final String s) {
        this.addMessage("Connection Accepted From:" + s);
        // In queue mode (useInternet false) these two steps run here, unless onStart2 already ran them with the
        // capabilities that came with the approval; on Wi-Fi they run from onStart2.
        if (!this.useInternet && App.getInstance().resetHelper.getGroupCount() == 0) {
            this.refreshTransferGroups();
            this.checkWaitingPermissions();
        }
    }

    /**
     * Every call may start a network post.
     */
    public void addMessage(final String message) {
        this.pendingMessages.add(message);
        this.flushMessages();
    }

    /**
     * The confirmation is posted with no listener and never touches pendingTask, so it does not
     * hold up log flushing.
     */
    public final void sendVoucherIfPresent() {
        final String voucherId = InsureActivity.getVoucher();
        if (voucherId != null && voucherId.length() > 0) {
            final HttpPostTask task = new HttpPostTask(SmartioConfig.pushConfirmationUrl);
            task.addParam("voucher", voucherId);
            task.start();
        }
    }

    /**
     * A null or empty voucher shows a dialog that finishes the activity. Otherwise one
     * verification request takes pendingTask, and log lines queue until it completes.
     */
    public final void verifyVoucher() {
        final String voucherId = InsureActivity.getVoucher();
        if (voucherId == null || voucherId.length() == 0) {
            Dialogs.showMessageWithOk(this, this.getString(R.string.app_name), this.getString(R.string.no_voucher_unable_to_register), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int whichButton) {
                    TransferSilentActivity.this.finish();
                }
            });
        } else {
            this.showPleaseWait();
            (this.pendingTask = new HttpPostTask(SmartioConfig.pushVerificationUrl)).addParam("voucher", voucherId);
            this.pendingTask.listener = this;
            // marks the task as a voucher verification request
            this.pendingTask.progress = 1;
            this.pendingTask.execute(new String[0]);
        }
    }

    /**
     * Fields assigned before a failure stay set. A missing "capabilities" key throws here and the
     * method returns false.
     */
    public final boolean parseMessage(final JSONObject object) {
        try {
            this.targetIp = JsonHelper.getStringOrEmpty(object, "targetIP");
            this.serverId = JsonHelper.getStringOrEmpty(object, "serverId");
            this.targetDevice = JsonHelper.getStringOrEmpty(object, "target_device");
            // useInternet is true unless the value is 1. For example, {"useInternet":1} gives
            // false, which selects the queue-mode branch in startConnection.
            this.useInternet = (JsonHelper.getInt(object, "useInternet") != 1);
            // Going through String.valueOf accepts either a JSON array or a string that holds one.
            final JSONArray caps = new JSONArray(String.valueOf(object.get("capabilities")));
            this.capabilities = JsonHelper.toList(caps);
            // Drops categories this device cannot provide. remove takes out only the first
            // occurrence of an entry.
            if (this.capabilities.contains(CategoryList.calendarsType) && !CalendarHelper.isIcsOrNewer()) {
                this.capabilities.remove(CategoryList.calendarsType);
            }
            if (this.capabilities.contains(CategoryList.smsType) && !SmsReader.isSmsAvailable()) {
                this.capabilities.remove(CategoryList.smsType);
            }
            if (this.capabilities.contains(CategoryList.mmsType) && !SmsReader.isSmsAvailable()) {
                this.capabilities.remove(CategoryList.mmsType);
            }
            if (this.capabilities.contains(CategoryList.callLogType) && AppUtils.isQnx()) {
                this.capabilities.remove(CategoryList.callLogType);
            }
            return true;
        } catch (final JSONException e) {
            e.printStackTrace();
            this.addMessage("Error parsing GCM Message:" + e.getMessage());
            return false;
        }
    }

    /**
     * Any earlier session is closed before the new one starts. In internet mode the request waits
     * 2000 ms, and the target IP is read when the delayed runnable runs. Queue mode sends at once.
     */
    public final void startConnection() {
        if (this.useInternet) {
            if (DeviceInfo.isHotspotEnabled()) {
                App.getInstance().isPaused = true;
                App.getInstance().isHostMode = false;
                this.addMessage("Sending Connection Request to:" + this.targetIp);
                SenderSession.getInstance().stop();
                SenderSession.getInstance().startClient();
                SenderSession.getInstance().listener = this.selfActivity;
                this.uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SenderSession.getInstance().connect(TransferSilentActivity.getTargetIp(TransferSilentActivity.this));
                    }
                }, 2000L);
            } else {
                this.addMessage("Not connected to any WiFi... abort");
            }
        } else if (DeviceInfo.isNetworkConnected()) {
            App.getInstance().isPaused = true;
            App.getInstance().isHostMode = false;
            this.addMessage("Sending Connection Request to:" + this.targetIp);
            SenderSession.getInstance().stop();
            SenderSession.getInstance().startQueueSession();
            SenderSession.getInstance().listener = this.selfActivity;
            SenderSession.getInstance().connect(this.targetIp);
        } else {
            this.addMessage("Not connected to internet... abort");
        }
    }

    /**
     * Builds one group per category found in the local list, the remote list and capabilities, in
     * local order. Example: local [a,b,c], remote [b,c], capabilities [c] gives only c. Each group
     * starts selected and waiting, with flags stored as "true"/"false" strings.
     */
    public final void refreshTransferGroups() {
        App.getInstance().resetHelper.clear();
        final ArrayList<String> local = SenderSession.getInstance().getLocalCapabilities();
        final ArrayList<String> remote = SenderSession.getInstance().getRemoteCapabilities();
        for (final String name : local) {
            if (remote.contains(name) && this.capabilities.contains(name)) {
                final HashMap<String, Object> group = new HashMap<String, Object>(4);
                group.put(FileListAdapter.KEY_NAME, name);
                group.put(FileListAdapter.KEY_SELECTED, String.valueOf(true));
                group.put(FileListAdapter.KEY_WAITING, String.valueOf(true));
                group.put(FileListAdapter.KEY_DONE, String.valueOf(false));
                App.getInstance().resetHelper.addGroup(group);
            }
        }
    }

    /**
     * A selected SMS or MMS group leaves the request to reportState, but only if the session can
     * pause. Otherwise the request is sent now with no denied list.
     */
    public final void checkWaitingPermissions() {
        boolean isWaiting = false;
        for (int i = 0; i < App.getInstance().resetHelper.getGroupCount(); ++i) {
            final HashMap group = App.getInstance().resetHelper.getGroup(i);
            if (AppUtils.toBoolean(group.get(FileListAdapter.KEY_SELECTED)) && (group.get(FileKeys.KEY_NAME).equals(CategoryList.smsType) || group.get(FileKeys.KEY_NAME).equals(CategoryList.mmsType)) && SenderSession.getInstance().isRemoteSupportsPause()) {
                isWaiting = true;
                this.addMessage("Waiting for SMS/MMS Permissions on Target...");
                break;
            }
        }
        if (!isWaiting) {
            this.sendPermissionsRequest(null);
        }
    }

    public final void sendPermissionsRequest(final ArrayList<String> denied) {
        final FileKeys store = App.getInstance().sessionStore;
        this.selected = new ArrayList<String>();
        for (int i = 0; i < App.getInstance().resetHelper.getGroupCount(); ++i) {
            final HashMap group = App.getInstance().resetHelper.getGroup(i);
            final String name = String.valueOf(group.get(FileKeys.KEY_NAME));
            if (AppUtils.toBoolean(group.get(FileListAdapter.KEY_SELECTED)) && (denied == null || !denied.contains(name))) {
                this.selected.add(name);
            }
        }
        this.addMessage("Sending selected capabilities:" + this.selected);
        SenderSession.getInstance().sendSelectedCapabilities(this.selected);
    }

    /** Sends the start packet, each permitted category in turn (waiting for its save) and the end. */
    public final void sendSelected() {
        final ArrayList<String> names = new ArrayList<String>();
        final JSONArray start = new JSONArray();
        try {
            for (final String name : this.selected) {
                if (!SenderSession.getInstance().hasPermission(name)) {
                    this.addMessage("Not permitted on target:" + name);
                    continue;
                }
                final Object count = AppUtils.getCategoryCount(name);
                final boolean bytes = AppUtils.isStorageCategory(name) || name.equals(CategoryList.audioType);
                final Double value = bytes ? App.getInstance().settingsManager.getValue(true, name, true) : null;
                final double size = value == null ? 0 : value;
                names.add(name);
                start.put(new JSONObject().put("name", name).put("count", count == null ? "0" : String.valueOf((long) AppUtils.parseDouble(String.valueOf(count))))
                        .put("size_in_byte", String.valueOf((long) size)));
            }
        } catch (final JSONException e) {
            this.addMessage("Error:" + e.getMessage());
        }
        new Thread(() -> {
            SenderSession.getInstance().sendSessionStart(names, start.toString());
            for (final String name : names) {
                this.uiHandler.post(() -> this.addMessage("Sending:" + name));
                SenderSession.getInstance().sendCapabilityAndWait(name, new ArrayList<String>());
            }
            SenderSession.getInstance().sendEndTransfer();
        }).start();
    }

    @Override
    public void reportState(final boolean allowed) {
        this.addMessage("On SMS/MMS Permissions Response:" + (allowed ? "granted" : "denied"));
        // When permission is granted, null is passed, meaning nothing is denied. A denial always
        // excludes both SMS and MMS together.
        ArrayList<String> denied = null;
        if (!allowed) {
            denied = new ArrayList<String>();
            denied.add(CategoryList.smsType);
            denied.add(CategoryList.mmsType);
        }
        this.sendPermissionsRequest(denied);
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onClear() {
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onIdle() {
    }

    @Override
    public void onBegin() {
    }

    @Override
    public void reportTitle(final String n) {
        final FileKeys store = App.getInstance().sessionStore;
        this.addMessage("reportTitle:" + n);
    }

    @Override
    public void reportDuration(final long s) {
    }

    @Override
    public void reportCount(final int c) {
        final FileKeys store = App.getInstance().sessionStore;
        this.addMessage("reportCount:" + c);
    }

    @Override
    public void reportRate(final double r) {
    }

    @Override
    public void reportIndex(final int n) {
        final FileKeys store = App.getInstance().sessionStore;
        this.addMessage("reportIndex:" + n);
    }

    @Override
    public void onTimeout() {
    }

    @Override
    public void reportItems(final ArrayList<String> i) {
        final FileKeys store = App.getInstance().sessionStore;
        this.addMessage("reportItems:" + i);
    }

    @Override
    public void reportAddress(final String a) {
        final FileKeys store = App.getInstance().sessionStore;
        this.addMessage("reportAddress:" + a);
    }

    @Override
    public void reportSizedName(final String n, final long s) {
        final FileKeys store = App.getInstance().sessionStore;
        this.addMessage("reportSizedName:" + n + "," + s);
    }

    @Override
    public void reportFlags(final String n, final boolean a, final boolean b) {
    }

    @Override
    public void reportNamed(final String tag, final int val) {
    }

    @Override
    public void reportValue(final double v) {
    }

    @Override
    public void logInfo(final String i) {
        final FileKeys store = App.getInstance().sessionStore;
        this.addMessage("logInfo:" + i);
    }

    @Override
    public void reportPercent(final int p) {
        final FileKeys store = App.getInstance().sessionStore;
        this.addMessage("reportPercent:" + p);
    }

    @Override
    public void reportFlagged(final boolean flag, final int index) {
    }

    @Override
    public void logTrace(final String t) {
        final FileKeys store = App.getInstance().sessionStore;
        this.addMessage("logTrace:" + t);
    }

    @Override
    public void reportFailure(final int code, final String res, final Boolean just, final Error error) {
    }

    @Override
    public void reportCode(final int code) {
    }

    @Override
    public void reportHost(final String host) {
        final FileKeys store = App.getInstance().sessionStore;
        this.addMessage("reportHost:" + host);
    }

    @Override
    public void logDebug(final String d) {
        final FileKeys store = App.getInstance().sessionStore;
        this.addMessage("logDebug:" + d);
    }

    @Override
    public void reportPair(final boolean success, final boolean just) {
    }

    @Override
    public void reportRange(final String name, final long from, final long to) {
        final FileKeys store = App.getInstance().sessionStore;
        this.addMessage("reportRange:" + name + "," + from + "," + to);
    }

    @Override
    public void logNotice(final String n) {
        final FileKeys store = App.getInstance().sessionStore;
        this.addMessage("Target permissions:" + n);
        this.sendSelected();
    }

    @Override
    public void reportLabel(final String label) {
        final FileKeys store = App.getInstance().sessionStore;
        this.addMessage("reportLabel:" + label);
    }

    @Override
    public void reportTag(final String label) {
    }

    @Override
    public void reportPairStrings(final String key, final String pair) {
        final FileKeys store = App.getInstance().sessionStore;
        this.addMessage("reportPairStrings:" + key + "," + pair);
    }

    @Override
    public void reportSummary(final ArrayList<String> summary) {
        final FileKeys store = App.getInstance().sessionStore;
        this.addMessage("reportSummary:" + summary);
    }

    @Override
    public void reportDetail(final String detail) {
    }

    @Override
    public void logWarning(final String w) {
    }

    @Override
    public void reportScore(final String text, final double d) {
    }

    @Override
    public void reportAll(final ArrayList<String> nameList) {
        final FileKeys store = App.getInstance().sessionStore;
        this.addMessage("reportAll:" + nameList);
    }

    public void onFinished() {
    }

    public void reportStatus(final String status) {
    }

    @Override
    public void reportList(final ArrayList<String> list) {
    }

    public void reportFileSize(final String name, final long size) {
        final FileKeys store = App.getInstance().sessionStore;
        this.addMessage("reportFileSize:" + name + "," + size);
    }

    public void reportItemSize(final int index, final long size) {
        final FileKeys store = App.getInstance().sessionStore;
        this.addMessage("reportItemSize:" + index + "," + size);
    }

    // SenderSession events this screen does not act on
    @Override
    public void onResponse(int requestType, String result, boolean succeeded, Error error) {
    }
}

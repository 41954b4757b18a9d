/*
 * Serializes report HTTP POSTs into a queue that has at most one request in flight, held by a
 * lazily created shared instance. Each add method builds a parameter map, appends a TaskInfo to
 * pending and calls processNext, which starts an HttpPostTask for the head item only when no
 * request is busy. onTaskComplete is the task's callback: on success it removes the head, on
 * failure it leaves it in place, and either way it schedules processNext on a timer so the queue
 * drains one item at a time. A priority-1 response can carry a user_transfer_id that is stored and
 * then attached to later requests that lack user_login_id.
 */
package app.transfer2;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.zenvira.smartio.models.TimeInfo;
import com.zenvira.smartio.util.JsonHelper;

import app.sync.DeviceInfo;
import app.sync.HttpPostTask;
import app.transfer.SmartioConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class RequestQueue implements HttpPostTask.TaskListener {

    /**
     * Shared instance, created on the first getInstance call and cleared by destroy.
     */
    public static RequestQueue instance;
    public ArrayList<TaskInfo> pending = new ArrayList<>();
    public HttpPostTask currentRequest;
    /**
     * Server-assigned transfer id sent as user_transfer_id with priority 1 and 2 requests; it is
     * "0" until a priority-1 response supplies a positive value, and clearState resets it to "0".
     */
    public String transferId = "0";
    /**
     * True from the moment processNext starts a request until onTaskComplete handles its result,
     * so only one request runs at a time.
     */
    public boolean busy;
    /**
     * Last capability count reported, reused by addCapabilitiesReport when no capability array is
     * given.
     */
    public int count;

    /**
     * Clears the current instance's state and drops it, so the next getInstance call builds a
     * fresh queue; an instance must already exist.
     */
    public static void destroy() {
        instance.clearState();
        instance = null;
    }

    public static RequestQueue getInstance() {
        if (instance == null) {
            instance = new RequestQueue();
        }
        return instance;
    }

    /**
     * Detaches and silences the in-flight request so its completion is not delivered here, then
     * empties and discards the pending list; processNext then returns at once because pending is
     * null.
     */
    public final synchronized void clearState() {
        busy = false;
        if (currentRequest != null) {
            currentRequest.listener = null;
            currentRequest.suppressCallback();
            currentRequest = null;
        }

        transferId = "0";
        pending.clear();
        pending = null;
    }

    @Override
    public synchronized void onTaskComplete(HttpPostTask request) {

        // Results that arrive while no request is marked busy, such as after clearState, are
        // ignored.
        if (busy) {
            if (request.failed) {
                // Failed. Reset current and try after some delay
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        scheduleNext(RequestQueue.this);
                    }
                }, 5000);

                // The failed item stays at the head of pending, so the retry five seconds later
                // resends the same request; busy must be cleared here or processNext would keep
                // returning early.
                currentRequest.listener = null;
                currentRequest = null;
                busy = false;


            } else {
                // Request completed. Remove from pending list
                String result = currentRequest.result;
                // Only priority-1 responses (the userTransferUrl reports) are parsed; a reply of
                // {"success":1,"user_transfer_id":42} sets transferId to "42", while a zero or
                // missing id keeps the old value. A parse error is printed and the item is still
                // removed.
                if (currentRequest.progress == 1) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int success = jsonObject.getInt("success");
                        if (success > 0) {
                            if (jsonObject.has("user_transfer_id")) {
                                long user_transfer_id = jsonObject.getLong("user_transfer_id");
                                if (user_transfer_id > 0) {
                                    transferId = user_transfer_id + "";
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Guards against a list that clearState has already set to null.
                if (pending != null && pending.size() > 0) {
                    pending.remove(0);
                }
                // The next request starts half a second later on a timer thread; scheduleNext
                // enters the synchronized processNext, which waits until this method releases the
                // lock.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        scheduleNext(RequestQueue.this);
                    }
                }, 500);

                busy = false;
            }
        }
    }

    /**
     * Queues a priority-2 details report; Capability_detail comes from the receiver-side
     * TransferManager or the sender-side SenderSession timing for this capability, and is omitted
     * when no TimeInfo exists.
     */
    public synchronized void addCapabilityReport(String capability,
                                    String transferCount, String transferTotal,
                                    String transferStatus, String timeStarted, String timeEnd, int isReceiver) {
        String url = SmartioConfig.transferDetailsUrl;
        HashMap<String, String> params = new HashMap<>();
        params.put("capability", capability);
        params.put("transfer_count", transferCount);
        params.put("transfer_total", transferTotal);
        params.put("transfer_status", transferStatus);
        params.put("is_receiver", String.valueOf(isReceiver));

        if (isReceiver == 1) {// request for receiver
            TimeInfo timeInfo = TransferManager.getInstance().getTimeInfo(capability);
            if (timeInfo != null) {
                params.put("Capability_detail", timeInfo.receiverToJson(capability));
            }
        } else {
            TimeInfo timeInfo = SenderSession.getInstance().getTimeInfo(capability);
            if (timeInfo != null) {
                params.put("Capability_detail", timeInfo.senderToJson(capability));
            }
        }

        // Both null and the literal text "null" count as zero; any other non-numeric value makes
        // Long.parseLong throw NumberFormatException before anything is queued.
        timeStarted = (timeStarted == null || timeStarted.equals("null")) ? "0" : timeStarted;
        timeEnd = (timeEnd == null || timeEnd.equals("null")) ? "0" : timeEnd;

        long tStart = Long.parseLong(timeStarted);
        long tEnd = Long.parseLong(timeEnd);
        // timetaken is end minus start, so start "1000" and end "4500" give "3500"; a missing
        // start yields the raw end value.
        params.put("timetaken", (tEnd - tStart) + "");

        TaskInfo task = new TaskInfo(url, params, 2);// sending details
        pending.add(task);
        processNext();
    }

    /**
     * Works like addCapabilityReport but takes the detail text from the caller, and only a null
     * time, not the text "null", is treated as zero.
     */
    public synchronized void addTransferReport(String capability,
                                  String transferCount, String transferTotal,
                                  String transferStatus, String timeStarted, String timeEnd,
                                  int isReceiver, String capabilityDetail) {
        String url = SmartioConfig.transferDetailsUrl;
        HashMap<String, String> params = new HashMap<>();
        params.put("capability", capability);
        params.put("transfer_count", transferCount);
        params.put("transfer_total", transferTotal);
        params.put("transfer_status", transferStatus);
        params.put("is_receiver", String.valueOf(isReceiver));
        params.put("Capability_detail", capabilityDetail);

        timeEnd = (timeEnd == null) ? "0" : timeEnd;
        timeStarted = (timeStarted == null) ? "0" : timeStarted;

        long tStart = Long.parseLong(timeStarted);
        long tEnd = Long.parseLong(timeEnd);

        params.put("timetaken", (tEnd - tStart) + "");

        TaskInfo task = new TaskInfo(url, params, 2);// sending details
        pending.add(task);
        processNext();
    }


    /**
     * Starts the head item only when nothing is in flight; the item stays in pending until
     * onTaskComplete removes it on success.
     */
    public final synchronized void processNext() {
        /*
          Check if any Queued request exists
         */
        if (pending == null || pending.size() == 0 || busy) {
            return;
        }

        /*
          Mark as 'access-busy'
         */
        busy = true;


        /*
          Get item at top of the queue
         */
        TaskInfo item = pending.get(0);
        currentRequest = new HttpPostTask(item.label);
        currentRequest.listener = this;
        // The item's priority is carried in the task's progress field so onTaskComplete can tell
        // which responses carry a transfer id.
        currentRequest.progress = item.priority;

        boolean userIdFound = false;
        for (Map.Entry<String, String> entry : item.attributes.entrySet()) {
            currentRequest.addParam(entry.getKey(), entry.getValue());
            if (entry.getKey().equals("user_login_id")) {
                userIdFound = true;
            }
        }

        // Requests that already carry user_login_id, such as the session report, get no
        // user_transfer_id; other priority 1 and 2 requests get the current transferId.
        if (!userIdFound) {
            if (currentRequest.progress == 2 || currentRequest.progress == 1) {
                currentRequest.addParam("user_transfer_id", transferId);
            }
        }

        currentRequest.execute();
    }

    public static void scheduleNext(RequestQueue queue) {
        queue.processNext();
    }

    /**
     * Queues a request_type 1 session report. mode is INTERNET when connected, else WIFI when the
     * contacts-loading flag is set, else HOTSPOT.
     */
    public synchronized void addSessionReport(String ip, String status) {
        String url = SmartioConfig.userTransferUrl;
        HashMap<String, String> params = new HashMap<>();
        params.put("request_type", "1");
        params.put("user_login_id", AppUtils.getLoginId(App.getInstance().userInfo));
        params.put("mode", App.getInstance().isConnected ? "INTERNET" : App.getInstance().isLoadingContactsFlag ? "WIFI" : "HOTSPOT");
        params.put("transfer_mode", App.getInstance().secondaryTransferMode ? "2" : "1");
        params.put("target_ip", ip);
        params.put("status", status);

        // add request to pending now
        TaskInfo item = new TaskInfo(url, params, 1);
        pending.add(item);
        processNext();
    }

    public synchronized void addCapabilitiesReport(String status, String[] capabilities) {
        String url = SmartioConfig.userTransferUrl;


        // When capabilities is null the previously recorded count is reused and the list is sent
        // as "[]"; a call with three capabilities records 3, and a later call with null still
        // reports count 3.
        int count = this.count;// persist previous count
        if (capabilities != null) {
            count = capabilities.length;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("request_type", "2");
        params.put("status", status);
        params.put("count", count + "");

        if (capabilities != null) {
            params.put("capabilities", JsonHelper.arrayToJson(capabilities));
        } else {
            params.put("capabilities", "[]");
        }

        // The source_* fields describe the remote device as known to TransferManager, and the
        // target_* fields describe this device, with "NA" for an empty OS version or model.
        params.put("source_os", TransferManager.getInstance().getRemoteIdOrNA());
        params.put("source_os_version", TransferManager.getInstance().getRemoteModelOrNA());
        params.put("source_device", TransferManager.getInstance().getRemoteDeviceOrNA());
        params.put("source_appversion", TransferManager.getInstance().getRemoteNameOrNA());
        params.put("source_ip", TransferManager.getInstance().getRemoteExtraOrNA());
        params.put("sender_imei", TransferManager.getInstance().getRemoteVersionOrNA());

        params.put("target_os", DeviceInfo.getOsName(false));
        params.put("target_os_version", AppUtils.isEmptyString(DeviceInfo.getOsVersion()) ? "NA" : DeviceInfo.getOsVersion());
        params.put("target_device", !AppUtils.isEmptyString(DeviceInfo.getDeviceModel()) ? DeviceInfo.getDeviceModel() : "NA");
        params.put("target_appversion", AppUtils.getVersionName());

        // record count
        this.count = count;

        // add request to pending now
        TaskInfo item = new TaskInfo(url, params, 1);
        pending.add(item);
        processNext();
    }

    /**
     * Queues a request_type 3 report that carries only the status.
     */
    public synchronized void addStatusReport(String status) {
        String url = SmartioConfig.userTransferUrl;
        HashMap<String, String> params = new HashMap<>();
        params.put("request_type", "3");
        params.put("status", status);

        // add request to pending now
        TaskInfo item = new TaskInfo(url, params, 1);
        pending.add(item);
        processNext();
    }

}

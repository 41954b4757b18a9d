/*
 * Lists the user's cloud device subscriptions and lets the user inspect a device, delete it, run a
 * storage operation on it, or pick exactly one device to restore from. onCreate fills the list
 * from SubscriptionStore through loadDevices. A long press stores the row in selectedDevice and
 * swaps the selection panel for the details panel, and the delete and manage handlers then act on
 * that device. Both server calls share the currentRequest slot, and a delete reply of "1" or "-3"
 * clears local tokens that match the removed device before its row is dropped. Selecting a device
 * records it in UserDeviceStore and, unless the screen was started with a "source" extra,
 * broadcasts "stop_operation" and opens the restore screen.
 */
package com.zenvira.smartio.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvira.smartio.App;
import com.zenvira.smartio.models.DeviceModel;
import com.zenvira.smartio.util.JsonHelper;
import com.my.hi.data.transfer.client.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import app.adapters.DeviceListAdapter;
import app.logging.Logger;
import app.sync.Dialogs;
import app.sync.HttpPostTask;
import app.sync.LoginSession;
import app.sync.SubscriptionStore;
import app.sync.UserDeviceStore;
import app.transfer.ServerUrls;

public class CloudDeviceActivity extends BaseActivity {
    public ListView deviceList;

    public DeviceListAdapter deviceAdapter;
    /**
     * Device last long-pressed in the list; it stays null until the first long press, which is why
     * the delete and manage handlers check it before sending anything.
     */
    public DeviceModel selectedDevice;

    public RelativeLayout selectionLayout;
    public TextView selectionTitle;
    public TextView emptyLabel;

    public RelativeLayout detailsLayout;
    public TextView detailLabel;

    /**
     * Set when the starting intent carries a "source" extra; onSelectClicked then only finishes
     * instead of broadcasting "stop_operation" and opening the restore screen.
     */
    public boolean openedFromSource;

    /**
     * Holds the latest delete or storage request; each new request and each completion detaches
     * the stored task's listener and clears this field.
     */
    public HttpPostTask currentRequest;

    @Override
    public String getSourceName() {
        return "CloudDeviceActivity";
    }

    public final void fillDetailText(DeviceModel device) {
        // Date is treated as seconds since the epoch and multiplied by 1000 for the millisecond
        // Date constructor, so 1600000000 becomes 1600000000000 ms; the pattern gives
        // day/month/year with a 24-hour clock in the device's default time zone.
        String created = (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date(device.Date * 1000L));

        // Builds one block of label and value pairs separated by blank lines, in the order name,
        // model, IMEI, platform, creation date.
        detailLabel.setText(getString(R.string.cloud_bucket_details_name) + " " + device.Name + "\n\n" +
                getString(R.string.cloud_bucket_details_device_model) + " " + device.model + "\n\n" +
                getString(R.string.cloud_bucket_details_imei) + " " + device.imei + "\n\n" +
                getString(R.string.cloud_bucket_details_created_platform) + " " + device.Platform + "\n\n" +
                getString(R.string.cloud_bucket_details_creation_date) + " " + created);
    }

    /**
     * Must run after any change to the adapter's contents: an empty adapter hides the list and its
     * title and shows the empty label, otherwise those three visibilities are reversed.
     */
    public final void updateEmptyState() {
        if (deviceAdapter.getCount() == 0) {
            deviceList.setVisibility(View.GONE);
            selectionTitle.setVisibility(View.GONE);

            emptyLabel.setVisibility(View.VISIBLE);
            emptyLabel.setText(getString(R.string.cloud_device_list_empty));

            // center horizontally
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) emptyLabel.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // Setting the params back on the view is what makes the added centering rule take
            // effect.
            emptyLabel.setLayoutParams(params);
        } else {
            emptyLabel.setVisibility(View.GONE);
            deviceList.setVisibility(View.VISIBLE);
            selectionTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Panel 1 is the device list and panel 3 the details view; any other value leaves both layouts
     * as they are.
     */
    public final void showPanel(int panel) {
        switch (panel) {
            case 1:
                detailsLayout.setVisibility(View.GONE);
                selectionLayout.setVisibility(View.VISIBLE);
                break;
            case 3:
                selectionLayout.setVisibility(View.GONE);
                detailsLayout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_devices);

        //Getting references
        selectionLayout = (RelativeLayout)findViewById(R.id.I_Selection_Layout);
        detailsLayout = (RelativeLayout)findViewById(R.id.I_Details_Layout);
        selectionTitle = (TextView)findViewById(R.id.Device_Selection);
        emptyLabel = (TextView)findViewById(R.id.No_Device_Found);
        detailLabel = (TextView)findViewById(R.id.Device_Detail);
        deviceList = (ListView)findViewById(R.id.listview);

        // Header
        setTitleText(getString(R.string.cloud_select_device));
        hideSettingsButton();

        deviceAdapter = new DeviceListAdapter();
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
                // index is the row position; if the adapter returns null, neither the details text
                // nor the panel changes.
                selectedDevice = deviceAdapter.getItem(index);

                if (selectedDevice != null) {
                    fillDetailText(selectedDevice);
                    showPanel(3);
                }

                // Returning false reports the long press as not handled by this listener.
                return false;
            }
        });

        String txt = getString(R.string.cloud_select_device_if_have_5);
        selectionTitle.setText(txt);

        // The list panel is shown first; updateEmptyState has to follow loadDevices because it
        // decides from the adapter count.
        showPanel(1);
        loadDevices();
        updateEmptyState();

        Bundle extras = getIntent().getExtras();
        // Only the presence of the "source" key matters; its value is never read.
        if (extras != null && extras.containsKey("source")) {
            openedFromSource = true;
        }

    }

    /**
     * Asks for confirmation, then posts the selected device's tokens to the delete URL; nothing is
     * sent if no device has been long-pressed yet.
     */
    public void onDeleteDeviceClicked(View target) {
        Dialogs.showTwoButtonDialog(this,
                getString(R.string.cloud_delete_device_title),
                getString(R.string.cloud_delete_device_message),
                getString(R.string.continue_camelcased),
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // selectedDevice is checked when Continue is pressed, not when the dialog
                        // opened.
                        if (selectedDevice != null) {
                            // Show progress
                            showProgress(getString(R.string.please_wait));

                            // Clear old request
                            if (currentRequest != null) {
                                // Detaching the previous task's listener and dropping the
                                // reference leaves currentRequest pointing only at the task
                                // created below.
                                currentRequest.listener = null;
                                currentRequest = null;
                            }

                            // Create new task
                            currentRequest = new HttpPostTask(ServerUrls.getDeleteBucketUrl(),
                                    new HttpPostTask.TaskListener() {
                                        @Override
                                        public void onTaskComplete(HttpPostTask task) {
                                            // Close progress
                                            dismissProgress();

                                            // Remove request
                                            if (currentRequest != null) {
                                                currentRequest.listener = null;
                                                currentRequest = null;
                                            }

                                            // Check failure
                                            if (task.failed) {
                                                // A failure without an error object only closes the
                                                // progress dialog and returns, showing no message.
                                                if (task.error != null) {
                                                    String err = task.error.getMessage();
                                                    Logger.getInstance().log(err);

                                                    Dialogs.showMessageWithButton(CloudDeviceActivity.this, "", err, getString(R.string.ok), null);
                                                }

                                                // Done
                                                return;
                                            }

                                            // Try to parse the result
                                            try {
                                                Logger.getInstance().log(task.result);

                                                JSONObject parsedObject = new JSONObject(task.result);
                                                // getString throws when "success" is absent, which
                                                // lands in the catch below and shows the generic
                                                // error.
                                                String success = parsedObject.getString("success");

                                                // "1" means the server deleted the device; the steps
                                                // below reset any local protection or restore state
                                                // holding the same token, then remove the row only
                                                // if UserDeviceStore still knows the token.
                                                if(success.equalsIgnoreCase("1")){
                                                    String token = selectedDevice.deviceToken;

                                                    //If current device is the device being deleted
                                                    if(UserDeviceStore.getDeviceToken().equals(token)) {
                                                        //Remove protection data
                                                        UserDeviceStore.setDeviceToken("");
                                                        UserDeviceStore.setDeviceProtected(false);
                                                    }

                                                    // A deleted device must not stay chosen for restore,
                                                    // so the restore flag and id are reset together.
                                                    if(UserDeviceStore.getDeviceIdRestore().equals(token)) {
                                                        UserDeviceStore.setSelectedForRestore(false);
                                                        UserDeviceStore.setDeviceIdRestore("");
                                                    }


                                                    //Deletes device
                                                    if(UserDeviceStore.hasInstanceToken(token)){
                                                        // Store, adapter and list are updated in this order,
                                                        // then the screen returns to panel 1 and rechecks
                                                        // emptiness; deleting the only device, for example,
                                                        // leaves an empty adapter and shows the empty label.
                                                        UserDeviceStore.removeDeviceByToken(token);
                                                        deviceAdapter.removeDevice(selectedDevice);
                                                        deviceAdapter.notifyDataSetChanged();
                                                        showPanel(1);
                                                        updateEmptyState();
                                                    }
                                                }
                                                else {

                                                    // Any reply other than "1" shows the server's
                                                    // description; a missing "description" throws and
                                                    // falls through to the generic error.
                                                    String description = parsedObject.getString("description");

                                                    Dialogs.showMessageWithButton(CloudDeviceActivity.this, "", description, getString(R.string.ok), null);

                                                    // "-3" gets the same local cleanup as a successful
                                                    // delete, after the description dialog has been
                                                    // shown.
                                                    if(success.equalsIgnoreCase("-3")){
                                                        String token = selectedDevice.deviceToken;

                                                        //If current device is the device being deleted
                                                        if(UserDeviceStore.getDeviceToken().equals(token)) {
                                                            //Remove protection data
                                                            UserDeviceStore.setDeviceToken("");
                                                            UserDeviceStore.setDeviceProtected(false);
                                                        }

                                                        if(UserDeviceStore.getDeviceIdRestore().equals(token)) {
                                                            UserDeviceStore.setSelectedForRestore(false);
                                                            UserDeviceStore.setDeviceIdRestore("");
                                                        }


                                                        //Deletes device
                                                        if(UserDeviceStore.hasInstanceToken(token)){
                                                            UserDeviceStore.removeDeviceByToken(token);
                                                            deviceAdapter.removeDevice(selectedDevice);
                                                            deviceAdapter.notifyDataSetChanged();
                                                            showPanel(1);
                                                            updateEmptyState();
                                                        }
                                                    }
                                                }
                                            }
                                            catch (Exception ex) {
                                                // Parse errors, missing keys and any exception from
                                                // the cleanup steps all end here with the generic
                                                // message.
                                                Logger.getInstance().log(ex.toString());

                                                String err = getString(R.string.an_error_occurred_try_again);
                                                Dialogs.showMessageWithButton(CloudDeviceActivity.this, "", err, getString(R.string.ok), null);
                                            }
                                        }
                                    }
                            );

                            // Add the params
                            currentRequest.addParam("user_token", LoginSession.getToken());
                            // The device values are read from selectedDevice when the request is
                            // built, and the two numeric fields are sent as text via
                            // String.valueOf.
                            currentRequest.addParam("device_token", selectedDevice.deviceToken);
                            currentRequest.addParam("subscription_token", String.valueOf(selectedDevice.subscription_token));
                            currentRequest.addParam("subscription_id", String.valueOf(selectedDevice.user_plan_id));

                            // Submit
                            currentRequest.logRequest();
                            currentRequest.execute();
                        }
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the details panel is visible, Back returns to the list and is consumed; otherwise
        // the base class handles the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (detailsLayout.getVisibility() == View.VISIBLE)) {
            showPanel(1);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * One dialog offers both storage operations: the first button sends operation "1" and the
     * second operation "2", each through runBucketOperation and only when a device is selected.
     */
    public void onManageBucketClicked(View view) {
        Dialogs.showTwoButtonDialog(this,
                getString(R.string.cloud_bucket_compaction_alert_title),
                getString(R.string.cloud_bucket_compaction_alert_message),
                getString(R.string.cloud_bucket_compaction_alert_button1),
                getString(R.string.cloud_bucket_compaction_alert_button2),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Run the operation
                        if (selectedDevice != null) {
                            runBucketOperation("1");
                        }
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Run the operation
                        if (selectedDevice != null) {
                            runBucketOperation("2");
                        }
                    }
                });
    }

    /**
     * Requires exactly one ticked device; with none loaded, none ticked, or more than one ticked
     * (two rows with Selected set give count 2) it shows a message and returns without changing
     * anything.
     */
    public void onSelectClicked(View target) {
        // Check if there is any device loaded
        if (deviceAdapter.getCount() == 0) {
            // Alert user
            String msg = getString(R.string.cloud_no_device_found);
            Dialogs.showMessage(this, "", msg);

            // Close
            return;
        }

        // Search the selected devices
        int count = 0;
        DeviceModel selected = null;

        // The loop keeps the last ticked row in selected, which is only used once count is known
        // to be 1.
        for (int i = 0; i < deviceAdapter.getCount(); i++) {
            DeviceModel dv = deviceAdapter.getItem(i);

            if (dv.Selected) {
                count++;
                selected = dv;
            }
        }

        if (count == 0) {
            // No device selected
            String msg = getString(R.string.cloud_select_at_least_device);
            Dialogs.showMessage(this, "", msg);

            // Close
            return;
        } else if (count > 1) {
            // More than once item is selected
            String msg = getString(R.string.cloud_select_only_one_device);
            Dialogs.showMessage(this, "", msg);

            // Close
            return;
        }

        // Done
        UserDeviceStore.setSelectedForRestore(true);
        // The token stored here as the restore id is the value the delete and storage handlers
        // compare against when clearing restore state.
        UserDeviceStore.setDeviceIdRestore(String.valueOf(selected.deviceToken));

        // Send an intent to stop processes
        if(!openedFromSource) {
            // A local broadcast asks receivers in this process to stop running work before the
            // restore screen opens.
            Intent intent = new Intent("stop_operation");
            LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
            startActivity(new Intent(this, CloudRestoreActivity.class));
        }

        // The screen finishes in both cases, so with a "source" extra control simply returns to
        // the caller.
        finish();
    }

    /**
     * Callers must ensure selectedDevice is non-null, since its token is read when the request is
     * built; op is sent unchanged as the "operation" parameter.
     */
    public final void runBucketOperation(String op) {
        // Show progress
        showProgress(getString(R.string.please_wait));

        // Clear old request
        if (currentRequest != null) {
            currentRequest.listener = null;
            currentRequest = null;
        }

        // Create new task
        currentRequest = new HttpPostTask(ServerUrls.getEmptyBucketUrl(),
                new HttpPostTask.TaskListener() {
                    @Override
                    public void onTaskComplete(HttpPostTask task) {
                        // Close progress
                        dismissProgress();

                        // Remove request
                        if (currentRequest != null) {
                            currentRequest.listener = null;
                            currentRequest = null;
                        }

                        // Check failure
                        if (task.failed) {
                            if (task.error != null) {
                                String err = task.error.getMessage();
                                Logger.getInstance().log(err);

                                Dialogs.showMessageWithButton(CloudDeviceActivity.this, "",err, "Ok", null);
                            }

                            // Done
                            return;
                        }

                        // Try to parse the result
                        try {
                            Logger.getInstance().log(task.result);

                            JSONObject parsedObject = new JSONObject(task.result);
                            String success = parsedObject.getString("success");

                            // On "1" the device stays in the list; the screen only returns to
                            // panel 1 and refreshes the empty state.
                            if(success.equalsIgnoreCase("1")){
                                //Back to selection layout
                                showPanel(1);
                                updateEmptyState();
                            }
                            else {

                                String description = parsedObject.getString("description");

                                // For "-3" the device is treated as gone: matching local tokens
                                // are cleared and the row removed before the description dialog
                                // appears.
                                if(success.equalsIgnoreCase("-3")){

                                    String token = selectedDevice.deviceToken;

                                    //If current device is the device being deleted
                                    if(UserDeviceStore.getDeviceToken().equals(token)) {
                                        //Remove protection data
                                        UserDeviceStore.setDeviceToken("");
                                        UserDeviceStore.setDeviceProtected(false);
                                    }

                                    if(UserDeviceStore.getDeviceIdRestore().equals(token)) {
                                        UserDeviceStore.setSelectedForRestore(false);
                                        UserDeviceStore.setDeviceIdRestore("");
                                    }


                                    //Deletes device
                                    if(UserDeviceStore.hasInstanceToken(token)){
                                        UserDeviceStore.removeDeviceByToken(token);
                                        deviceAdapter.removeDevice(selectedDevice);
                                        deviceAdapter.notifyDataSetChanged();
                                        showPanel(1);
                                        updateEmptyState();
                                    }

                                }

                                // Every reply other than "1", including "-3", ends by showing the
                                // server's description.
                                Dialogs.showMessageWithButton(CloudDeviceActivity.this, "", description, "Ok", null);
                            }
                        }
                        catch (Exception ex) {
                            Logger.getInstance().log(ex.toString());

                            String err = getString(R.string.an_error_occurred_try_again);
                            Dialogs.showMessageWithButton(CloudDeviceActivity.this, "", err, "Ok", null);
                        }
                    }
                }
        );

        // Add the params
        currentRequest.addParam("user_token", LoginSession.getToken());
        currentRequest.addParam("device_token", selectedDevice.deviceToken);
        currentRequest.addParam("operation", op);

        // Submit
        currentRequest.logRequest();
        currentRequest.execute();
    }

    /**
     * Rebuilds the adapter from the stored subscriptions array, one DeviceModel per entry; an
     * entry that throws while parsing is skipped with a stack trace and the remaining entries
     * still load.
     */
    public final void loadDevices() {
        // Get all the subscriptions as json
        JSONArray arr = SubscriptionStore.getSubscriptions();

        // Clear old items
        deviceAdapter.clear();

        // Loop and convert
        for (int i = 0; i < arr.length(); i++) {
            try {
                // Get the item json and properties
                JSONObject json = arr.getJSONObject(i);
                long id = JsonHelper.getLong(json, "id");
                String deviceName = JsonHelper.getStringOrEmpty(json, "device_name");
                String instanceToken = JsonHelper.getStringOrEmpty(json, "instance_token");
                long user_id = JsonHelper.getLong(json, "user_id");
                String phoneInfo = JsonHelper.getStringOrEmpty(json, "phone_info");
                long dateTime = JsonHelper.getLong(json, "date_time");
                // An empty phone_info becomes an empty object so every phone field below falls
                // back to "NA"; non-empty text that is not valid JSON throws and skips the entry.
                JSONObject phoneJson = phoneInfo.isEmpty() ? new JSONObject() : new JSONObject(phoneInfo);

                // Parse the phone info
                String os = JsonHelper.getStringOrDefault(phoneJson, "os", "NA");
                String model = JsonHelper.getStringOrDefault(phoneJson, "model", "NA");
                String imei = JsonHelper.getStringOrDefault(phoneJson, "imei", "NA");
                String timezone = JsonHelper.getStringOrDefault(phoneJson, "timezone", "NA");

                String subscription_token = JsonHelper.getStringOrEmpty(json, "subscription_token");
                long user_plan_id = JsonHelper.getLong(json, "user_plan_id");

                // Add the item to the list adapter
                DeviceModel model1 = new DeviceModel(id, deviceName, user_id, instanceToken, user_plan_id, subscription_token, phoneInfo, os, model, imei, timezone, dateTime);
                deviceAdapter.addDevice(model1);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Tell the adapter to redraw the items
        deviceAdapter.notifyDataSetChanged();
    }
}

/*
 * Lets the user pick backed-up data categories and restore them from the cloud, then shows restore
 * progress. On resume, the activity either fetches the list of restorable categories through
 * RestoreFetcher, or reattaches to a restore that is already running when App.isReady is set.
 * Selection state lives in the HashMap rows of restoreAdapter. SMS or MMS rows can only be
 * selected once this app is the default SMS app, which may need a round trip through the system
 * change-default screen. Tapping restore binds BackupRestoreService, and the restore starts in
 * onServiceConnected. Worker-thread pause and resume callbacks are moved to the UI thread, where
 * they show or dismiss a single retry dialog.
 */
package com.zenvira.smartio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Telephony;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.zenvira.smartio.backuprestore.BackupRestoreService;
import com.zenvira.smartio.models.ConnectedNetInfo;
import com.zenvira.smartio.util.JsonHelper;
import com.my.hi.data.transfer.client.R;

import app.adapters.FileListAdapter;
import app.adapters.BackupListAdapter;
import app.adapters.RestoreListAdapter;
import app.transfer2.CategoryList;
import app.backup.FetchCallback;
import app.backup.RestoreFetcher;
import app.transfer.SmartioConfig;
import app.sync.BackupPreferences;
import app.sync.DeviceInfo;
import app.sync.Dialogs;
import app.sync.UserDeviceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.backup.ConnectivityCallbacks;
import app.backup.ProgressListener;
import app.backup.RestoreTask;

import org.json.JSONObject;

public class CloudRestoreActivity
  extends BaseActivity
  implements ConnectivityCallbacks, ProgressListener {
    /**
     * Category rows for the selection list, each a HashMap holding the category under KEY_NAME and
     * its selection under KEY_SELECTED as the string "true" or "false".
     */
    public RestoreListAdapter restoreAdapter;
    public Button restoreButton, cancelRestoreButton;
    public ListView restoreListView, contentListView;
    public TextView restoreInProgressText, emptyMessageView;
    public LinearLayout listContainer, progressContainer, emptyContainer;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so any use must tolerate
     * null.
     */
    public BackupRestoreService backupService = null;
    public boolean serviceBound = false;

    /**
     * The one retry dialog the activity tracks; showRetryDialog dismisses it before building a new
     * one.
     */
    public AlertDialog alertDialog;
    /**
     * Row whose SMS/MMS selection is waiting on the default-SMS-app change; -1 means none, and
     * onActivityResult toggles this row when the change succeeds.
     */
    public int selectedPosition = -1;
    /**
     * Category names handed from onRestoreClick to onServiceConnected, because the restore can
     * only start once the service is bound.
     */
    public ArrayList<String> pendingRestoreItems;
    /**
     * restoreInProgress marks a requested but not yet started restore; backPressBlocked makes
     * onKeyDown swallow the back key; fetchingList stops onResume from starting a second fetch.
     */
    public boolean restoreInProgress, backPressBlocked, fetchingList;

    /**
     * Also false when the system reports no default SMS package, because equals on null returns
     * false.
     */
    public static boolean isDefaultSmsApp (Context context) {
        return context.getPackageName()
                .equals(Telephony.Sms.getDefaultSmsPackage(context));
    }

    /**
     * Returns true when no change is needed: below KitKat, or when this app is already the
     * default, compared ignoring case. Otherwise it shows a message and returns false, and the
     * caller then records selectedPosition and leaves the row unselected. The OK button records
     * the switch, then opens the system change-default screen with request code 101.
     */
    public boolean checkDefaultSmsApp () {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final String defaultPackage = Telephony.Sms.getDefaultSmsPackage(this);
            if ((defaultPackage == null) ||
                    (defaultPackage.equalsIgnoreCase(
                            App.getInstance().getPackageName()) == false)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int which) {
                        // Committed synchronously, before the change screen opens, so the flag and
                        // the previous default package, which may be null, are already stored when
                        // the default changes.
                        SharedPreferences.Editor e = App.getInstance().prefs.edit();
                        e.putBoolean(SmartioConfig.smsAppRestoreNeededKey, true);
                        e.putString(SmartioConfig.smsDefaultAppPackageKey,
                                defaultPackage);
                        e.commit();

                        Intent intent = new Intent(
                                Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
                                getPackageName());
                        // Request code 101 is the case onActivityResult handles to complete the
                        // deferred selection.
                        startActivityForResult(intent, 101);
                    }
                };
                Dialogs.showMessageWithOk(this, getString(R.string.action_required),
                        getString(R.string.messaging_app_needs_changing),
                        listener);
                return false;
            }
        }
        return true;
    }

    /**
     * Switches to the fetching message and a progress indicator, then handles the server's JSON in
     * the callback. A response with success 1 and a data array fills the list. An empty array
     * shows the empty state. Anything else, including unparsable text, shows an error dialog.
     */
    public void fetchRestoreList () {
        emptyMessageView.setText(getString(R.string.cloud_fetching_restore_list));
        showProgress(getString(R.string.please_wait));
        fetchingList = true;

        RestoreFetcher.fetch(new FetchCallback() {
            @Override
            public void onSuccess (String result)
            {
                dismissProgress();
                // Cleared only after a success of 1 has been fully handled, so a different success
                // value or any exception thrown while parsing reaches the error branch below.
                boolean failed = true;
                try {
                  RestoreTask.getInstance().getLogger().log("restore fetch list");
                  RestoreTask.getInstance().getLogger().log(result);

                    JSONObject object = new JSONObject(result);
                    int success = JsonHelper.getInt(object, "success");
                    if (success == 1) {
                        List<String> items =
                                JsonHelper.toList(object.getJSONArray("data"));
                        // Only names passing CategoryList.isSpecialCategory become rows. For
                        // example, a data array of three names with one passing gives one row and
                        // shows the list. If none pass, the adapter is left empty and the layout
                        // state is not changed.
                        if (items.size() > 0) {
                            // Cleared before refilling so a repeated fetch does not duplicate
                            // rows.
                            restoreAdapter.clear();
                            for (String category : items) {
                                if (CategoryList.isSpecialCategory(category)) {
                                    HashMap<String, Object> itemData =
                                            new HashMap<String, Object>(4);
                                    itemData.put(RestoreListAdapter.KEY_NAME,
                                            category);
                                    // Stored as a string; every reader converts it back through
                                    // AppUtils.toBoolean.
                                    itemData.put(RestoreListAdapter.KEY_SELECTED,
                                            String.valueOf(false));
                                    restoreAdapter.addItem(itemData);
                                }
                            }

                            if (restoreAdapter.getCount() > 0) {
                                showLayoutState(1);
                            }
                            restoreAdapter.notifyDataSetChanged();
                        } else {
                            emptyMessageView.setText(
                                    getString(R.string.cloud_nothing_has_to_restore));
                            showLayoutState(3);
                        }
                        failed = false;
                    }
                }
                catch (Exception e) {}

                // fetchingList is reset only on this path, so after a failure the next onResume
                // fetches again.
                if (failed) {
                    fetchingList = false;
                    emptyMessageView.setText(
                            getString(R.string.cloud_nothing_has_to_restore));
                    Dialogs.showMessage(CloudRestoreActivity.this, "",
                            getString(R.string.cloud_restore_error));
                }
            }
        });
    }

    /**
     * Only one retry dialog is shown at a time, because any previous dialog is dismissed first.
     * Retry re-shows the same dialog with a toast while the service reports it is not backing up.
     * Otherwise it calls notifyWorkers(false). If no service is bound, the dialog simply closes.
     */
    public final void showRetryDialog (final String title, final String message)
    {
        dismissDialog();
        AlertDialog.Builder builder =
                Dialogs.createDialogBuilder(this, title, message);
        builder.setPositiveButton(getString(R.string.cloud_connectivity_retry),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int which)
                    {
                        dismissDialog();
                        if (backupService != null) {
                            if (backupService.isBackingUp() == false) {
                                App.getInstance();
                                App.showToastText(
                                        getString(R.string.cloud_internet_not_connected));
                                showRetryDialog(title, message);
                            } else {
                                backupService.notifyWorkers(false);
                            }
                        }
                    }
                });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /** The service paused the restore for the network (called on the worker thread). */
    @Override
    public void onPaused ()
    {
        // Posted to the UI thread because the service calls this off it, and the handler builds a
        // dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run ()
            {
                onConnectivityLost();
            }
        });
    }

    @Override
    public void onResumed ()
    {
        // Likewise posted to the UI thread before dismissing the retry dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run ()
            {
                onConnectivityRestored();
            }
        });
    }

    @Override
    public void onConnectivityRestored ()
    {
        dismissDialog();
    }

    @Override
    public void onConnectivityLost ()
    {
        showRetryDialog("", getString(
                R.string.cloud_internet_connectivity_lost));
    }

    /**
     * The field is nulled only when the dialog was showing; a reference to a dialog that is
     * already hidden is kept.
     */
    public final void dismissDialog ()
    {
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
                alertDialog = null;
            }
        }
    }

    /**
     * Must run after setContentView and before anything that touches these fields; onCreate calls
     * it in that order.
     */
    public void bindViews ()
    {
        listContainer = (LinearLayout) findViewById(R.id.Layout1);
        progressContainer = (LinearLayout) findViewById(R.id.Layout2);
        emptyContainer = (LinearLayout) findViewById(R.id.Layout3);

        restoreInProgressText = (TextView) findViewById(R.id.restore_in_progress);
        emptyMessageView = (TextView) findViewById(
                R.id.Nothing_has_Restore);

        cancelRestoreButton = (Button) findViewById(R.id.cancelRestorebtn);
        restoreButton = (Button) findViewById(R.id.restoreBtn);

        contentListView = (ListView) findViewById(R.id.caplstView);
        restoreListView = (ListView) findViewById(R.id.restorelstView);
    }

    /**
     * State 1 shows the category list, 2 the restore progress, and 3 the empty or message panel,
     * always hiding the other two containers; any other value changes nothing.
     */
    public final void showLayoutState (int state)
    {
        switch (state) {
            case 1: {
                progressContainer.setVisibility(View.GONE);
                emptyContainer.setVisibility(View.GONE);
                listContainer.setVisibility(View.VISIBLE);
                break;
            }
            case 2: {
                listContainer.setVisibility(View.GONE);
                emptyContainer.setVisibility(View.GONE);
                progressContainer.setVisibility(View.VISIBLE);
                break;
            }
            case 3: {
                progressContainer.setVisibility(View.GONE);
                listContainer.setVisibility(View.GONE);
                emptyContainer.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Completes a selection deferred by checkDefaultSmsApp. On API 19 it checks whether this app
     * is now the default, whatever the result code. On API 21 and later it requires RESULT_OK.
     * Toggling the row, which was unselected when deferred, selects it. API 20 and other request
     * codes are ignored.
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 101: {
                if (Build.VERSION.SDK_INT == 19) {
                    if (isDefaultSmsApp(this)) {
                        if (selectedPosition != -1) {
                            HashMap<String, Object> itemData = restoreAdapter
                                    .getItem(selectedPosition);
                            Boolean selected = AppUtils.toBoolean(itemData
                                    .get(RestoreListAdapter.KEY_SELECTED));
                            itemData.put(RestoreListAdapter.KEY_SELECTED,
                                    String.valueOf(!selected));
                            restoreAdapter.notifyDataSetChanged();
                        }
                    }
                }
                else if (Build.VERSION.SDK_INT >= 21) {
                    if (resultCode == Activity.RESULT_OK) {
                        if (selectedPosition != -1) {
                            HashMap<String, Object> itemData = restoreAdapter
                                    .getItem(selectedPosition);
                            Boolean selected = AppUtils.toBoolean(itemData
                                    .get(RestoreListAdapter.KEY_SELECTED));
                            itemData.put(RestoreListAdapter.KEY_SELECTED,
                                    String.valueOf(!selected));
                            restoreAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
        }
    }

    public void onCancelRestoreClick (View view)
    {
        // Disabled at once so a second tap cannot stop or unbind twice.
        view.setEnabled(false);
        // The RestoreTask listener is detached before stopping, so progress callbacks no longer
        // reach this finishing activity.
        RestoreTask.getInstance().listener = null;
        if (backupService != null) {
            backupService.stopRestore();
        }

        if (serviceBound) {
            serviceBound = false;
            unbindService(serviceConnection);
        }
        finish();
    }

    /**
     * "finish_restore_activity" closes the screen. "restore_display_error_message" stops the
     * restore and shows the extra "message", both run through App's workerHandler rather than
     * inside onReceive.
     */
    public BroadcastReceiver restoreReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            if (intent.getAction().equals("finish_restore_activity")) {
                finish();
            }
            else if (intent.getAction().equals("restore_display_error_message")) {
                final String message = intent.getStringExtra("message");
                App.getInstance().workerHandler.post(new Runnable() {
                    @Override
                    public void run ()
                    {
                        if (backupService != null) {
                            backupService.stopRestore();
                        }
                        dismissDialog();
                        Dialogs.showMessage(CloudRestoreActivity.this, "",
                                message);
                    }
                });
            }
        }

    };

    /**
     * Closes the activity on the "stop_operation" broadcast.
     */
    public BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            finish();
        }
    };

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore);
        // Both receivers registered here are unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                stopReceiver, new IntentFilter("stop_operation"));

        IntentFilter filter = new IntentFilter("finish_restore_activity");
        filter.addAction("restore_display_error_message");
        LocalBroadcastManager.getInstance(this).registerReceiver(restoreReceiver, filter);

        bindViews();
        // Set only when UserDeviceStore reports restore selection; otherwise the inherited value
        // is kept.
        if (UserDeviceStore.isSelectedForRestore()) {
            instanceSelectionAllowed = true;
        }
        // Each of the three menu items opens an activity; the listener returns true for every
        // item, including ones it does not match.
        settingsMenuListener = new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick (MenuItem item)
            {
                switch (item.getItemId()) {
                    case R.id.menu_instance_selection: {
                        Intent intent = new Intent(CloudRestoreActivity.this,
                                CloudDeviceActivity.class);
                        startActivity(intent);
                        break;
                    }

                    case R.id.menu_cloud_settings: {
                        Intent intent = new Intent(CloudRestoreActivity.this,
                                CloudSettingsActivity.class);
                        startActivity(intent);
                        break;
                    }

                    case R.id.menu_feedback: {
                        Intent intent = new Intent(App.getContext(),
                                FeedbackActivity.class);
                        intent.putExtra("source", getSourceName());
                        startActivity(intent);
                        break;
                    }
                }
                return true;
            }
        };

        setTitleText(getString(R.string.restore));
        showBackButton();

        contentListView.setScrollingCacheEnabled(false);

        restoreAdapter = new RestoreListAdapter();
        contentListView.setAdapter(restoreAdapter);

        // The checkbox tag carries the row position as a String, parsed with Integer.valueOf.
        // Deselecting is always allowed. Selecting an SMS or MMS row happens only when
        // checkDefaultSmsApp returns true, and otherwise the position is saved for
        // onActivityResult. The same rules apply to row taps below.
        restoreAdapter.clickListener = new View.OnClickListener() {
            @Override
            public void onClick (View v)
            {
                int position = Integer.valueOf(((String) ((CheckBox) v).getTag()));
                HashMap<String, Object> itemData = restoreAdapter.getItem(position);

                Boolean selected = AppUtils.toBoolean(itemData
                        .get(RestoreListAdapter.KEY_SELECTED));
                if (!selected) {
                    String category = AppUtils.toNullableString(itemData
                            .get(RestoreListAdapter.KEY_NAME));
                    if (CategoryList.isSmsOrMms(category)) {
                        if (checkDefaultSmsApp()) {
                            itemData.put(RestoreListAdapter.KEY_SELECTED,
                                    String.valueOf(!selected));
                        }
                        else {
                            selectedPosition = position;
                        }
                    }
                    else {
                        itemData.put(RestoreListAdapter.KEY_SELECTED,
                                String.valueOf(!selected));
                    }
                }
                else {
                    itemData.put(RestoreListAdapter.KEY_SELECTED,
                            String.valueOf(!selected));
                }
                restoreAdapter.notifyDataSetChanged();
            }
        };

        contentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView<?> parent, View view, int position,
                    long id)
            {
                HashMap<String, Object> itemData = restoreAdapter.getItem(position);

                Boolean selected = AppUtils.toBoolean(itemData
                        .get(RestoreListAdapter.KEY_SELECTED));
                if (!selected) {
                    String category = AppUtils.toNullableString(itemData
                            .get(RestoreListAdapter.KEY_NAME));
                    if (CategoryList.isSmsOrMms(category)) {
                        if (checkDefaultSmsApp()) {
                            itemData.put(RestoreListAdapter.KEY_SELECTED,
                                    String.valueOf(!selected));
                        }
                        else {
                            selectedPosition = position;
                        }
                    }
                    else {
                        itemData.put(RestoreListAdapter.KEY_SELECTED,
                                String.valueOf(!selected));
                    }
                }
                else {
                    itemData.put(RestoreListAdapter.KEY_SELECTED,
                            String.valueOf(!selected));
                }
                restoreAdapter.notifyDataSetChanged();
            }
        });

        // Starts in the empty state; onResume then either shows progress or fetches the list.
        showLayoutState(3);
    }

    /**
     * Unregisters both receivers, detaches the RestoreTask listener and unbinds only if bound, so
     * the service no longer holds this activity.
     */
    @Override
    public void onDestroy ()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(restoreReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
        RestoreTask.getInstance().listener = null;
        if (serviceBound) {
            serviceBound = false;
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event)
    {
        // While backPressBlocked is true, the back key is consumed and does nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (backPressBlocked) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The network check follows the data setting. "Option2" needs any connection, "Option1" needs
     * Wi-Fi, and any other value skips the check. The selected rows are then marked waiting and
     * not done, and copied into the shared progress adapter, and the service is bound to start the
     * restore.
     */
    public void onRestoreClick (View view)
    {
        boolean validated = true;

        String dataSettings = BackupPreferences.getDataSettings();
        ConnectedNetInfo ni = DeviceInfo.getConnectedNetInfo(this);
        if (dataSettings.equals("Option2")) {
            if (ni.isConnected == false) {
                validated = false;
                Dialogs.showMessage(this, "", getString(R.string.internet_not_available));
            }
        }
        else if (dataSettings.equals("Option1")) {
            if (ni.isConnectedWifi == false) {
                validated = false;
                Dialogs.showMessage(this, "", getString(R.string.wifi_not_connected));
            }
        }

        if (validated) {
            restoreButton.setEnabled(false);
            List<HashMap<String, Object>> selectedItems =
                    new ArrayList<HashMap<String, Object>>();
            // The rows are the adapter's own maps, so marking them here also changes the rows
            // shown in the selection list.
            for (int i = 0; i < restoreAdapter.getCount(); ++i) {
                HashMap<String, Object> itemData = restoreAdapter.getItem(i);
                Boolean selected = AppUtils.toBoolean(itemData
                        .get(FileListAdapter.KEY_SELECTED));
                if (selected) {
                    itemData.put(FileListAdapter.KEY_WAITING, String.valueOf(true));
                    itemData.put(FileListAdapter.KEY_DONE, String.valueOf(false));
                    selectedItems.add(itemData);
                }
            }

            if (selectedItems.size() != 0) {
                ArrayList<String> itemTypes = new ArrayList<String>();
                // App.contactCache is a shared adapter reused as the progress list. It is cleared
                // first so that only this restore's rows appear, and onResume reattaches it when
                // the activity comes back.
                BackupListAdapter mediaAdapter = App.getInstance().contactCache;
                mediaAdapter.clear();
                for (HashMap<String, Object> itemData : selectedItems) {
                    itemTypes.add((String) itemData.get(FileListAdapter.KEY_NAME));
                    mediaAdapter.addItem(itemData);
                }
                restoreListView.setAdapter(mediaAdapter);

                // The restore starts in onServiceConnected once the service is bound.
                pendingRestoreItems = itemTypes;
                restoreInProgress = true;
                Intent intent = new Intent(this, BackupRestoreService.class);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                // Progress layout is shown right away, while the bind and the restore start happen
                // asynchronously.
                showLayoutState(2);
            }
            else {
                Dialogs.showMessage(this, getString(R.string.error),
                        getString(R.string.please_select_one_content_type));
            }
        }
    }

    /**
     * On connect, the service's progressListener and RestoreTask's listener are pointed at this
     * activity. A pending restore clears its flag before starting, so a later rebind from onResume
     * does not start it again. It also sets App.isReady, which onResume reads to show progress
     * instead of fetching.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected (ComponentName className, IBinder service)
        {
            BackupRestoreService.LocalBinder binder = (BackupRestoreService.LocalBinder) service;
            backupService = binder.getService();
            backupService.progressListener = CloudRestoreActivity.this;
            // Re-enables the button that onRestoreClick disabled.
            restoreButton.setEnabled(true);
            serviceBound = true;

            RestoreTask.getInstance().listener = CloudRestoreActivity.this;
            if (restoreInProgress) {
                restoreInProgress = false;
                App.getInstance().isReady = true;
                backupService.startRestore(pendingRestoreItems);
            }
        }

        // Clears the listener before dropping the reference, so the service stops calling into
        // this activity.
        @Override
        public void onServiceDisconnected (ComponentName arg0)
        {
            serviceBound = false;
            backupService.progressListener = null;
            backupService = null;
        }
    };

    /**
     * While App.isReady is set, this rebinds if needed, reattaches the listener and the shared
     * progress adapter, shows completion if RestoreTask has finished, and shows the progress
     * layout. Otherwise the category list is fetched unless a fetch is already running.
     */
    @Override
    public void onResume ()
    {
        super.onResume();
        if (App.getInstance().isReady) {
            if (!serviceBound) {
                Intent intent = new Intent(this, BackupRestoreService.class);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }

            RestoreTask.getInstance().listener = CloudRestoreActivity.this;
            restoreListView.setAdapter(App.getInstance().contactCache);
            if (RestoreTask.getInstance().finished) {
                RestoreTask.showComplete(this);
            }
            showLayoutState(2);
        }
        else if (!fetchingList) {
            fetchRestoreList();
        }
    }

    /**
     * Passed as the "source" extra when the feedback screen is opened from the menu.
     */
    @Override
    public String getSourceName ()
    {
        return "CloudRestoreActivity";
    }
}

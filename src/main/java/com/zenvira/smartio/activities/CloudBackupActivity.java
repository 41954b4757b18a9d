/*
 * Screen that lets the user pick content categories and back them up to the cloud through
 * BackupRestoreService. onCreate fills the category list with each type the device supports, all
 * unselected; onStartBackupClick applies the network preference, then startBackup copies the
 * selected rows into the shared App.contactCache adapter and binds the service, and
 * onServiceConnected starts the backup with the queued names. The service reports pauses and
 * resumes through the ProgressListener callbacks, which show or dismiss a retry dialog, while
 * local broadcasts can close the screen or stop the backup with an error message. onResume rebinds
 * and shows progress again while App.isLoading says a backup is still running.
 */
package com.zenvira.smartio.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.zenvira.smartio.backuprestore.BackupRestoreService;
import com.zenvira.smartio.gcm.GCMIntentService;
import com.zenvira.smartio.models.ConnectedNetInfo;
import com.my.hi.data.transfer.client.R;

import app.adapters.BackupListAdapter;
import app.adapters.FileListAdapter;
import app.adapters.RestoreListAdapter;
import app.backup.BackupTask;
import app.backup.ConnectivityCallbacks;
import app.backup.ProgressListener;
import app.transfer.ServerUrls;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.sync.AsyncTaskUtils;
import app.sync.BackupPreferences;
import app.sync.BookmarkHelper;
import app.sync.DeviceInfo;
import app.sync.Dialogs;
import app.sync.HttpPostTask;
import app.sync.LineBackupScanner;
import app.sync.LoginSession;
import app.sync.MmsHelper;
import app.sync.SmsReader;
import app.sync.UserDeviceStore;
import app.sync.WhatsAppBackupScanner;
import app.transfer2.CategoryList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CloudBackupActivity extends BaseActivity implements ConnectivityCallbacks, ProgressListener {
    
    /**
     * Set in onServiceConnected and cleared on disconnect; it is null until the bind completes, so
     * callers outside the connection callbacks check it for null first.
     */
    public BackupRestoreService backupService = null;
    /**
     * True only between onServiceConnected and an unbind or disconnect; onCancelBackupClick and
     * onDestroy clear it before calling unbindService so the same connection is not unbound twice.
     */
    public boolean serviceBound = false;
    
    public Button startBackupButton;
    public Button cancelBackupButton;
    public LinearLayout selectLayout;
    public LinearLayout progressLayout;
    public LinearLayout resultLayout;
    
    public ListView contentListView;
    public ListView backupListView;
    public TextView backupInProgressText;
    public RestoreListAdapter contentAdapter;
    
    /**
     * Set when startBackup issues bindService and cleared once onServiceConnected starts the
     * backup with pendingItems; onDestroy also unbinds while it is still set, because the bind was
     * already requested.
     */
    public boolean startPending;
    /**
     * Category names taken from the KEY_NAME values of the selected rows, handed to the service's
     * startBackup once it connects.
     */
    public ArrayList<String> pendingItems;
    /**
     * While true, onKeyDown swallows the back key.
     */
    public boolean backDisabled;
    /**
     * Makes the selection layout appear only on the first resume without a running backup, so
     * later resumes leave whichever layout is showing unchanged.
     */
    public boolean hasShownInitialState;
    
    /**
     * The connectivity retry dialog built by showErrorDialog; dismissDialog closes it and drops
     * the reference.
     */
    public AlertDialog dialog;
    
    /**
     * Receives the push registration id broadcast requested in onCreate and reports it to the
     * server only when it differs from the stored token.
     */
    public BroadcastReceiver registrationReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(final Context context, Intent intent) {
            
            String pushToken = intent.getStringExtra("kExtraRegistrationID");
            
            // A missing extra is treated as an empty token, so the equals call below always runs
            // on a non-null string.
            if (pushToken == null) {
                pushToken = "";
            }
            
            String currentPushToken = UserDeviceStore.getPushToken();
            
            if (!pushToken.equals(currentPushToken)) {
                
                HttpPostTask sender = new HttpPostTask(ServerUrls.getUpdatePushTokenUrl());
                
                sender.addParam("user_token", LoginSession.getToken());
                sender.addParam("device_token", UserDeviceStore.getDeviceToken());
                sender.addParam("push_token", pushToken);
                
                // A separate final copy is needed because the anonymous listener reads it and
                // pushToken was reassigned above, so it is not effectively final.
                final String pushToken2 = pushToken;
                sender.listener = new HttpPostTask.TaskListener() {
                    
                    @Override
                    public void onTaskComplete(HttpPostTask task) {
                        
                        if (task.failed) {
                            getString(R.string.an_error_occurred_try_again);
                            return; 
                        }
                        
                        // The stored token changes only when the response's success field is "1";
                        // a failed request, any other value or a parse error keeps the old token,
                        // so the next broadcast with a different token sends it again.
                        try {
                            
                            JSONObject resp = new JSONObject(task.result);
                            String prStatus = resp.getString("success");
                            
                            if (prStatus.equalsIgnoreCase("1")) {
                                UserDeviceStore.setPushToken(pushToken2);
                            }
                            
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };
                
                AsyncTaskUtils.executeTask(sender);
            }
        }
    };
    
    /**
     * Handles two local actions from the backup task: one closes the screen, the other stops the
     * backup and shows the message carried in the intent.
     */
    public BroadcastReceiver backupEventReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            if (intent.getAction().equals("finish_backup_activity")) {
                CloudBackupActivity.this.finish();
                
            } else if (intent.getAction().equals("backup_display_error_message")) {
                final String message = intent.getStringExtra("message");
                
                // The stop, the message and the dialog dismissal run as one job posted to the
                // application's worker handler, so they happen in this order after any work
                // already queued there.
                App.getInstance().workerHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        
                        if (backupService != null) {
                            backupService.stopBackup();   
                        }
                        
                        Dialogs.showMessage(CloudBackupActivity.this, "", message);
                        
                        dismissDialog();
                    }
                });
            }
        }
    };
    
    /**
     * Binding completes asynchronously; this callback is where the start button becomes usable and
     * where a start queued by startBackup actually begins.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            
            backupService = ((BackupRestoreService.LocalBinder) service).getService();
            
            backupService.progressListener = CloudBackupActivity.this;
            startBackupButton.setEnabled(true);
            
            serviceBound = true;
            
            // BackupTask keeps a reference to this screen; onCancelBackupClick and onDestroy set
            // it back to null so it does not outlive the activity.
            BackupTask.getInstance().activity = CloudBackupActivity.this;
            
            // App.isLoading is raised just before the backup starts; onResume here and
            // onRestoreClicked in CloudBackupRestoreActivity read it to know a backup is running.
            if (startPending) {
                startPending = false;
                App.getInstance().isLoading = true;
                backupService.startBackup(pendingItems);
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            
            serviceBound = false;
            
            backupService.progressListener = null;
            backupService = null;
        }
    };
    
    /**
     * Closes the screen on the "stop_operation" local broadcast, the same action
     * CloudBackupRestoreActivity listens for.
     */
    public BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            CloudBackupActivity.this.finish();
        }
    };
    
    /**
     * Only closes the retry dialog; it does not touch the service.
     */
    @Override
    public void onConnectivityRestored() {
        dismissDialog();
    }
    
    /**
     * Shows the retry dialog with an empty title; its retry button in showErrorDialog decides
     * whether to wake the service workers.
     */
    @Override
    public void onConnectivityLost() {
        showErrorDialog("", getString(R.string.cloud_internet_connectivity_lost));
    }
    
    /** The service paused the backup for the network (called on the worker thread). */
    @Override
    public void onPaused() {
        // Dialogs must be created on the UI thread, so the call is posted there instead of running
        // on the caller's thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onConnectivityLost();
            }
        });
    }
    
    @Override
    public void onResumed() {
        // Same hop to the UI thread as onPaused, then the retry dialog is closed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onConnectivityRestored();
            }
        });
    }
    
    /**
     * Called from onResume once BackupTask reports it has finished.
     */
    public void showBackupComplete() {
        backupInProgressText.setText(getString(R.string.backup_complete));
    }
    
    // 1 shows the selection, 2 the progress and 3 the result layout.
    public final void setLayoutState(int state) {
        
        // Any other value matches no case and leaves the current visibility as it was.
        switch (state) {
            case 1:
                
                progressLayout.setVisibility(View.GONE);
                resultLayout.setVisibility(View.GONE);
                selectLayout.setVisibility(View.VISIBLE);
                
                break;
                
            case 2:
                
                selectLayout.setVisibility(View.GONE);
                resultLayout.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                
                break;
                
            case 3:
                
                progressLayout.setVisibility(View.GONE);
                selectLayout.setVisibility(View.GONE);
                resultLayout.setVisibility(View.VISIBLE);
                
                break;
        }
    }
    
    public void setCancelButtonText(String text) {
        cancelBackupButton.setText(text);
    }
    
    /**
     * Stops the backup and leaves the screen; the button is disabled first so a second tap while
     * finishing is not delivered.
     */
    public void onCancelBackupClick(View view) {
        view.setEnabled(false);
        // Stop all tasks.
        BackupTask.getInstance().activity = null;
        if (backupService != null) {
            backupService.stopBackup();
        }
        
        // serviceBound is cleared before unbindService so onDestroy, which runs after finish, does
        // not unbind the same connection a second time.
        if (serviceBound) {
            serviceBound = false;
            unbindService(serviceConnection);
        }
        
        finish();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_backup);
        
        // Registered here and unregistered in onDestroy, so stop requests are heard for the whole
        // life of the screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver, new IntentFilter("stop_operation"));
        
        bindViews();
        
        setTitleText(getString(R.string.cloud_title_cloud_backup));
        findHeaderLayout();
        showBackButton();
        
        /* Handle GCM events. */
        LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver, new IntentFilter("kIntentRegisterGCM"));
        // Requested only after the receiver above is registered, so the resulting broadcast can be
        // received.
        GCMIntentService.broadcastRegistrationId();
        
        // Subscription data is fetched again only when the device store flags a sync as required.
        if (UserDeviceStore.isDevicesSyncRequired()) {
            syncCloudSubscriptions();
        }
        
        contentAdapter = new RestoreListAdapter();
        contentListView.setAdapter(contentAdapter);
        
        // Checkbox taps: the row index comes from the checkbox tag, stored as a String, so a tag
        // that is not a number makes Integer.valueOf throw.
        contentAdapter.clickListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                
                int index = Integer.valueOf((String) ((CheckBox) view).getTag());
                
                HashMap<String, Object> item = contentAdapter.getItem(index);
                // Selection is stored as the string "true" or "false"; toggling reads it through
                // AppUtils.toBoolean and writes the negation, so "false" becomes "true" and the
                // list is redrawn.
                Boolean selected = AppUtils.toBoolean(item.get(RestoreListAdapter.KEY_SELECTED));
                item.put(RestoreListAdapter.KEY_SELECTED, String.valueOf(! selected));
                
                contentAdapter.notifyDataSetChanged();
            }
        };
        
        // A tap anywhere on the row toggles the same flag as the checkbox, using the list position
        // as the index.
        contentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                
                HashMap<String, Object> item = contentAdapter.getItem(position);
                
                Boolean selected = AppUtils.toBoolean(item.get(RestoreListAdapter.KEY_SELECTED));
                item.put(RestoreListAdapter.KEY_SELECTED, String.valueOf(! selected));
                
                contentAdapter.notifyDataSetChanged();
            }
        });
        
        // Filling runs after the adapter and its listeners are in place, since populateContentList
        // clears and refills contentAdapter.
        populateContentList();
        
        /* Handle events from the backup task. */
        IntentFilter backupEventsFilter = new IntentFilter("finish_backup_activity");
        backupEventsFilter.addAction("backup_display_error_message");
        
        LocalBroadcastManager.getInstance(this).registerReceiver(backupEventReceiver, backupEventsFilter);
    }
    
    @Override
    public void onDestroy() {
        
        // Each receiver registered in onCreate is unregistered here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(backupEventReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
        
        // Drops the screen reference held by BackupTask before the activity goes away.
        BackupTask.getInstance().activity = null;
        
        // Unbinds both when connected and when a bind was requested but has not connected yet; the
        // listener is cleared first so the service no longer holds this activity as its progress
        // listener.
        if (serviceBound || startPending) {
            serviceBound = false;
            startPending = false;
            if (backupService != null) {
                backupService.progressListener = null;
            }
            unbindService(serviceConnection);
        }
        
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        // Only the back key is consumed, and only while backDisabled is set; every other case goes
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && backDisabled) {
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onResume() {
        
        super.onResume();
        
        // isLoading still true means a backup started earlier is running, so the screen reattaches
        // to it instead of showing the selection.
        if (App.getInstance().isLoading) {
            
            // Rebinds only when not bound; onServiceConnected then sets this activity as listener
            // again.
            if (! serviceBound) {
                bindService(new Intent(this, BackupRestoreService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            }
            
            BackupTask.getInstance().activity = this;
            
            // The progress list uses the adapter held by App rather than by this activity, so a
            // new instance shows the same rows that startBackup filled.
            backupListView.setAdapter(App.getInstance().contactCache);
            
            // A finished task turns the cancel button into a close button and shows the completion
            // text.
            if (BackupTask.getInstance().finished) {
                
                setCancelButtonText(getString(R.string.close));
                showBackupComplete();
            }
            
            setLayoutState(2);
            
            BackupListAdapter backupAdapter = App.getInstance().contactCache;
            
        } else if (! hasShownInitialState) {
            hasShownInitialState = true;
            setLayoutState(1);
        }
    }
    
    /**
     * Applies the data-usage preference before starting: "Option2" needs a connection and asks for
     * confirmation on cellular, "Option1" needs Wi-Fi, and any other value starts without a
     * network check.
     */
    public void onStartBackupClick(final View view) {
        
        String dataSettings = BackupPreferences.getDataSettings();
        
        ConnectedNetInfo info = DeviceInfo.getConnectedNetInfo(this);
        
        if (dataSettings.equals("Option2")) {
            if (!info.isConnected) {
                Dialogs.showMessage(this, "", getString(R.string.internet_not_available));
                return;
            }
            else if (info.isConnectedCellular) {
                
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                
                alertDialog.setTitle(getString(R.string.cloud_cellular_connection_alert_title));
                alertDialog.setMessage(getString(R.string.cloud_cellular_connection_alert_message));
                
                // Only the positive button continues to startBackup; the negative button's handler
                // is empty, so the dialog just closes.
                alertDialog.setPositiveButton(getString(R.string.cloud_cellular_connection_alert_btn), new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startBackup(view);
                    }
                });
                alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        
                    }
                });
                
                alertDialog.create().show();
                
                return;
            }
        } else if (dataSettings.equals("Option1")) {
            
            if (!info.isConnectedWifi) {
                Dialogs.showMessage(this, "", getString(R.string.wifi_not_connected));
                return;
            }
        }
        startBackup(view);
    }
    
    /**
     * Collects the selected rows, marks each as waiting and not done, and queues their names for
     * the service; with nothing selected only an error message is shown.
     */
    public void startBackup(View view) {
        
        List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        
        for (int i = 0; i < contentAdapter.getCount(); i ++) {
            
            HashMap<String, Object> item = contentAdapter.getItem(i);
            
            if (AppUtils.toBoolean(item.get(FileListAdapter.KEY_SELECTED))) {
                item.put(FileListAdapter.KEY_WAITING, String.valueOf(true));
                item.put(FileListAdapter.KEY_DONE, String.valueOf(false));
                
                items.add(item);
            }
        }
        
        if (items.size() != 0) {
            
            startBackupButton.setEnabled(false);
            
            ArrayList<String> itemTypes = new ArrayList<String>();
            
            // The shared adapter is cleared and refilled with the same row maps, so choosing
            // contacts and pictures gives two progress rows and pendingItems holds those two names
            // in list order.
            BackupListAdapter backupAdapter = App.getInstance().contactCache;
            backupAdapter.clear();
            for (HashMap<String, Object> item : items) {
                itemTypes.add((String) item.get(FileListAdapter.KEY_NAME));
                backupAdapter.addItem(item);
            }
            backupListView.setAdapter(backupAdapter);
            
            // The backup starts in onServiceConnected once the service is bound.
            pendingItems = itemTypes;
            startPending = true;
            bindService(new Intent(this, BackupRestoreService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            // The button starts with the cancel label; onResume relabels it to close once
            // BackupTask has finished.
            setCancelButtonText(getString(R.string.cancel));
            setLayoutState(2);
            
        } else {
            Dialogs.showMessage(this, getString(R.string.error), getString(R.string.please_select_one_content_type));
        }
    }
    
    @Override
    public String getSourceName() {
        
        return "CloudBackupActivity";
    }
    
    /**
     * Does nothing when no dialog exists or it is already hidden; the reference is dropped only
     * after a showing dialog is dismissed.
     */
    public final void dismissDialog() {
        
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }
    
    /**
     * Must run after setContentView, because findViewById searches the inflated layout; the
     * layout, list and button code relies on these fields.
     */
    public final void bindViews() {
        
        startBackupButton = (Button) findViewById(R.id.startBackupbtn);
        
        selectLayout = (LinearLayout) findViewById(R.id.Layout1);
        progressLayout = (LinearLayout) findViewById(R.id.Layout2);
        resultLayout = (LinearLayout) findViewById(R.id.Layout3);
        
        contentListView = (ListView) findViewById(R.id.caplstView);
        backupInProgressText = (TextView) findViewById(R.id.backup_in_progress);
        
        backupListView = (ListView) findViewById(R.id.backuplstView);
        cancelBackupButton = (Button) findViewById(R.id.cancelBackupbtn);
    }
    
    /**
     * Builds the rows in a fixed order: five types always, then SMS, MMS and bookmarks when
     * supported, call log and applications always, then the two messenger backups when their data
     * is found, giving between 7 and 12 rows, all unselected.
     */
    public void populateContentList() {
        
        contentAdapter.clear();
        
        ArrayList<String> items = new ArrayList<String>();
        
        items.add(CategoryList.contactsType);
        items.add(CategoryList.calendarsType);
        items.add(CategoryList.picturesType);
        items.add(CategoryList.audioType);
        items.add(CategoryList.videosType);
        
        if (SmsReader.isSmsAvailable()) {
            items.add(CategoryList.smsType);
        }
        
        if (MmsHelper.isSupported()) {
            items.add(CategoryList.mmsType);
        }
        
        if (BookmarkHelper.canReadBookmarks()) {
            items.add(CategoryList.bookmarksType);
        }
        
        items.add(CategoryList.callLogType);
        items.add(CategoryList.applicationsType);
        
        if (WhatsAppBackupScanner.hasMessageDatabase()) {
            items.add(CategoryList.whatsappBackupType);
        }
        
        if (LineBackupScanner.hasLineBackup()) {
            items.add(CategoryList.lineBackupType);
        }
        
        for (String type: items) {
            
            HashMap<String, Object> item = new HashMap<String, Object>(4);
            
            item.put(RestoreListAdapter.KEY_NAME, type);
            item.put(RestoreListAdapter.KEY_SELECTED, String.valueOf(false));
            
            contentAdapter.addItem(item);
        }
        
        contentAdapter.notifyDataSetChanged();
    }
    
    /**
     * Replaces any open retry dialog with a new one showing the given title and message.
     */
    public final void showErrorDialog(final String title, final String message) {
        
        dismissDialog();
        
        AlertDialog.Builder builder = Dialogs.createDialogBuilder(this, title, message);
        
        builder.setPositiveButton(getString(R.string.cloud_connectivity_retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                
                dismissDialog();
                
                // Retry wakes the service workers only while a backup is running; otherwise it
                // shows a toast and reopens the same dialog, and with no bound service the dialog
                // simply closes.
                if (backupService != null) {
                    if (backupService.isBackingUp()) {
                        backupService.notifyWorkers(true);
                    } else {
                        App.getInstance().showToastText(getString(R.string.cloud_internet_not_connected));
                        showErrorDialog(title, message);
                    }
                }
            }
        });
        
        // Kept in the field so dismissDialog and the next showErrorDialog can close it.
        dialog = builder.create();
        dialog.show();
    }
}

/*
 * Shows the signed-in account's email and a list of its stored subscriptions, and lets the user
 * open one subscription's details, delete the account or log out. A long press on a list row fills
 * and shows the plan-details panel, and the back key or back listener switches back to the account
 * panel before the activity closes. Deleting the account posts the session token to the server
 * and, on success, runs the same teardown as logout. Teardown stops running operations, disables
 * auto backup, clears the session, device and subscription stores and finishes. Background work
 * returns to the UI through the main-thread handler created in onCreate, and one shared progress
 * dialog covers the wait.
 */
package com.zenvira.smartio.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.zenvira.smartio.backuprestore.ScheduleBackupReceiver;
import com.zenvira.smartio.models.SubscriptionModel;
import com.my.hi.data.transfer.client.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.backup.RestoreFetcher;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.sync.AsyncTaskUtils;
import app.sync.Dialogs;
import app.sync.HttpPostTask;
import app.sync.LoginSession;
import app.sync.SubscriptionStore;
import app.sync.UserDeviceStore;
import app.transfer.ServerUrls;

public class CloudAccountUpdate extends BaseActivity {

    public TextView emailView;

    public SubscriptionAdapter subscriptionAdapter;

    public TextView subscriptionDetailView;

    public RelativeLayout planDetailsLayout;

    public RelativeLayout accountLayout;

    public Button cancelButton, upgradeButton;

    /**
     * Created on the main thread in onCreate, so runnables posted from the logout threads run on
     * the UI thread; it must exist before either logout path starts.
     */
    public Handler handler;

    /**
     * Set by the list's long-press listener and shown in the plan-details panel.
     */
    public SubscriptionModel selectedSubscription;

    /**
     * The single progress dialog used by showProgress and dismissProgress; each showProgress call
     * replaces it.
     */
    public ProgressDialog progressDialog2;

    /**
     * Used by the adapter's getView to inflate rows; obtained in onCreate before the adapter is
     * attached.
     */
    public LayoutInflater layoutInflater;

    @Override
    public void dismissProgress()
    {
        // The null check covers a dismiss call made before any dialog has been shown.
        if(progressDialog2 != null) {

            if (progressDialog2.isShowing()) {

                progressDialog2.dismiss();
            }
        }
    }

    @Override
    public void showPleaseWait()
    {
        showProgress(getString(R.string.please_wait));
    }

    @Override
    public void showProgress(String message)
    {
        // Dismissing first means a dialog left showing is never orphaned when the field is
        // overwritten.
        dismissProgress();
        // The last two arguments make the dialog determinate and not cancelable, so it stays until
        // dismissProgress runs.
        progressDialog2 = ProgressDialog.show(this, "", message, false, false);
    }

    public final void displaySubscriptionInfo(SubscriptionModel s) {

        StringBuilder sb = new StringBuilder();

        // An active value of 0 is treated as cancelled and any other value as active; only a
        // cancelled plan gets the days-left message and the upgrade button, while an active plan
        // shows neither button.
        if(s.active == 0) {

            // The days until expiration sit between two string resources and lead the text,
            // followed by a blank line.
            sb.append(getString(R.string.cloud_sub_update_msg1) + " " + AppUtils.daysUntil(s.expiration_date) + " " + getString(R.string.cloud_sub_update_msg2));
            sb.append("\n\n");

            cancelButton.setVisibility(View.GONE);
            upgradeButton.setVisibility(View.VISIBLE);

        } else {

            upgradeButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
        }

        // Each detail is label, space, value and a blank line; the last entry, purchase date, has
        // no trailing newline.
        sb.append(getString(R.string.cloud_plan_details_status)).append(" ").append(getString(s.active == 0 ? R.string.cloud_plan_details_cancelled: R.string.cloud_plan_details_active )).append("\n\n");
        sb.append(getString(R.string.cloud_plan_details_plan_name)).append(" ").append(s.plan_name).append("\n\n");
        sb.append(getString(R.string.cloud_bucket_details_name)).append(" ").append(s.device_name).append("\n\n");
        sb.append(getString(R.string.cloud_bucket_details_device_model)).append(" ").append(s.deviceModel).append("\n\n");
        sb.append(getString(R.string.cloud_bucket_details_imei)).append(" ").append(s.imei).append("\n\n");
        // The dollar sign follows the label with no space and is then spaced from the value, so an
        // amount of 9.99 reads as label then "$ 9.99".
        sb.append(getString(R.string.cloud_plan_details_amount)).append("$").append(" ").append(s.amount).append("\n\n");
        // The activated-on label is filled from the subscription's platform field.
        sb.append(getString(R.string.cloud_plan_details_activated_on)).append(" ").append(s.platform).append("\n\n");
        sb.append(getString(R.string.cloud_plan_details_billing_cycle)).append(" ").append(s.getBilling_cycle()).append("\n\n");
        sb.append(getString(R.string.cloud_plan_details_expiration_date)).append(" ").append(AppUtils.formatDateString(s.expiration_date)).append("\n\n");
        sb.append(getString(R.string.cloud_plan_details_purchase)).append(" ").append(AppUtils.formatDateString(s.create_date));

        subscriptionDetailView.setText(sb.toString());
    }

    /**
     * Any layout other than accountLayout shows the plan details, and the title is switched to
     * match the shown panel.
     */
    public final void showLayout(RelativeLayout layout)
    {
        if(layout == accountLayout) {

            planDetailsLayout.setVisibility(View.GONE);
            accountLayout.setVisibility(View.VISIBLE);
            setTitleText(getString(R.string.account));

        } else {

            accountLayout.setVisibility(View.GONE);
            planDetailsLayout.setVisibility(View.VISIBLE);
            setTitleText(getString(R.string.cloud_title_plan_details));

        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id; the cancel id has no action here and ids other than the
     * four listed are ignored.
     */
    public void onClick(View v)
    {
        if(v.getId() == R.id.btnCancel) {

        } else if(v.getId() == R.id.btnUpgrade) {

            // Shown for a cancelled plan: reactivating it is the way back.
            startActivity(new Intent(this, CloudSubscriptionReactivate.class));

        } else if(v.getId() == R.id.btnDeleteAccount) {

            // The positive button starts the deletion request and the negative one only closes the
            // dialog.
            Dialogs.showTwoButtonDialog(this,
                    "",
                    getString(R.string.cloud_delete_account_prompt),
                    getString(R.string.cloud_delete_account_prompt_delete),
                    getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            dialogInterface.dismiss();

                            // On success the dialog stays up through logoutInBackground, which
                            // dismisses it when teardown ends.
                            showProgress(getString(R.string.please_wait));

                            HttpPostTask task = new HttpPostTask(ServerUrls.getDeleteAccountUrl(), new HttpPostTask.TaskListener() {

                                @Override
                                public void onTaskComplete(HttpPostTask task) {

                                    // A failed request shows the task's error message, or a
                                    // generic message when no error object is set.
                                    if (task.failed) {

                                        dismissProgress();
                                        App.getInstance().showToastText(task.error == null ? getString(R.string.an_error_occurred_try_again) : task.error.getMessage());

                                    } else {

                                        try {

                                            JSONObject object = new JSONObject(task.result);

                                            // The server's success field must equal "1", compared
                                            // ignoring case; any other value shows its description
                                            // as an error and stops. A missing key throws and
                                            // lands in the catch below.
                                            if(! object.getString("success").equalsIgnoreCase("1")) {

                                                dismissProgress();
                                                App.getInstance().showToastText(object.getString("description"));

                                                return;
                                            }

                                            // The server's description is shown on success too,
                                            // then teardown begins while the progress dialog
                                            // remains visible.
                                            App.getInstance().showToastText(object.getString("description"));

                                            logoutInBackground();

                                        } catch(Exception e) {

                                            dismissProgress();
                                            e.printStackTrace();

                                            App.getInstance().showToast(R.string.an_error_occurred_try_again);
                                        }
                                    }
                                }
                            });

                            task.addParam("token", LoginSession.getToken());
                            task.execute();

                        }
                    },
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            dialogInterface.dismiss();
                        }
                    });

        } else if(v.getId() == R.id.btnLogout) {

            // The button is disabled for the duration of this handler, and the progress dialog is
            // shown before any work starts.
            v.setEnabled(false);
            showProgress(getString(R.string.please_wait));

            // Runs on the main thread and reads the device token before the background task clears
            // the device store.
            RestoreFetcher.fetchRestoreData(UserDeviceStore.getDeviceToken(), 4, "");

            AsyncTaskUtils.executeTask(new AsyncTask<Void, Void, Void>() {

                @Override
                public Void doInBackground(Void... params) {

                    App.getInstance().logger.log(LoginSession.getUsername() + " Logout from device" );

                    // The "stop_operation" intent goes through the local broadcast manager, so
                    // only receivers in this app's process get it.
                    Intent i = new Intent("stop_operation");
                    LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(i);

                    // Auto-backup teardown runs only when auto backup is enabled; otherwise the
                    // task goes straight to the pause and the clearing.
                    if(ScheduleBackupReceiver.isAutoBackupEnabled()) {

                        ScheduleBackupReceiver.setAutoBackupEnabled(false);
                        ScheduleBackupReceiver.cancelScheduledBackup();
                        ScheduleBackupReceiver.cancelPrimaryNotification(App.getInstance());
                        ScheduleBackupReceiver.cancelSecondaryNotification(App.getInstance());

                        // Cancelling the scheduled restore is posted to the UI thread, which
                        // starts another AsyncTask for it; any exception there is swallowed so
                        // logout still completes.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {

                                AsyncTaskUtils.executeTask(new AsyncTask<Void, Void, Void>() {

                                    @Override
                                    public Void doInBackground(Void... params) {

                                        try {

                                            RestoreFetcher.cancelRestoreData(ScheduleBackupReceiver.getScheduledId());

                                        }catch(Exception e) {}

                                        return null;
                                    }
                                });
                            }
                        });
                    }

                    try {
                        // Pauses 2 seconds before clearing session state; an interruption is only
                        // printed and clearing still runs.
                        Thread.sleep(2000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Clears, in order, the login session, the device store and the stored
                    // subscriptions.
                    LoginSession.logout();
                    // The device store is cleared too, as in logoutInBackground.
                    UserDeviceStore.clear();
                    SubscriptionStore.clearSubscriptions();

                    return null;
                }

                @Override
                public void onPostExecute(Void v) {
                    super.onPostExecute(v);

                    // Runs on the UI thread after the background work, closing the dialog and the
                    // activity.
                    dismissProgress();
                    finish();

                }

            });

            v.setEnabled(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cloud_account_update);

        // Obtained before the adapter is created, since getView relies on it.
        layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        handler = new Handler();

        cancelButton = (Button) findViewById(R.id.btnCancel);
        upgradeButton = (Button) findViewById(R.id.btnUpgrade);

        accountLayout = (RelativeLayout)findViewById(R.id.layout1);
        planDetailsLayout = (RelativeLayout)findViewById(R.id.layout2);

        emailView = (TextView) findViewById(R.id.email);
        emailView = (TextView) findViewById(R.id.email);
        emailView = (TextView) findViewById(R.id.email);
        subscriptionDetailView = (TextView) findViewById(R.id.Subscription_Detail);

        TextView statusLabel = (TextView) findViewById(R.id.lblError);

        emailView.setText(LoginSession.getUsername());
        setTitleText(getString(R.string.account));

        hideSettingsButton();
        showBackButton();

        ListView psListView = (ListView) findViewById(R.id.listview);

        // The field is assigned inline so the long-press listener below can read it.
        psListView.setAdapter(subscriptionAdapter = new SubscriptionAdapter());

        // A long press on a subscription opens its plan details
        psListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                selectedSubscription = subscriptionAdapter.getItem(position);

                if( selectedSubscription != null ) {

                    displaySubscriptionInfo(selectedSubscription);
                    showLayout(planDetailsLayout);
                }

                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        // Matches onKeyDown: with the details panel visible, back returns to the account panel;
        // otherwise the activity finishes.
        backListener = new BackListener() {

            @Override
            public void handleBack() {

                if(planDetailsLayout.getVisibility() == View.VISIBLE){

                    showLayout(accountLayout);

                } else {

                    finish();
                }
            }
        };

        // Runs last, after the adapter has been attached to the list.
        loadSubscriptions();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back from the plan details returns to the account view
        if (keyCode == KeyEvent.KEYCODE_BACK && planDetailsLayout.getVisibility() == View.VISIBLE) {

            showLayout(accountLayout);

            // Returning true consumes the key so the activity is not closed.
            return true;

        } else {

            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Rebuilds the adapter from the stored JSON array. Each entry is parsed on its own and a
     * failing entry is skipped with a stack trace, so three entries with a malformed second one
     * yield two rows; the list is refreshed once at the end.
     */
    public final void loadSubscriptions() {

        JSONArray array = SubscriptionStore.getSubscriptions();

        subscriptionAdapter.clear();

        for(int i = 0; i < array.length(); i ++) {

            try {

                JSONObject obj =  array.getJSONObject(i);
                subscriptionAdapter.add(SubscriptionModel.parse(obj));

            }catch(Exception e) {
                e.printStackTrace();
            }
        }

        subscriptionAdapter.notifyDataSetChanged();
    }

    /**
     * Performs the same teardown as the logout button on a plain thread, but with a 5-second
     * pause, and closes the progress dialog and the activity through the handler. Called after a
     * successful account deletion.
     */
    public final void logoutInBackground() {

        new Thread(new Runnable() {

            @Override
            public void run() {

                App.getInstance().logger.log(LoginSession.getUsername() + " logout from device" );

                Intent i = new Intent("stop_operation");
                LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(i);

                if(ScheduleBackupReceiver.isAutoBackupEnabled()) {

                    ScheduleBackupReceiver.setAutoBackupEnabled(false);
                    ScheduleBackupReceiver.cancelScheduledBackup();
                    ScheduleBackupReceiver.cancelPrimaryNotification(App.getInstance());
                    ScheduleBackupReceiver.cancelSecondaryNotification(App.getInstance());

                    // The scheduled restore is cancelled on a separate thread, and its exceptions
                    // are ignored so the teardown carries on.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {

                            try {

                                RestoreFetcher.cancelRestoreData(ScheduleBackupReceiver.getScheduledId());

                            }catch(Exception e) {}

                        }
                    }).start();
                }

                try {
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                LoginSession.logout();
                UserDeviceStore.clear();
                SubscriptionStore.clearSubscriptions();

                // Dialog and activity calls are posted back to the main thread, since this
                // runnable runs on a worker thread.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        dismissProgress();
                        finish();
                    }
                });
            }

        }).start();

    }

    @Override
    public String getSourceName() {
        // Returns a fixed source name for this screen.
        return "CloudAccountUpdate";
    }

    /**
     * Holds subscriptions in an ArrayList in insertion order; add and clear do not refresh the
     * list, so callers must call notifyDataSetChanged afterwards, as loadSubscriptions does.
     */
    public class SubscriptionAdapter extends BaseAdapter {

        public List<SubscriptionModel> subscriptions;

        public SubscriptionAdapter() {

            subscriptions = new ArrayList<SubscriptionModel>();
        }

        public void add(SubscriptionModel s) {

            subscriptions.add(s);
        }

        public void clear() {

            subscriptions.clear();
        }

        @Override
        public int getCount() {

            return subscriptions.size();
        }

        @Override
        public SubscriptionModel  getItem(int index) {

            // Reads straight from the list, so an index outside the range throws
            // IndexOutOfBoundsException.
            return subscriptions.get(index);
        }

        @Override
        public long getItemId(int i) {

            return 0;
        }

        @Override
        public View getView(final int index, View convertView, final ViewGroup parent) {
            View view = convertView;
            // A recycled row view is reused, and a new row is inflated only when none is passed
            // in.
            if (view == null) {
                view = layoutInflater.inflate(R.layout.list_item_user_subscriptions, null);
            }
            TextView name = (TextView) view.findViewById(R.id.list_item_name);
            TextView amount = (TextView) view.findViewById(R.id.list_item_amount);
            TextView description = (TextView) view.findViewById(R.id.list_item_description);
            final SubscriptionModel s = getItem(index);
            // A cancelled plan gets a lowercase suffix, for example "Basic ( cancelled)"; an
            // active plan shows its name alone.
            name.setText( s.plan_name + (s.active == 0 ? " ( " + getString(R.string.cloud_plan_details_cancelled).toLowerCase() + ")" : ""));
            amount.setText(s.getamount());
            description.setText(s.getDescription());
            // Name and amount of cancelled plans are drawn in red.
            if (s.active == 0) {
                name.setTextColor(Color.RED);
                amount.setTextColor(Color.RED);
            }
            return view;
        }
    }
}

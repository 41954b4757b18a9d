/*
 * Shows how much protected storage and device storage the user has, then runs the paid upgrade
 * flow. The upgrade button posts the device's storage size to the server, and the reply fills a
 * recommended plan plus a custom plan list for both monthly and yearly billing. An inner dialog
 * lets the user pick one of these plans. Its choices are written into the activity's shared fields
 * selectedIndex, yearly and selectedPlan. Continuing calls onBuy, which opens payment in the
 * WebView. The payment callbacks switch between the two layouts, and back presses read which
 * layout is visible to decide whether to cancel the payment or leave.
 */
package com.zenvira.smartio.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.zenvira.smartio.models.IInAppListener;
import com.zenvira.smartio.models.StoragePaymentPlan;
import com.zenvira.smartio.models.SubscriptionModel;
import com.zenvira.smartio.util.JsonHelper;
import com.my.hi.data.transfer.client.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.sync.AsyncTaskUtils;
import app.sync.Dialogs;
import app.sync.FileSizeFormatter;
import app.sync.HttpPostTask;
import app.sync.LoginSession;
import app.sync.PaymentWebHelper;
import app.sync.StorageStats;
import app.sync.UserDeviceStore;
import app.transfer.ServerUrls;

public class CloudSubscriptionUpgarde extends BaseActivity {
    private SubscriptionModel subscription;
    private RelativeLayout contentLayout, loadingLayout;
    private TextView subscriptionDetail;
    private WebView paymentWebView;
    private StoragePaymentPlan selectedPlan;
    private UpgradeDialog planDialog;
    /**
     * Position in the current spinner list. Position 0 is the heading row and stands for the
     * recommended plan of the current billing period.
     */
    private int selectedIndex;
    /**
     * Becomes true only after a server reply has been fully parsed. The dialog's custom option
     * refuses to open the spinner until then.
     */
    private boolean customPlansLoaded;
    /**
     * Starts true, so the dialog first prices and lists the yearly plans until the monthly radio
     * is checked.
     */
    private boolean yearly = true;

    private StoragePaymentPlan recommendedMonthlyPlan, recommendedYearlyPlan;
    private ArrayList<StoragePaymentPlan> customMonthlyPlans;
    private ArrayList<StoragePaymentPlan> customYearlyPlans;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_subscription_upgrade);
        customMonthlyPlans = new ArrayList<StoragePaymentPlan>();
        customYearlyPlans = new ArrayList<StoragePaymentPlan>();

        setTitleResource(R.string.cloud_title_sub_upgrade_account);
        hideSettingsButton();
        showBackButton();

        contentLayout = (RelativeLayout) findViewById(R.id.layout1);
        loadingLayout = (RelativeLayout) findViewById(R.id.layout3);
        paymentWebView = (WebView) findViewById(R.id.webview);
        setLayoutShown(true);

        // Matches onBackPressed: while the payment layout is showing, back returns to the plan
        // screen with a cancellation notice instead of finishing.
        backListener = new BackListener() {
            @Override
            public void handleBack() {
                if (loadingLayout.getVisibility() == View.VISIBLE) {
                    setLayoutShown(true);
                    Dialogs.showMessageWithOk(CloudSubscriptionUpgarde.this, "", getString(R.string.cloud_upgrade_cancelled),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                } else
                    finish();
            }
        };

        subscription = UserDeviceStore.getSubscription();

        AppUtils.daysUntil(subscription.expiration_date);


        subscriptionDetail = (TextView) findViewById(R.id.Subscription_Detail);

        // The three texts are joined with blank lines between them, e.g. "msg\n\nProtected: 2
        // GB\n\nDevice: 64 GB".
        String sizeText, part1, part2;

        part1 = getString(R.string.cloud_sub_upgrade_msg);

        long storage = UserDeviceStore.getProtectedStorage();
        sizeText = FileSizeFormatter.formatFileSize(storage);
        part2 = getString(R.string.cloud_protected_storage, sizeText);

        // The device total is read from StorageStats, while the protected figure above comes from
        // the stored user data.
        storage = StorageStats.getTotalStorageBytes();
        sizeText = FileSizeFormatter.formatFileSize(storage);
        String part3 = getString(R.string.cloud_device_storage, sizeText);

        sizeText = part1 + "\n" + "\n" + part2 + "\n" + "\n" + part3;

        subscriptionDetail.setText(sizeText);

    }


    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnUpgrade:
                loadSubscriptionPlans();
                break;
        }
    }

    /**
     * Each call rebuilds both plan lists and a new dialog. Retry in showError calls it again, as
     * does pressing the upgrade button.
     */
    private void loadSubscriptionPlans() {
        showProgress(getString(R.string.please_wait));
        long usedStorage = StorageStats.getTotalStorageBytes();

        String url = ServerUrls.getStorageCalculationsUrl();
        HttpPostTask task = new HttpPostTask(url);
        task.addParam("token", LoginSession.getToken());
        // The byte count is sent as a decimal string, e.g. 5000000000 becomes "5000000000".
        task.addParam("storage", Long.valueOf(usedStorage).toString());
        task.addParam("platform", AppUtils.getPlatformName());

        task.listener = new HttpPostTask.TaskListener() {
            @Override
            public void onTaskComplete(HttpPostTask task) {
                dismissProgress();

                // A transport failure goes to showError, so the user can retry the whole request.
                if (task.failed) {
                    String message = getString(R.string.cloud_unable_to_get_pkgs);
                    showError(message);
                    return;
                }

                try {
                    JSONObject object = new JSONObject(task.result);
                    // If "success" is missing, getString throws and the catch below shows the
                    // generic error. Only "1" in any letter case counts as success.
                    String status = object.getString("success");

                    if (!status.equalsIgnoreCase("1")) {
                        // The server's description may be absent, in which case the retry dialog
                        // shows an empty message.
                        String errorMessage = JsonHelper.getStringOrEmpty(object, "description");
                        showError(errorMessage);
                        return;
                    }

                    // A missing recommended object throws here, so no dialog opens and
                    // customPlansLoaded keeps its earlier value.
                    recommendedMonthlyPlan = StoragePaymentPlan.parse(object.getJSONObject("recommended_monthly"));
                    recommendedYearlyPlan = StoragePaymentPlan.parse(object.getJSONObject("recommended_yearly"));

                    // Entry 0 of each list is a heading row; selecting it means the recommended plan.
                    JSONArray customMonthly = object.getJSONArray("custom_storage_monthly");
                    StoragePaymentPlan plan0 = new StoragePaymentPlan();
                    plan0.plan_name = getString(R.string.cloud_storage_plan);
                    // Clearing first keeps a repeated load from adding a second heading row and
                    // duplicate plans.
                    customMonthlyPlans.clear();
                    customMonthlyPlans.add(plan0);

                    for (int i = 0; i < customMonthly.length(); i++) {
                        JSONObject planJson = customMonthly.getJSONObject(i);
                        StoragePaymentPlan plan = StoragePaymentPlan.parse(planJson);
                        customMonthlyPlans.add(plan);
                    }

                    JSONArray customYearly = object.getJSONArray("custom_storage_yearly");
                    plan0 = new StoragePaymentPlan();
                    plan0.plan_name = getString(R.string.cloud_storage_plan);
                    customYearlyPlans.clear();
                    customYearlyPlans.add(plan0);

                    for (int i = 0; i < customYearly.length(); i++) {
                        JSONObject planJson = customYearly.getJSONObject(i);
                        StoragePaymentPlan plan = StoragePaymentPlan.parse(planJson);
                        customYearlyPlans.add(plan);
                    }

                    // The dialog is widened only after show(). updateAmountLabel runs before the
                    // list is filled, because at index 0 it reads the recommended plan rather than
                    // an adapter row.
                    planDialog = new UpgradeDialog(CloudSubscriptionUpgarde.this);
                    planDialog.show();
                    planDialog.fitToWidth(planDialog);

                    planDialog.updateAmountLabel();
                    planDialog.populatePlanList();

                    // Set last, so an exception anywhere above leaves the custom option gated.
                    customPlansLoaded = true;
                } catch (Exception ex) {
                    showError(getString(R.string.an_error_occurred_try_again));
                }
            }
        };

        AsyncTaskUtils.executeTask(task);
    }

    /**
     * Retry restarts loadSubscriptionPlans from scratch. Ignore only closes the dialog and leaves
     * the screen as it is.
     */
    private void showError(String message) {
        DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadSubscriptionPlans();
            }
        };

        DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };

        String ok = getString(R.string.cloud_connectivity_retry);
        String cancel = getString(R.string.cloud_ignore);
        Dialogs.showTwoButtonDialog(this, "", message, ok, cancel, onOk, onCancel);
    }

    @Override
    public String getSourceName() {
        return "CloudSubscriptionUpgarde";
    }

    /**
     * The button is disabled only while openPayment runs and is re-enabled as soon as that call
     * returns. Later results arrive through the listener callbacks.
     */
    public void onBuy(View view) {
        view.setEnabled(false);
        showPleaseWait();

        int planId = 3;


        // selectedPlan is whatever updateAmountLabel last chose in the dialog.
        PaymentWebHelper.openPayment(paymentWebView, planId, selectedPlan, new IInAppListener() {
            @Override
            public void onInitialized() {
                dismissProgress();
                // Hides the plan content and shows the payment layout, which the back handlers
                // treat as a payment in progress.
                setLayoutShown(false);
            }

            @Override
            public void onSuccessfull(Uri uri) {
                dismissProgress();

                // The callback URI's u_d_id query parameter becomes the stored device token, and
                // the device is flagged as protected and as needing a sync.
                String uDID = uri.getQueryParameter("u_d_id");
                UserDeviceStore.setDevicesSyncRequired(true);
                UserDeviceStore.setDeviceToken(uDID);
                UserDeviceStore.setDeviceProtected(true);


                Activity activity = CloudSubscriptionUpgarde.this;
                String message = activity.getString(R.string.cloud_successfully_upgraded);

                Dialogs.showConfirmDialogOk(activity, false, "", message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Confirming the success message moves to CloudBackupActivity and closes
                        // this screen, so back will not return here.
                        Intent intent = new Intent(getApplicationContext(), CloudBackupActivity.class);
                        startActivity(intent);
                        finish();


                    }
                });
            }

            @Override
            public void onError() {
                dismissProgress();

                String errorMessage = getString(R.string.an_error_occurred_try_again);
                // Returns to the plan content so the user can try again.
                setLayoutShown(true);
                Dialogs.showMessage(CloudSubscriptionUpgarde.this, "", errorMessage);
            }

            @Override
            public void onPageFinished() {
                dismissProgress();
            }
        });
        view.setEnabled(true);

    }

    /**
     * Exactly one of the two layouts is visible at a time. Both back handlers test loadingLayout
     * to tell whether a payment is showing.
     */
    private void setLayoutShown(boolean shown) {
        if (shown) {
            loadingLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        } else {
            contentLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // A back press during payment only cancels it and stays on this screen. Otherwise the
        // default behavior leaves the activity.
        if (loadingLayout.getVisibility() == View.VISIBLE) {
            setLayoutShown(true);
            Dialogs.showMessageWithOk(CloudSubscriptionUpgarde.this, "", getString(R.string.cloud_upgrade_cancelled),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        } else
            super.onBackPressed();
    }

    /**
     * Both row methods build the same row. Position 0 is the heading entry, so its price and
     * separator are hidden.
     */
    public class StoragePlanAdapter extends ArrayAdapter<StoragePaymentPlan> {

        public StoragePlanAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so both branches below must set visibility. Otherwise a reused
            // heading row would keep its price hidden.
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.storage_spinner_item, parent, false);

            StoragePaymentPlan item = getItem(position);

            TextView name = (TextView) convertView.findViewById(R.id.storage_name);
            name.setText(item.plan_name);

            TextView amount = (TextView) convertView.findViewById(R.id.storage_price);
            TextView hiffen = (TextView) convertView.findViewById(R.id.storage_hiffen);

            if (position == 0) {
                amount.setVisibility(View.GONE);
                hiffen.setVisibility(View.GONE);
            } else {
                amount.setVisibility(View.VISIBLE);
                hiffen.setVisibility(View.VISIBLE);
                // Prices are shown as "$" followed by the plan's amount, e.g. "$4.99".
                amount.setText("$" + item.amount);
            }

            return convertView;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The closed spinner uses the same recycling and heading rule as the dropdown rows.
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.storage_spinner_item, parent, false);

            StoragePaymentPlan item = getItem(position);

            TextView name = (TextView) convertView.findViewById(R.id.storage_name);
            name.setText(item.plan_name);

            TextView amount = (TextView) convertView.findViewById(R.id.storage_price);
            TextView hiffen = (TextView) convertView.findViewById(R.id.storage_hiffen);

            if (position == 0) {
                amount.setVisibility(View.GONE);
                hiffen.setVisibility(View.GONE);
            } else {
                amount.setVisibility(View.VISIBLE);
                hiffen.setVisibility(View.VISIBLE);
                amount.setText("$" + item.amount);
            }

            return convertView;
        }
    }

    /**
     * Holds the plan-choice controls. All of its state changes go into the activity's fields,
     * which onBuy reads after the dialog is dismissed.
     */
    public class UpgradeDialog extends Dialog implements View.OnClickListener {
        private StoragePlanAdapter planAdapter;
        private AppCompatSpinner storageSpinner;
        private TextView amountLabel;
        private Button continueButton;
        private RadioGroup planTypeGroup, subTypeGroup;

        public UpgradeDialog(Context context) {
            super(context, R.style.NoTitleDialog);
            setContentView(R.layout.custom_upgrade_dialog);

            amountLabel = (TextView) findViewById(R.id.lbl_amount);

            continueButton = (Button) findViewById(R.id.btnContinue);
            continueButton.setOnClickListener(this);
            storageSpinner = (AppCompatSpinner) findViewById(R.id.custom_storage_spinner);

            planTypeGroup = (RadioGroup) findViewById(R.id.radio_group);
            subTypeGroup = (RadioGroup) findViewById(R.id.radio_sub_type);

            planAdapter = new StoragePlanAdapter(CloudSubscriptionUpgarde.this, R.layout.storage_spinner_item);
            planAdapter.setDropDownViewResource(R.layout.storage_spinner_item);
            storageSpinner.setAdapter(planAdapter);

            planTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    // Choosing the recommended option resets the selection to the heading row, so
                    // the label falls back to the recommended plan.
                    if (i == R.id.r_recomended) {
                        storageSpinner.setVisibility(View.GONE);
                        selectedIndex = 0;
                        storageSpinner.setSelection(0);
                        updateAmountLabel();
                    } else {
                        // Without a parsed reply the custom spinner is not shown. The radio stays
                        // checked while the label keeps its last plan.
                        if (customPlansLoaded == false) {
                            App.showToastText(getString(R.string.cloud_unable_to_get_pkgs));
                            return;
                        }

                        storageSpinner.setVisibility(View.VISIBLE);
                        planAdapter.notifyDataSetChanged();
                    }
                }
            });

            subTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    // Any checked id other than r_monthly counts as yearly. The list is refilled
                    // before the label is priced because the label reads adapter rows.
                    if (i == R.id.r_monthly)
                        yearly = false;
                    else
                        yearly = true;

                    populatePlanList();
                    updateAmountLabel();
                }
            });

            storageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
                    // Picking row 0 again selects the recommended plan.
                    selectedIndex = position;
                    updateAmountLabel();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        /**
         * Turns yearly and selectedIndex into selectedPlan. For example, yearly with index 0 gives
         * recommendedYearlyPlan, and index 2 gives adapter row 2, the second custom yearly plan,
         * because row 0 is the heading.
         */
        private void updateAmountLabel() {
            if (yearly)
                selectedPlan = selectedIndex == 0 ? recommendedYearlyPlan : planAdapter.getItem(selectedIndex);
            else
                selectedPlan = selectedIndex == 0 ? recommendedMonthlyPlan : planAdapter.getItem(selectedIndex);

            // A null plan, such as a recommended plan that has not been loaded, leaves the label
            // and the previous text unchanged.
            if (selectedPlan == null) return;

            // The monthly label uses the quarterly suffix string, e.g. "$4.99" plus that text.
            amountLabel.setText("$" + selectedPlan.amount + (yearly ? getString(R.string.cloud_plan_per_year) : getString(R.string.cloud_plan_per_quarterly)));

        }

        private void populatePlanList() {
            // The index is saved locally because setSelection(0) can fire the selection listener,
            // which writes 0 into the shared field.
            int selectedIndex = CloudSubscriptionUpgarde.this.selectedIndex;

            int count = planAdapter.getCount();
            // The spinner is moved to row 0 before clearing the adapter so it never points past
            // the emptied list.
            if (count > 0)
                storageSpinner.setSelection(0);

            planAdapter.clear();

            if (yearly) {
                for (int i = 0; i < customYearlyPlans.size(); i++) {
                    planAdapter.add(customYearlyPlans.get(i));
                }
            } else {
                for (int i = 0; i < customMonthlyPlans.size(); i++) {
                    planAdapter.add(customMonthlyPlans.get(i));
                }
            }


            planAdapter.notifyDataSetChanged();

            // The saved index is restored into the freshly filled list. For example, row 2 picked
            // among yearly plans becomes row 2 of the monthly list after switching.
            CloudSubscriptionUpgarde.this.selectedIndex = selectedIndex;
            storageSpinner.setSelection(CloudSubscriptionUpgarde.this.selectedIndex);
        }

        @Override
        public void onClick(View view) {
            // The dialog closes before payment starts. The continue button itself is passed to
            // onBuy, which disables it during the call.
            this.dismiss();
            CloudSubscriptionUpgarde.this.onBuy(view);
        }

        /**
         * Keeps the dialog's current window attributes but stretches it to the full screen width,
         * with the height fitted to its content.
         */
        public void fitToWidth(UpgradeDialog dialog) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            Window dialogWindow = dialog.getWindow();

            layoutParams.copyFrom(dialogWindow.getAttributes());

            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

            dialogWindow.setAttributes(layoutParams);
        }
    }
}

/*
 * Lets the signed-in user protect this device for cloud backup, either by buying a storage plan or
 * by entering an upgrade code, chosen by the stored user type. For "in-app" users, onCreate shows
 * the plan section and calls loadPlans, which posts the device's total storage to the server and
 * fills the recommended plans and the custom monthly and yearly lists. The billing and plan-type
 * radio groups and the spinner then drive refreshStorageOptions and updateBuyButton, which
 * together keep selectedPlan current. Buying opens a payment page in the WebView through
 * PaymentWebHelper, and the payment layout stays up until success, error or Back. "employee" and
 * "d-agent" users get the code section instead, and its success path, like a successful payment,
 * stores the device as protected and moves on to CloudBackupRestoreActivity.
 */
package com.zenvira.smartio.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.zenvira.smartio.models.IInAppListener;
import com.zenvira.smartio.models.StoragePaymentPlan;
import com.zenvira.smartio.util.JsonHelper;
import com.my.hi.data.transfer.client.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.transfer2.AccountName;

import app.sync.DeviceInfo;
import app.sync.Dialogs;
import app.sync.HttpPostTask;
import app.sync.LoginSession;
import app.sync.PaymentWebHelper;
import app.sync.StorageStats;
import app.sync.SubscriptionStore;
import app.sync.UserDeviceStore;
import app.transfer.ServerUrls;

public class CloudProtectDeviceActivity extends BaseActivity {
    public Button buyButton;
    public Button reloadButton;
    /**
     * errorLabel and protectLabel share one spot: showErrorLabel and showProtectLabel each show
     * one and hide the other.
     */
    public TextView errorLabel;
    public TextView protectLabel;
    /**
     * Used only by the upgrade-code flow, for validation and server errors.
     */
    public TextView accountErrorLabel;
    public TextView amountLabel;

    /**
     * layout1 holds plan selection, layout2 the code entry and layout3 the payment view; layoutTop
     * is hidden together with layout1 while payment is shown.
     */
    public RelativeLayout layoutTop;
    public RelativeLayout layout1;
    public RelativeLayout layout2;
    public RelativeLayout layout3;
    public WebView webView;
    public EditText txtBypassCode;
    public AppCompatSpinner spinner;
    public RadioGroup planTypeGroup;
    public RadioGroup billingGroup;

    /**
     * Holds only the newest plans request; loadPlans and its callback clear the listener before
     * dropping the reference.
     */
    public HttpPostTask request;
    /**
     * Picks which list the adapter shows and which recommended plan stands for spinner position 0;
     * starts as yearly.
     */
    public boolean isYearlyBilling = true;
    /**
     * Spinner position of the chosen plan; 0 is the placeholder row, meaning the recommended plan.
     */
    public int selectedIndex;
    /**
     * Stays null until updateBuyButton resolves a plan; the buy click refuses to proceed while it
     * is null.
     */
    public StoragePaymentPlan selectedPlan;
    public StoragePaymentPlan recommendedMonthly;
    public StoragePaymentPlan recommendedYearly;
    /**
     * Each list starts with a name-only placeholder entry, so server plans sit at positions 1 and
     * up, matching the spinner.
     */
    public ArrayList<StoragePaymentPlan> monthlyPlans;
    public ArrayList<StoragePaymentPlan> yearlyPlans;
    /**
     * Set only after a fully parsed plans response; the custom-plan radio shows the spinner only
     * when this is true.
     */
    public boolean packagesLoaded;
    public StorageSpinnerAdapter adapter;

    /**
     * Renders both the closed spinner and its drop-down with one row layout: position 0 shows only
     * the name, other rows also show the price as "$" plus the amount, for example "$4.99".
     */
    public class StorageSpinnerAdapter extends ArrayAdapter<StoragePaymentPlan> {

        public StorageSpinnerAdapter(Context context, int textItem) {
            super(context, textItem);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null)
                v = getLayoutInflater().inflate(R.layout.storage_spinner_item, parent, false);

            TextView lblName = v.findViewById(R.id.storage_name);
            StoragePaymentPlan plan = getItem(position);
            lblName.setText(plan.plan_name);

            TextView lblPrice = v.findViewById(R.id.storage_price);
            // Position 0 is the placeholder entry, whose amount is never filled from the server,
            // so price and the second view are hidden.
            if (position != 0) {
                lblPrice.setText("$" + plan.amount);
                // A recycled view may come from the placeholder row, which hid these
                lblPrice.setVisibility(View.VISIBLE);
                v.findViewById(R.id.storage_hiffen).setVisibility(View.VISIBLE);
            } else {
                TextView lblStorageHiffen = v.findViewById(R.id.storage_hiffen);
                lblPrice.setVisibility(View.GONE);
                lblStorageHiffen.setVisibility(View.GONE);
            }
            return v;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null)
                v = getLayoutInflater().inflate(R.layout.storage_spinner_item, parent, false);

            TextView lblName = v.findViewById(R.id.storage_name);
            StoragePaymentPlan plan = getItem(position);
            lblName.setText(plan.plan_name);

            TextView lblPrice = v.findViewById(R.id.storage_price);
            if (position != 0) {
                lblPrice.setText("$" + plan.amount);
                // A recycled view may come from the placeholder row, which hid these
                lblPrice.setVisibility(View.VISIBLE);
                v.findViewById(R.id.storage_hiffen).setVisibility(View.VISIBLE);
            } else {
                TextView lblStorageHiffen = v.findViewById(R.id.storage_hiffen);
                lblPrice.setVisibility(View.GONE);
                lblStorageHiffen.setVisibility(View.GONE);
            }
            return v;
        }
    }

    /**
     * true swaps the buy controls for the reload button after a failed load; the radio groups go
     * INVISIBLE rather than GONE, so they keep their space in the layout.
     */
    public final void setReloadState(boolean enable) {
        if (enable) {
            buyButton.setVisibility(View.GONE);
            planTypeGroup.setVisibility(View.INVISIBLE);
            billingGroup.setVisibility(View.INVISIBLE);
            reloadButton.setVisibility(View.VISIBLE);
        } else {
            reloadButton.setVisibility(View.GONE);
            planTypeGroup.setVisibility(View.VISIBLE);
            billingGroup.setVisibility(View.VISIBLE);
            buyButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts token, total storage bytes and platform name, then on reply either fills both plan
     * lists and enables buying, or shows an error and the reload button.
     */
    public final void loadPlans() {
        showProgress(getString(R.string.please_wait));
        long storageSize = StorageStats.getTotalStorageBytes();

        // Detaches any earlier request so the field refers to the request created below.
        if (request != null) {
            request.listener = null;
            request = null;
        }

        request = new HttpPostTask(ServerUrls.getStorageCalculationsUrl());
        request.addParam("token", LoginSession.getToken());
        // Total storage is sent as a decimal string of bytes.
        request.addParam("storage", Long.valueOf(storageSize).toString());
        request.addParam("platform", AppUtils.getPlatformName());
        request.listener = new HttpPostTask.TaskListener() {
            @Override
            public void onTaskComplete(HttpPostTask task) {
                dismissProgress();
                // Clears the field once a reply arrives, so a later loadPlans starts from no
                // pending request.
                if (request != null) {
                    request.listener = null;
                    request = null;
                }
                // The exception text is replaced: connectivity decides between the "unable to get
                // packages" and "internet not available" strings.
                if (task.error != null) {
                    String message = task.error.getMessage();
                    boolean hasInternet = DeviceInfo.getConnectedNetInfo(App.getContext()).isConnected;
                    if (hasInternet)
                        message = getString(R.string.cloud_unable_to_get_pkgs);
                    else
                        message = getString(R.string.internet_not_available);
                    showErrorLabel(message);
                    setReloadState(true);
                } else {
                    try {
                        Log.v("packages", task.result);
                        JSONObject jResult = new JSONObject(task.result);
                        String success = jResult.getString("success");
                        // success is read as a string and compared to "1" ignoring case; anything
                        // else is treated as failure.
                        if (success.equalsIgnoreCase("1")) {
                            String message = jResult.getString("message");
                            showProtectLabel(message);
                            recommendedMonthly = StoragePaymentPlan.parse(jResult.getJSONObject("recommended_monthly"));
                            recommendedYearly = StoragePaymentPlan.parse(jResult.getJSONObject("recommended_yearly"));
                            // Runs before the lists are refilled; with selectedIndex at 0 it
                            // already resolves the recommended plan for the current billing, so
                            // the buy button gets a price.
                            updateBuyButton();

                            JSONArray jMonthly = jResult.getJSONArray("custom_storage_monthly");
                            // Placeholder row for position 0, named with the cloud_storage_plan
                            // string and carrying no amount.
                            StoragePaymentPlan itemMonth = new StoragePaymentPlan();
                            itemMonth.plan_name = getString(R.string.cloud_storage_plan);
                            // Clearing before adding keeps a reload from appending a second copy
                            // of the plans.
                            monthlyPlans.clear();
                            monthlyPlans.add(itemMonth);
                            for (int i = 0; i < jMonthly.length(); i++) {
                                StoragePaymentPlan item = StoragePaymentPlan.parse(jMonthly.getJSONObject(i));
                                monthlyPlans.add(item);
                            }

                            JSONArray jYearly = jResult.getJSONArray("custom_storage_yearly");
                            StoragePaymentPlan itemYear = new StoragePaymentPlan();
                            itemYear.plan_name = getString(R.string.cloud_storage_plan);
                            yearlyPlans.clear();
                            yearlyPlans.add(itemYear);
                            for (int i = 0; i < jYearly.length(); i++) {
                                StoragePaymentPlan item = StoragePaymentPlan.parse(jYearly.getJSONObject(i));
                                yearlyPlans.add(item);
                            }

                            // Loads the list for the current billing into the adapter before the
                            // plans are marked loaded and the buy controls return.
                            refreshStorageOptions();
                            packagesLoaded = true;
                            setReloadState(false);
                        } else {
                            // A server-side failure shows its description when present, otherwise
                            // a generic message; both leave reload available.
                            if (jResult.has("description")) {
                                String desc = jResult.getString("description");
                                showErrorLabel(desc);
                                setReloadState(true);
                            } else {
                                showErrorLabel(getString(R.string.an_error_occurred_try_again));
                                setReloadState(true);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showErrorLabel(getString(R.string.an_error_occurred_try_again));
                        setReloadState(true);
                    }
                }
            }
        };
        request.start();
    }

    /**
     * Resolves selectedPlan from billing and selectedIndex and prints its price. Example: yearly
     * billing, selectedIndex 2 gives adapter item 2, the second server yearly plan; with amount
     * 49.99 the button reads the buy string plus " ($49.99)" and the label "$49.99" plus the
     * per-year string.
     */
    public final void updateBuyButton() {
        // Index 0 is the placeholder entry, which stands for the recommended plan
        if (isYearlyBilling) {
            selectedPlan = selectedIndex == 0 ? recommendedYearly : ((StoragePaymentPlan) adapter.getItem(selectedIndex));
        } else {
            selectedPlan = selectedIndex == 0 ? recommendedMonthly : ((StoragePaymentPlan) adapter.getItem(selectedIndex));
        }
        // Null while the recommended plan is not yet loaded; the button and label then keep their
        // previous text.
        if (selectedPlan == null)
            return;

        buyButton.setText(getString(R.string.buy) + " ($" + selectedPlan.amount + ")");
        // The suffix string is chosen by isYearlyBilling alone.
        amountLabel.setText("$" + selectedPlan.amount + "" + (isYearlyBilling ? getString(R.string.cloud_plan_per_year) : getString(R.string.cloud_plan_per_quarterly)));
    }

    @Override
    public void onBackPressed() {
        if (layout3.getVisibility() == View.VISIBLE) {
            setPaymentLayout(false);
            Dialogs.showMessageWithOk(this, "", getString(R.string.cloud_payment_cancelled), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    public final void showErrorLabel(String message) {
        errorLabel.setText(message);
        errorLabel.setVisibility(View.VISIBLE);
        protectLabel.setVisibility(View.GONE);
    }

    public final void showProtectLabel(String message) {
        protectLabel.setText(message);
        protectLabel.setVisibility(View.VISIBLE);
        errorLabel.setVisibility(View.GONE);
    }

    /**
     * true shows only the payment layout; false restores the top and plan layouts.
     */
    public final void setPaymentLayout(boolean showPayment) {
        if (showPayment) {
            layout1.setVisibility(View.GONE);
            layoutTop.setVisibility(View.GONE);
            layout3.setVisibility(View.VISIBLE);
        } else {
            layout3.setVisibility(View.GONE);
            layoutTop.setVisibility(View.VISIBLE);
            layout1.setVisibility(View.VISIBLE);
        }
    }

    /**
     * true shows the plan section (layout1), false the code section (layout2).
     */
    public final void setPlanLayout(boolean showPayment) {
        if (showPayment) {
            layout2.setVisibility(View.GONE);
            layout1.setVisibility(View.VISIBLE);
        } else {
            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_protect_device);
        // Created before any request so the plans callback can clear and refill them.
        monthlyPlans = new ArrayList<StoragePaymentPlan>();
        yearlyPlans = new ArrayList<StoragePaymentPlan>();

        setTitleText(getString(R.string.cloud_title_protect_device));
        hideSettingsButton();

        errorLabel = findViewById(R.id.lblError);
        protectLabel = findViewById(R.id.lblProtect);
        accountErrorLabel = findViewById(R.id.lblError1);
        amountLabel = findViewById(R.id.lbl_amount);

        buyButton = findViewById(R.id.btnBuy);
        reloadButton = findViewById(R.id.btnReload);

        txtBypassCode = findViewById(R.id.txtBypasscode);
        spinner = findViewById(R.id.custom_storage_spinner);

        planTypeGroup = findViewById(R.id.radio_group);
        billingGroup = findViewById(R.id.radio_sub_type);

        layout1 = findViewById(R.id.layout1);
        layout2 = findViewById(R.id.layout2);
        layout3 = findViewById(R.id.layout3);
        layoutTop = findViewById(R.id.layout_top);

        webView = findViewById(R.id.webview);

        // This first call's result is not used; the branches below call it again.
        UserDeviceStore.getUserType();
        // Only "in-app" users get plan purchasing; "employee" and "d-agent" get the code section,
        // and any other value leaves the layouts as inflated.
        if (UserDeviceStore.getUserType().equals("in-app")) {
            webView.getSettings().setUserAgentString(AppUtils.getUserAgent(this));
            setPlanLayout(true);
            // Buy controls stay hidden until loadPlans succeeds.
            setReloadState(true);
            loadPlans();
            adapter = new StorageSpinnerAdapter(this, R.layout.storage_spinner_item);
            adapter.setDropDownViewResource(R.layout.storage_spinner_item);
            spinner.setAdapter(adapter);

            planTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Choosing the recommended plan hides the spinner and resets to position 0,
                    // which updateBuyButton maps to the recommended plan.
                    if (checkedId == R.id.r_recomended) {
                        spinner.setVisibility(View.GONE);
                        selectedIndex = 0;
                        spinner.setSelection(0);
                        updateBuyButton();
                    } else {
                        // Before plans load, choosing a custom plan only shows a toast; the
                        // spinner stays hidden and the selection unchanged.
                        if (!packagesLoaded) {
                            App.showToastText(getString(R.string.cloud_unable_to_get_pkgs));
                        } else {
                            spinner.setVisibility(View.VISIBLE);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            });
            billingGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedIndex) {
                    // Any checked id other than r_monthly counts as yearly.
                    if (checkedIndex == R.id.r_monthly)
                        isYearlyBilling = false;
                    else
                        isYearlyBilling = true;
                    // The adapter must hold the new billing's list before updateBuyButton reads an
                    // item from it.
                    refreshStorageOptions();
                    updateBuyButton();
                }
            });
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    // arg2 is the selected position, which is also the index into the adapter and
                    // the current plan list.
                    selectedIndex = arg2;
                    updateBuyButton();
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        } else if (UserDeviceStore.getUserType().equals("employee")) {
            setPlanLayout(false);
        } else if (UserDeviceStore.getUserType().equals("d-agent")) {
            setPlanLayout(false);
        }
    }

    @Override
    public String getSourceName() {
        return "CloudProtectDevice";
    }

    @Override
    public void onDestroy() {
        dismissProgress();
        super.onDestroy();
    }

    /**
     * Refills the adapter from the list for the current billing and keeps the same position.
     * Example: position 3 on yearly becomes position 3 of the monthly list after switching.
     */
    public final void refreshStorageOptions() {
        int previousSelection = selectedIndex;
        // Moving the spinner to 0 can fire onItemSelected and reset selectedIndex, which is why
        // the earlier value is saved and written back below.
        spinner.setSelection(0);

        adapter.clear();
        if (isYearlyBilling) {
            for (int i = 0; i < yearlyPlans.size(); i++)
                adapter.add(yearlyPlans.get(i));
        } else {
            for (int i = 0; i < monthlyPlans.size(); i++)
                adapter.add(monthlyPlans.get(i));
        }
        adapter.notifyDataSetChanged();

        selectedIndex = previousSelection;
        spinner.setSelection(previousSelection);
    }

    /**
     * Dispatches by view id across the skip, reload, buy and upgrade-code buttons.
     */
    public void onClick(final View view) {
        // Both skip buttons go to the backup screen without protecting the device.
        if (view.getId() == R.id.btnSkip || view.getId() == R.id.btnSkip1) {
            startActivity(new Intent(getApplicationContext(), CloudBackupRestoreActivity.class));
            finish();
        } else if (view.getId() == R.id.btnReload) {
            loadPlans();
        } else if (view.getId() == R.id.btnBuy) {
            // No plan resolved yet, for example before plans load, so a prompt is shown instead of
            // opening payment.
            if (selectedPlan == null) {
                Dialogs.showMessageWithOk(this, "", getString(R.string.cloud_select_atleast_plan), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                return;
            }
            view.setEnabled(false);
            showPleaseWait();
            // The result arrives through the listener below: onInitialized shows the payment
            // layout, onSuccessfull stores the device token, onError returns to plan selection.
            PaymentWebHelper.openPayment(webView, 1, selectedPlan, new IInAppListener() {
                @Override
                public void onInitialized() {
                    dismissProgress();
                    setPaymentLayout(true);
                }

                @Override
                public void onSuccessfull(Uri uri) {
                    dismissProgress();
                    // The success URI carries the device token in its u_d_id query parameter.
                    String deviceToken = uri.getQueryParameter("u_d_id");
                    // Marks devices for sync and the device as protected before the confirmation,
                    // so the backup screen opened from it sees the new state.
                    UserDeviceStore.setDevicesSyncRequired(true);
                    UserDeviceStore.setDeviceToken(deviceToken);
                    UserDeviceStore.setDeviceProtected(true);
                    Dialogs.showConfirmDialogOk(CloudProtectDeviceActivity.this, false, "", getString(R.string.cloud_your_device_ready_for_backup), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getApplicationContext(), CloudBackupRestoreActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                }

                @Override
                public void onError() {
                    dismissProgress();
                    String errorMessage = getString(R.string.an_error_occurred_try_again);
                    setPaymentLayout(false);
                    Dialogs.showMessage(CloudProtectDeviceActivity.this, "", errorMessage);
                }

                @Override
                public void onPageFinished() {
                    dismissProgress();
                }
            });
            view.setEnabled(true);
        } else if (view.getId() == R.id.bnUpgrade_account) {
            accountErrorLabel.setVisibility(View.GONE);
            String code = txtBypassCode.getText().toString();
            // An empty code shows the validation message and sends nothing.
            if (TextUtils.isEmpty(code)) {
                accountErrorLabel.setText(getString(R.string.cloud_account_update_code_validation));
                accountErrorLabel.setVisibility(View.VISIBLE);
                return;
            }

            view.setEnabled(false);
            showProgress(getString(R.string.please_wait));
            // A local request, separate from the plans request field, so loadPlans never touches
            // it.
            HttpPostTask request = new HttpPostTask(ServerUrls.getAccountUpdateUrl(), new HttpPostTask.TaskListener() {
                @Override
                public void onTaskComplete(HttpPostTask task) {
                    dismissProgress();
                    // Failure is read from task.failed; with no error object the generic message
                    // is shown instead of an exception message.
                    if (task.failed) {
                        String message = task.error == null ? getString(R.string.an_error_occurred_try_again) : task.error.getMessage();
                        accountErrorLabel.setText(message);
                        accountErrorLabel.setVisibility(View.VISIBLE);
                    } else {
                        try {
                            JSONObject jResult = new JSONObject(task.result);

                            String success = jResult.getString("success");
                            if (success.equalsIgnoreCase("1")) {
                                // The token and subscriptions are read through JsonHelper rather
                                // than the strict JSONObject getters used elsewhere.
                                String userToken = JsonHelper.getStringOrEmpty(jResult, "user_device_token");

                                UserDeviceStore.setDeviceToken(userToken);
                                UserDeviceStore.setDeviceProtected(true);
                                JSONArray jPackages = JsonHelper.getJsonArray(jResult, "user_subscriptions");
                                SubscriptionStore.saveSubscriptions(jPackages);

                                Intent intent = new Intent(getApplicationContext(), CloudBackupRestoreActivity.class);
                                startActivity(intent);
                                finish();
                            } else {
                                // A missing description throws, and the catch below shows the
                                // exception message instead.
                                accountErrorLabel.setText(jResult.getString("description"));
                                accountErrorLabel.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            accountErrorLabel.setText(e.getMessage());
                            accountErrorLabel.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
            request.addParam("token", LoginSession.getToken());
            request.addParam("platform", AppUtils.getPlatformName());
            request.addParam("code", code);
            request.addParam("device_name", AccountName.getDeviceName(this, false));
            request.addParam("device_id", DeviceInfo.getDeviceId());
            // Internal storage is sent as total bytes and external storage as available bytes,
            // both as decimal strings.
            request.addParam("internal_storage", "" + StorageStats.getInternalTotalBytes());
            request.addParam("ext_storage", "" + StorageStats.getExternalAvailableBytes());
            // Device details go as one JSON string built by DeviceInfo.
            request.addParam("phone_info", DeviceInfo.buildDeviceInfoJson());
            request.start();
            view.setEnabled(true);
        }
    }
}

/*
 * Screen for a user whose cloud subscription is cancelled or expired: it lets them go on to the
 * backup screen while paid days remain, or pay again to reactivate. On create it reads the stored
 * subscription, works out the days left, shows a matching message and requests the package details
 * for the subscription's plan id. It keeps the parsed result in paymentPlan. Reactivation needs
 * that plan and hands the web view to PaymentWebHelper, which answers through IInAppListener
 * callbacks. showContent toggles between contentLayout and progressLayout, and both back paths
 * treat a visible progressLayout as an open payment to cancel.
 */
package com.zenvira.smartio.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.transfer.ServerUrls;

import app.sync.AsyncTaskUtils;
import app.sync.Dialogs;
import app.sync.HttpPostTask;
import app.sync.LoginSession;
import app.sync.PaymentWebHelper;
import app.sync.UserDeviceStore;

import com.zenvira.smartio.AppUtils;
import com.zenvira.smartio.models.IInAppListener;
import com.zenvira.smartio.models.StoragePaymentPlan;
import com.zenvira.smartio.models.SubscriptionModel;
import com.zenvira.smartio.util.JsonHelper;
import com.my.hi.data.transfer.client.R;

import org.json.JSONObject;

public class CloudSubscriptionReactivate extends BaseActivity {

    public RelativeLayout contentLayout;
    public RelativeLayout progressLayout;
    public WebView webView;
    public SubscriptionModel subscription;
    /**
     * Stays null until a package-details response with success "1" is parsed, and also after any
     * failed or unparsable response, so the reactivate button checks it first.
     */
    public StoragePaymentPlan paymentPlan;
    /**
     * Result of AppUtils.daysUntil on the expiration date: a positive value means the cancelled
     * subscription still runs, and zero or less means it has expired, which also blocks the Ignore
     * button.
     */
    public long expiryDays;
    public TextView subscriptionDetailView;

    @Override
    public void onBackPressed() {
        // progressLayout is only made visible by showContent(false) in the payment callback, so
        // this branch backs out of an open payment to the content view instead of leaving the
        // screen.
        if (progressLayout.getVisibility() == View.VISIBLE) {
            showContent(true);
            Dialogs.showMessageWithOk(this, "",
                    getString(R.string.cloud_reactivation_cancelled), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        } else {
            super.onBackPressed();
        }
    }

    public void onClick(View view) {
        if (view.getId() == R.id.btnIgnore) {
            // With, say, 5 days left the user may skip to the backup screen, and this screen
            // finishes so back does not return here; with 0 or fewer days only a message is shown
            // and the user stays.
            if (expiryDays > 0) {
                Intent intent = new Intent(this, CloudBackupActivity.class);
                startActivity(intent);
                finish();
            } else {
                Dialogs.showMessage(this, "", getString(R.string.cloud_sub_service_expired));
            }
        } else if (view.getId() == R.id.btnReactivate) {
            // The plan is missing if the load failed or its response has not arrived yet; the
            // reload option repeats the same request.
            if (paymentPlan == null) {
                Dialogs.showTwoButtonDialog(this, "",
                        getString(R.string.cloud_missing_package_details),
                        getString(R.string.cloud_reload),
                        getString(R.string.cloud_ignore), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                reloadPackageDetails();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                return;
            }
            // The button is enabled again as soon as openPayment returns, so this only covers the
            // call itself.
            view.setEnabled(false);
            showPleaseWait();
            PaymentWebHelper.openPayment(webView, 2, paymentPlan, new IInAppListener() {
                @Override
                public void onInitialized() {
                    // Hides the content and shows progressLayout, which marks the payment as in
                    // progress for both back handlers.
                    dismissProgress();
                    showContent(false);
                }

                @Override
                public void onError() {
                    dismissProgress();
                    String message = getString(R.string.an_error_occurred_try_again);
                    // Going back to the content view lets the user press reactivate again after
                    // the error message.
                    showContent(true);
                    Dialogs.showMessage(CloudSubscriptionReactivate.this, "", message);
                }

                @Override
                public void onSuccessfull(Uri uri) {
                    dismissProgress();
                    // The success URI carries the device token in its u_d_id query parameter;
                    // Uri.getQueryParameter gives null if that parameter is absent, and the value
                    // is stored as returned.
                    String deviceToken = uri.getQueryParameter("u_d_id");
                    UserDeviceStore.setDevicesSyncRequired(true);
                    UserDeviceStore.setDeviceToken(deviceToken);
                    UserDeviceStore.setDeviceProtected(true);

                    Dialogs.showConfirmDialogOk(CloudSubscriptionReactivate.this, false, "", getString(R.string.cloud_successfully_reactivated), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The backup screen is opened only from the OK button, so the user
                            // must confirm the success message before this screen finishes.
                            Intent intent = new Intent(getApplicationContext(), CloudBackupActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });

                }

                @Override
                public void onPageFinished() {
                    dismissProgress();
                }
            });
            view.setEnabled(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_subscription_reactivate);
        setTitleResource(R.string.cloud_title_reactivate_account);
        hideSettingsButton();
        showBackButton();

        contentLayout = (RelativeLayout) findViewById(R.id.layout1);
        progressLayout = (RelativeLayout) findViewById(R.id.layout3);

        webView = (WebView) findViewById(R.id.webview);

        showContent(true);

        // Same cancel logic as onBackPressed, but when no payment is open it calls finish()
        // directly instead of the default back handling.
        backListener = new BackListener() {
            @Override
            public void handleBack() {
                if (progressLayout.getVisibility() == View.VISIBLE) {
                    showContent(true);
                    Dialogs.showMessageWithOk(CloudSubscriptionReactivate.this, "",
                            getString(R.string.cloud_reactivatation_cancelled),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                } else {
                    finish();
                }
            }
        };

        // The stored subscription is used directly here and again in reloadPackageDetails for its
        // package_plan_id.
        subscription = UserDeviceStore.getSubscription();
        expiryDays = AppUtils.daysUntil(subscription.expiration_date);
        subscriptionDetailView = (TextView) findViewById(R.id.Subscription_Detail);
        if (expiryDays > 0) {
            subscriptionDetailView.setText(getString(R.string.cloud_sub_cancelled, String.valueOf(expiryDays)));
        } else {
            subscriptionDetailView.setText(getString(R.string.cloud_subscription_exipred));
        }

        // Loading at creation aims to have paymentPlan ready before the user presses reactivate.
        reloadPackageDetails();
    }

    public final void reloadPackageDetails() {
        showProgress(getString(R.string.please_wait));
        HttpPostTask task = new HttpPostTask(ServerUrls.getStoragePackageDetailsUrl());
        task.addParam("token", LoginSession.getToken());
        task.addParam("platform", AppUtils.getPlatformName());
        task.addParam("pkg_id", String.valueOf(subscription.package_plan_id));
        task.listener = new HttpPostTask.TaskListener() {
            @Override
            public void onTaskComplete(HttpPostTask task) {
                dismissProgress();
                // A transport failure and a server reply without success "1" both lead to the same
                // retry dialog, the latter showing the server's description, or an empty text if
                // it has none.
                if (task.failed) {
                    final String message = getString(R.string.cloud_unable_to_load_package_detail);
                    showRetryDialog(message);
                } else {
                    try {
                        JSONObject jobj = new JSONObject(task.result);
                        String success = jobj.getString("success");
                        // success is compared as a string, so "1" in any case form counts and
                        // every other value counts as a refusal.
                        if (!success.equalsIgnoreCase("1")) {
                            final String message = JsonHelper.getStringOrEmpty(jobj, "description");
                            showRetryDialog(message);
                        } else {
                            paymentPlan = StoragePaymentPlan.parse(jobj.getJSONObject("package_detail"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }


        };
        AsyncTaskUtils.executeTask(task);
    }

    /**
     * Exactly one of the two layouts is visible after each call; true shows the content and false
     * shows the progress layout.
     */
    public final void showContent(boolean isShow) {
        if (isShow) {
            progressLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        } else {
            contentLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String getSourceName() {
        // A fixed label for this screen that does not match the class name.
        return "DeviceSubscriptionCanceled";
    }

    /**
     * Retry repeats the whole package-details request with a fresh progress indicator, while the
     * other button just closes the dialog and leaves paymentPlan as it was.
     */
    private void showRetryDialog(String message) {
        Dialogs.showTwoButtonDialog(
                CloudSubscriptionReactivate.this,
                "",
                message,
                getString(R.string.cloud_connectivity_retry),
                getString(R.string.cloud_ignore),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reloadPackageDetails();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }
        );
    }
}

/*
 * Opens a storage-plan payment page in a WebView. buildPaymentUrl assembles a form body from the
 * plan, login session, device and storage figures; loadPaymentPage posts it to the web index URL
 * and maps page events onto the listener: onPageFinished for every finished page, onInitialized
 * for the index page, onSuccessfull for the success page and onError on a load error. openPayment
 * makes a new instance each time, so hasError starts false for each payment.
 */
package app.sync;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.zenvira.smartio.models.IInAppListener;
import com.zenvira.smartio.models.StoragePaymentPlan;

import org.apache.http.util.EncodingUtils;

import app.transfer.ServerUrls;
import app.transfer2.AccountName;

public class PaymentWebHelper {

    /**
     * Set by onReceivedError and never reset, so after any error later finished pages report only
     * onPageFinished.
     */
    public boolean hasError;

    public static void openPayment(WebView webView, int operation, StoragePaymentPlan plan, IInAppListener listener) {

        new PaymentWebHelper().loadPaymentPage(webView, operation, plan, listener);
    }

    /**
     * Builds the form body sent by postUrl, not a URL; free-text values are URL-encoded.
     */
    public static String buildPaymentUrl(int operation, StoragePaymentPlan plan) {
        // Example: billing_cycle "y" gives period=yearly, any other value including null gives
        // monthly; the amount is sent as "$" plus plan.amount without encoding, and a null field
        // becomes the text "null".
        return "operation=" + String.valueOf(operation) +
                "&u_p_s_id=" + UserDeviceStore.getPlanSubId() +
                "&token=" + Uri.encode(LoginSession.getToken()) +
                "&email=" + Uri.encode(LoginSession.getUsername()) +
                "&amount=" + "$" + plan.amount +
                "&period=" + ("y".equals("" + plan.billing_cycle) ? "yearly" : "monthly") +
                "&plan_id=" + "" + plan.paypal_plan_id +
                "&pkg_plan_id=" + "" + plan.id +
                "&platform=" + AppUtils.getPlatformName() +
                "&device_name=" + Uri.encode(AccountName.getName(App.getContext(), false)) +
                "&device_id=" + DeviceInfo.getDeviceId() +
                "&internal_storage=" + StorageStats.getInternalTotalBytes() +
                "&ext_storage=" + "" + StorageStats.getExternalAvailableBytes() +
                "&phone_info=" + Uri.encode(DeviceInfo.buildDeviceInfoJson());
    }

    public void loadPaymentPage(WebView webView, int operation, StoragePaymentPlan plan, IInAppListener listener) {
        String postData = buildPaymentUrl(operation, plan);
        // The settings are applied before the load, so the first page already renders with them.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // Runs before the error check, so the listener hears about every finished page,
                // failed ones included.
                if (listener != null)
                    listener.onPageFinished();

                if (hasError)
                    return;
                Uri uri = Uri.parse(url);
                String path = uri.getPath();

                // Both are substring matches tested in this order, so a URL containing both the
                // index and the success address counts as the index page.
                if (url.contains(ServerUrls.getWebIndexUrl())) {
                    if (listener != null)
                        listener.onInitialized();
                } else if (url.contains(ServerUrls.getSuccessUrl())) {
                    if (listener != null)
                        listener.onSuccessfull(uri);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                hasError = true;
                if (listener != null)
                    listener.onError();
            }
        });
        // The body goes as the POST payload to the index URL, encoded as UTF-8 bytes.
        webView.postUrl(ServerUrls.getWebIndexUrl(), EncodingUtils.getBytes(postData, "UTF-8"));
    }
}

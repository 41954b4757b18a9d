package com.zenvira.smartio.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.my.hi.data.transfer.client.R;

import app.sync.LogFileWriter;
import app.ui.MessageDialog;

/**
 * Never shows the page itself. It hands the url to an external viewer and closes. Two fixed urls
 * are redirected to other documents with their own title.
 */
public class WebViewActivity extends BaseActivity {
    public MessageDialog errorDialog;
    public WebView webView;

    @Override
    public String getSourceName() {
        return "WebViewActivity";
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_webview);
        final String stringExtra = this.getIntent().getStringExtra("title");

        final String url  = this.getIntent().getStringExtra("url");
        // Without a "url" extra there is no page to open.
        if (url == null) {
            finish();
            return;
        }

        Log.e("XYZ","stringExtra2="+url);


        String url1 = url;
        // Matching is exact, so any difference in case or a trailing slash falls through and opens
        // the url unchanged.
        if(url.equals("https://www.blog.primary.example/")){
            url1 = "https://docs.qq.com/doc/p/624be8eca6d1e51047fb14d14d664172d73c5798";
            setTitleText("隐私政策");
        }else if(url.equals("https://primary.example/resources.html")){
            url1 = "https://docs.qq.com/doc/p/3ec26371d6334a90598144086e6a994017bae26f";
            setTitleText("用户协议");
        }


        // If no app can handle ACTION_VIEW for this url, startActivity throws
        // ActivityNotFoundException.
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url1));
        startActivity(it);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Key code 4 is KEYCODE_BACK.
        if (keyCode == 4 && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens every navigation outside the WebView. A failed load is replaced with a blank page and
     * an error dialog.
     */
    public class WebErrorClient extends WebViewClient {
        public void onErrorDialogOk(final View v) {
            WebViewActivity.this.finish();
        }

        public final void showErrorDialog() {
            WebViewActivity.this.errorDialog = AppUtils.replaceDialog(WebViewActivity.this, WebViewActivity.this.errorDialog);
            WebViewActivity.this.errorDialog.setErrorStyle(true);
            WebViewActivity.this.errorDialog.setTitleText("" + WebViewActivity.this.getString(R.string.error));
            WebViewActivity.this.errorDialog.setDescriptionText("" + WebViewActivity.this.getString(R.string.text_internet_not_available));
            WebViewActivity.this.errorDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
                public void onClick(final View v) {
                    WebErrorClient.this.onErrorDialogOk(v);
                }
            });
            // Showing a dialog on a finishing activity can fail for lack of a window, so it is
            // skipped then.
            if (!WebViewActivity.this.isFinishing()) {
                WebViewActivity.this.errorDialog.show();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            WebViewActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
            // Returning true stops the WebView from loading the url itself.
            return true;
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            // Errors reported with code -1 are ignored.
            if (errorCode != -1) {
                // Logging failures are caught, so the page is still blanked and the dialog still
                // appears.
                try {
                    view.stopLoading();
                    final LogFileWriter logger = App.getInstance().logger;
                    logger.write(WebViewActivity.this.getSourceName() + ": onReceivedError");
                    final LogFileWriter logger2 = App.getInstance().logger;
                    logger2.write("errorCode: " + errorCode + " || description: " + description + " || failingUrl: " + failingUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Loading about:blank hides the WebView's own error page.
                view.loadUrl("about:blank");
                this.showErrorDialog();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            WebViewActivity.this.startActivity(new Intent("android.intent.action.VIEW", request.getUrl()));
            return true;
        }

        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
            // Same handling as the older callback, but it stops the activity's webView rather than
            // the view argument and logs only the url path.
            if (error.getErrorCode() != -1) {
                try {
                    WebViewActivity.this.webView.stopLoading();
                    final LogFileWriter logger = App.getInstance().logger;
                    logger.write(WebViewActivity.this.getSourceName() + ": onReceivedError");
                    final LogFileWriter logger2 = App.getInstance().logger;
                    logger2.write("errorCode: " + error.getErrorCode() + " || description: " + error.getDescription() + " || failingUrl: " + request.getUrl().getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                WebViewActivity.this.webView.loadUrl("about:blank");
                this.showErrorDialog();
                super.onReceivedError(view, request, error);
            }
        }
    }
}

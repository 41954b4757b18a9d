/*
 * Checks internet reachability on a background thread by requesting a fixed public URL and
 * treating HTTP 200 as connected. A progress dialog the caller may assign is shown before the
 * request and dismissed when it ends. The listener then gets the result on the main thread.
 */
package app.sync;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConnectivityCheckTask extends AsyncTask<Void, Void, Boolean> {

    public ProgressDialog progressDialog;
    public ConnectivityListener listener;

    public ConnectivityCheckTask(ConnectivityListener listener) {
        this.listener = listener;
    }

    /**
     * Any IOException returns false, including a connect timeout after 10 seconds, and so does any
     * status other than 200, such as a redirect.
     */
    @Override
    public Boolean doInBackground(Void... params) {
        HttpURLConnection urlc = null;
        try {
            URL url = new URL("https://www.google.com");
            urlc = (HttpURLConnection) url.openConnection();
            urlc.setConnectTimeout(10000);
            int code = urlc.getResponseCode();
            Log.v("responseCode", "code = " + code);
            if (code == 200) {
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (urlc != null)
                urlc.disconnect();
        }
    }

    /**
     * The listener is cleared after it is called, so it is notified at most once and the task
     * stops holding it.
     */
    @Override
    public void onPostExecute(Boolean result) {
        if (progressDialog != null) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }

        if (listener != null) {
            listener.onConnectivityChecked(result);
            listener = null;
        }
    }

    /**
     * progressDialog must be assigned before execute() for it to be shown.
     */
    @Override
    public void onPreExecute() {
        super.onPreExecute();
        if (progressDialog != null)
            progressDialog.show();
    }
}

/*
 * Sends one HTTP POST of a string map to a url on a background thread and hands the outcome to a
 * listener when it finishes. Callers add parameters with addParam and then call start.
 * doInBackground stores the body in result, or sets failed and error. onPostExecute then passes
 * the task itself to TaskListener unless suppressCallback was called first, and the listener reads
 * result, failed and error from the task's fields.
 */
package app.sync;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Set;

import app.logging.Logger;
import app.network.HttpClient;
import app.network.HttpResponse;

public class HttpPostTask extends AsyncTask<String, Integer, Void> {
    /**
     * Url to fetch
     **/
    public String url;
    public Error error;
    /**
     * Set when there was no response, when the response reported an error, or when the body was
     * empty. error stays null if there was no response at all.
     */
    public boolean failed = false;
    public boolean cancelled = false;
    /**
     * Starts empty and is replaced by the response body only on success.
     */
    public String result = "";
    public HashMap<String, String> params = new HashMap<>();
    public TaskListener listener;
    public int progress;



    public HttpPostTask(String url) {
        this.url = url;
    }

    public HttpPostTask(String url, TaskListener listener) {
        this.url = url;
        this.listener = listener;
    }

    /**
     * This only stops the listener call; the request itself still runs to the end.
     */
    public void suppressCallback() {
        // part 1 of 2 for suppressing the callback
        cancelled = true;
    }

    @Override
    public Void doInBackground(String... file_url) {

        HttpResponse response = HttpClient.post(url, params);
        if (response == null || response.hasError() || TextUtils.isEmpty(response.getBody())) {
            failed = true;
            if (response != null) {
                error = new Error(response.getErrorMessage());
            }
            return null;
        }

        result = response.getBody();

        return null;
    }

    public void start() {
        // From API 11 the shared thread pool executor is used, so tasks run in parallel rather
        // than queueing on the default serial executor.
        if (Build.VERSION.SDK_INT >= 11)// honeycomb
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            execute(new String[]{});
    }

    /**
     * Notifies the listener once the background task is done
     **/
    @Override
    public void onPostExecute(Void nothing) {
        // part 2 of 2 for suppressing the callback
        if (cancelled)
            return;

        if (listener != null)
            listener.onTaskComplete(this);

    }

    @Override
    public void onProgressUpdate(Integer... prog) {

    }

    /**
     * Logs the url, then the params as key=value pairs each followed by &, in HashMap order. For
     * example, a=1 and b=2 give a=1&b=2& or b=2&a=1&.
     */
    public void logRequest() {
        Logger.getInstance().log(url);

        StringBuilder logParams = new StringBuilder();
        Set<String> p = params.keySet();
        for (String key : p) {
            String pValue = params.get(key);
            logParams.append(key).append("=").append(pValue).append("&");
        }
        Logger.getInstance().log(logParams.toString());
    }

    /**
     * A repeated key replaces the earlier value.
     */
    public void addParam(String k, String v) {
        params.put(k, v);
    }

    public interface TaskListener {
        void onTaskComplete(HttpPostTask task);
    }
}

/*
 * Starts an AsyncTask, choosing the thread-pool executor on API 11 and later so that tasks run in
 * parallel instead of one after another.
 */
package app.sync;

import android.os.AsyncTask;
import android.os.Build;

public class AsyncTaskUtils {
    public static <P, T extends AsyncTask<P, ?, ?>> void executeTask(T task) {
        // The null becomes the varargs array itself, not one element of it.
        executeTaskWithParams(task, null);
    }

    @SafeVarargs
    public static <P, T extends AsyncTask<P, ?, ?>> void executeTaskWithParams(
            T task, P... args) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        else
            task.execute(args);
    }
}

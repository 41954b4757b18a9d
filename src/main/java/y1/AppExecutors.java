package y1;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Process-wide executors; callbacks to listeners run on the main thread.
 */
public class AppExecutors {

    public static AppExecutors instance;
    public final Executors executors = new Executors();

    public static synchronized AppExecutors getInstance() {
        if (instance == null) {
            instance = new AppExecutors();
        }
        return instance;
    }

    public Executors getExecutors() {
        return executors;
    }

    public static class Executors {
        public final Executor callback = new Executor() {
            public final Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        };

        public Executor callbackExecutor() {
            return callback;
        }
    }
}

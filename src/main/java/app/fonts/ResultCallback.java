package app.fonts;

import android.os.Handler;

/**
 * Hands a FontResult to the caller's FontResultCallback on the caller's handler: the typeface on
 * success, otherwise the result code as the error reason.
 */
public class ResultCallback {
    public final FontRequests.FontResultCallback callback;
    public final Handler handler;

    public ResultCallback(FontRequests.FontResultCallback callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    public void onResult(final FontLoader.FontResult result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (result.isSuccess()) {
                    callback.onTypefaceResult(result.typeface);
                } else {
                    callback.onError(result.resultCode);
                }
            }
        });
    }
}

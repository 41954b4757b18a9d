// Stand-in for the Google Mobile Ads SDK (play-services-ads): not served here. A failed ad load.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }

    /** (Stand-in only.) This stand-in fills no ad: every load ends here, on the main thread, as the SDK reports it. */
    public static void reportNoFill(java.util.function.Consumer<LoadAdError> callback) {
        new Handler(Looper.getMainLooper()).post(() ->
                callback.accept(new LoadAdError(3, "No fill.", "com.google.android.gms.ads")));
    }
}

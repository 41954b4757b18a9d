package com.zenvira.smartio.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push service's messages and hands them to GCMIntentService.
 */
public class AMGCMReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GCMIntentService.onMessage(context, intent);
    }
}

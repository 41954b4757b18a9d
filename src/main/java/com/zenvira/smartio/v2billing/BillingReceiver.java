/*
 * Broadcast receiver that accepts any intent it is registered for and takes no action on it.
 */
package com.zenvira.smartio.v2billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BillingReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

/*
 * Service that is also its own ServiceConnection; both connection callbacks have empty bodies.
 */
package com.zenvira.smartio.v2billing;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class BillingService extends Service implements ServiceConnection {

    public BillingService(){
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null from onBind means a client that binds to this service receives no binder
        // to call.
        return null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}

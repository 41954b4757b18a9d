package com.zenvira.smartio.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvira.smartio.App;
import com.zenvira.smartio.activities.TransferSilentActivity;

/**
 * Broadcasts this device's push registration ID locally (the push service is a stand-in here)
 * and starts the work a push message asks for.
 */
public class GCMIntentService  {

    public static void broadcastRegistrationId()
    {
        String registrationID = null;

        try
        {
            registrationID = push.PushService.getToken(App.getContext());
            Log.i("GCM REGISTRATION ID", "<><><><>" + registrationID);
        }
        catch(UnsupportedOperationException uoe)
        {
        }
        // Receivers listen for action "kIntentRegisterGCM".
        Intent i=new Intent("kIntentRegisterGCM");
        i.putExtra("kExtraRegistrationID", registrationID);
        LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(i);
    }

    /** A push message: its payload ("message") starts the screenless sender, which also handles a verification. */
    public static void onMessage(Context context, Intent intent)
    {
        Intent start = new Intent(context, TransferSilentActivity.class);
        start.putExtra("EXTRA_DATA", intent.getStringExtra("message"));
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(start);
    }

}

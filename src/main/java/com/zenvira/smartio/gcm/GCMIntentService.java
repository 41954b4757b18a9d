package com.zenvira.smartio.gcm;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvira.smartio.App;

/**
 * Holds one static helper that logs a registration ID and may broadcast it locally.
 */
public class GCMIntentService  {

    public static void broadcastRegistrationId()
    {
        String registrationID = null;

        try
        {
            Log.i("GCM REGISTRATION ID", "<><><><>" + registrationID);
        }
        catch(UnsupportedOperationException uoe)
        {
            // Receivers listen for action "kIntentRegisterGCM"; the extra carries an empty ID
            // string.
            Intent i=new Intent("kIntentRegisterGCM");
            i.putExtra("kExtraRegistrationID", "");
            LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(i);
        }
    }

}

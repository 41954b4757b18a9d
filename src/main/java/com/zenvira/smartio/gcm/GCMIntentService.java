package com.zenvira.smartio.gcm;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvira.smartio.App;

/**
 * Holds one static helper that logs a registration ID and broadcasts it locally. GCM is not
 * part of this build: the ID is always empty.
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
        }
        // No push service in this build: receivers listen for action "kIntentRegisterGCM" and
        // always get an empty ID string.
        Intent i=new Intent("kIntentRegisterGCM");
        i.putExtra("kExtraRegistrationID", "");
        LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(i);
    }

}

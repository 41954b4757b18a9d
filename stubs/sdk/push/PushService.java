/*
 * STAND-IN for the push messaging service (GCM / FCM, not served here): it gives this device a registration token and
 * delivers a push message to the app as the service does, a broadcast (com.google.android.c2dm.intent.RECEIVE) whose
 * extra "message" holds the payload. The stand-in phone's `push <json>` command and the tests deliver through it.
 */
package push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class PushService {
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /** This device's registration token, made once and kept. */
    public static synchronized String getToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("push_stand_in", Context.MODE_PRIVATE);
        String token = prefs.getString("token", "");
        if (token.isEmpty()) {
            token = "push-" + UUID.randomUUID();
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }

    /** Delivers one push message to the app on this device. */
    public static void deliver(Context context, String message) {
        Intent intent = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName()).putExtra("message", message);
        context.sendBroadcast(intent);
    }
}

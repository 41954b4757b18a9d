package sync;

import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Telephony;

import app.transfer.SmartioConfig;

import com.zenvira.smartio.App;

/**
 * End of an SMS import. To write messages the app was made the default SMS app, and the previous one was saved
 * (SmartioConfig.smsAppRestoreNeededKey / smsDefaultAppPackageKey); this asks the system to give that role back.
 */
public class SmsImportHelper {

    public static void finishImport() {
        SharedPreferences prefs = App.getInstance().prefs;
        if (!prefs.getBoolean(SmartioConfig.smsAppRestoreNeededKey, false)) {
            return;
        }
        String previous = prefs.getString(SmartioConfig.smsDefaultAppPackageKey, null);
        prefs.edit().putBoolean(SmartioConfig.smsAppRestoreNeededKey, false).commit();
        if (previous == null || previous.isEmpty()) {
            return;
        }
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, previous);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getContext().startActivity(intent);
    }
}

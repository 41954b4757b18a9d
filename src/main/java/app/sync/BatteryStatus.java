/*
 * Decides whether battery-heavy work may go ahead: true when plugged in by AC, USB or, on API 17
 * and later, wireless; otherwise true only when the charge is at least 30 percent.
 */
package app.sync;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

public class BatteryStatus {
    public static boolean isChargingOrBatteryHigh(Context context) {
        // With a null receiver nothing is registered; the call just returns the last sticky
        // battery broadcast.
        Intent batteryStatus = context.registerReceiver(
                null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        );

        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean isCharging = plugged == BatteryManager.BATTERY_PLUGGED_AC
                || plugged == BatteryManager.BATTERY_PLUGGED_USB;

        // The wireless constant exists from API 17, hence the guard.
        if (Build.VERSION.SDK_INT > 16)
            isCharging = isCharging || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;

        if (isCharging)
            return true;

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        float batteryPct = 0f;
        // Example: level 29 of scale 100 gives 29 percent, so false; a missing extra leaves 0
        // percent, also false.
        if (level != -1 && scale != -1)
            batteryPct = level / (float) scale * 100.0f;

        return batteryPct >= 30f;
    }
}

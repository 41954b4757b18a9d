/*
 * Creates explicit intents for the two dashboard screens and the type-selection screen from a
 * given Activity, and finishes an activity on request. The intents are returned without being
 * started, so the caller adds any extras and starts them.
 */
package app.sync;

import android.app.Activity;
import android.content.Intent;

import com.zenvira.smartio.activities.SRDashboardActivity;
import com.zenvira.smartio.activities.TRDashboardActivity;
import com.zenvira.smartio.activities.TypeSelectionActivity;

public class IntentFactory {

    public static Intent trDashboardIntent(Activity activity) {
        return new Intent(activity, TRDashboardActivity.class);
    }

    public static Intent srDashboardIntent(Activity activity) {
        return new Intent(activity, SRDashboardActivity.class);
    }

    public static void finishActivity(Activity activity) {
        activity.finish();
    }

    public static Intent typeSelectionIntent(Activity activity) {
        return new Intent(activity, TypeSelectionActivity.class);
    }

}

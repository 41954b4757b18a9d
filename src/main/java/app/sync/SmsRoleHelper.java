/*
 * Thin helpers around RoleManager for the default SMS app role: they check whether the role exists
 * or is held, and launch the system request for it.
 */
package app.sync;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;

public class SmsRoleHelper {
    public static boolean isSmsRoleAvailable(Context context) {
        return getRoleManager(context).isRoleAvailable("android.app.role.SMS");
    }

    public static boolean isSmsRoleHeld(Context context) {
        return getRoleManager(context).isRoleHeld("android.app.role.SMS");
    }

    /**
     * Returns false only when the role is neither held nor available. Otherwise it starts the
     * request, even if the role is already held, and the answer arrives in the activity's
     * onActivityResult under requestCode.
     */
    public static boolean requestSmsRole(Activity activity, int requestCode) {
        if (!isSmsRoleHeld(activity) && !isSmsRoleAvailable(activity)) {
            return false;
        }
        Intent intent = getRoleManager(activity).createRequestRoleIntent("android.app.role.SMS");
        activity.startActivityForResult(intent, requestCode);
        return true;
    }

    /**
     * RoleManager exists from API 29, so callers of these helpers need that level.
     */
    public static RoleManager getRoleManager(Context context) {
        return context.getSystemService(RoleManager.class);
    }
}

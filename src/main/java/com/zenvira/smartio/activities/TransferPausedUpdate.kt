/*
 * Dismisses the progress dialog if it exists and is showing, then hands the pause to the activity.
 */
package com.zenvira.smartio.activities

internal fun transferPausedUpdate(activity: SRDashboardActivity) {
    if (activity.progressDialog != null) {
        if (activity.progressDialog.isShowing) {
            activity.progressDialog.dismiss()
        }
    }
    activity.onTransferPaused()
}

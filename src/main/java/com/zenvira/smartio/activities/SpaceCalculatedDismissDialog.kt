/*
 * Closes any showing progress dialog, then runs the dashboard's dialog action with
 * SpaceStatus.ST_NONE and continues the flow after space calculation.
 */
package com.zenvira.smartio.activities

import status.SpaceStatus

internal class SpaceCalculatedDismissDialog(
    private val activity: SRDashboardActivity
) {
    suspend operator fun invoke() {
        // Check if any dialog visible and dismiss
        if (( activity.progressDialog != null) && ( activity.progressDialog!!.isShowing)) {
            activity.progressDialog!!.dismiss()
            // The reference is cleared only when the dialog was showing; a hidden dialog stays
            // referenced.
            activity.progressDialog = null
        }
        activity.runDialogAction(SpaceStatus.ST_NONE, "4248")
        activity.continueAfterSpaceCalculated()
    }
}

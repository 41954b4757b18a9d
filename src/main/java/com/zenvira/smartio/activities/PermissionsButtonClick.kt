/*
 * Fires the dashboard's infoButton click as if tapped; throws if infoButton is null.
 */
package com.zenvira.smartio.activities

internal class PermissionsButtonClick(
    private val activity: SRDashboardActivity
) {

    suspend operator fun invoke() {
        activity.infoButton!!.performClick()
    }
}

/*
 * Runs on the main thread when contact sharing for one device row ends. It may disable the action
 * button, reports a contacts capability with status "2", and then redraws that row.
 */
package com.zenvira.smartio.activities

import app.transfer2.CategoryList
import app.transfer2.RequestQueue
import com.zenvira.smartio.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SRDashboardActivity.ContactSharingStoppedJob(
    deviceCount: Int,
    cVal: String,
    tVal: String,
    startTime: String,
    endTime: String
) = withContext(Dispatchers.Main) {
    // itemCount - 1 is the last row, so with 4 rows only deviceCount 3 disables the button.
    if (deviceCount == App.getInstance().connectionManager.itemCount - 1) {
        actionButton!!.isEnabled = false
    }
    // While the activity is paused, the report goes onto the shared request queue instead of being
    // sent right away.
    if (!this@ContactSharingStoppedJob.isPaused) {
        this@ContactSharingStoppedJob.sendCapabilityReport(CategoryList.contactsType, cVal, tVal, "2", startTime, endTime, 0)
    } else {
        RequestQueue.getInstance().addCapabilityReport(CategoryList.contactsType, cVal, tVal, "2", startTime, endTime, 0)
    }
    App.getInstance().connectionManager.notifyItemChanged(deviceCount)
}

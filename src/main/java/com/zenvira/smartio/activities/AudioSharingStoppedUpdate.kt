/*
 * Handles a stopped audio share: disables the action button on the last row, queues a report and
 * redraws the row.
 */
package com.zenvira.smartio.activities

import com.zenvira.smartio.App
import app.transfer2.CategoryList
import app.transfer2.RequestQueue

internal fun audioSharingStoppedUpdate(position: Int, activity: SRDashboardActivity, cVal: String, tVal: String, startTime: String, endTime: String) {
    if (position == App.getInstance().connectionManager.itemCount - 1) {
        activity.actionButton!!.setEnabled(false)
    }
    // Unlike the asset path, audio is queued whether or not the activity is paused.
    RequestQueue.getInstance().addCapabilityReport(CategoryList.audioType, cVal, tVal, "2", startTime, endTime, 0)
    App.getInstance().connectionManager.notifyItemChanged(position)
}

/*
 * Handles a stopped asset share: disables the action button for the last row, reports pictures or
 * videos, resets file state and redraws the row.
 */
package com.zenvira.smartio.activities

import com.zenvira.smartio.App
import app.transfer2.CategoryList
import app.transfer2.RequestQueue
import app.sync.PrefsStore
import app.transfer.SmartioConfig

internal fun assetSharingStoppedUpdate(position: Int, activity: SRDashboardActivity, category: String, cVal: String, tVal: String, startTime: String, endTime: String) {
    if (position == App.getInstance().connectionManager.itemCount - 1) {
        activity.actionButton!!.setEnabled(false)
    }
    // Only pictures and videos are reported; the report goes out directly while the activity is
    // running and is queued in RequestQueue while paused.
    if (category == CategoryList.picturesType || category == CategoryList.videosType) {
        if (!activity.isPaused) activity.sendCapabilityReport(category, cVal, tVal, "2", startTime, endTime, 0)
        else RequestQueue.getInstance().addCapabilityReport(category, cVal, tVal, "2", startTime, endTime, 0)
    }

    // Matched case-insensitively, unlike the exact check above; the contact store is reloaded and
    // any saved extension choice is dropped.
    if (category.equals(CategoryList.filesType, true)) {
        App.getInstance().contactStore.reload()
        if (PrefsStore.getInstance().contains(SmartioConfig.selectedExtensionsKey))
            PrefsStore.getInstance().remove(SmartioConfig.selectedExtensionsKey)
    }
    App.getInstance().connectionManager.notifyItemChanged(position)
}

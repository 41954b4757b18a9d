package com.zenvira.smartio.activities

import com.zenvira.smartio.App
import app.transfer2.CategoryList
import app.transfer2.RequestQueue
import app.sync.PrefsStore
import app.transfer.SmartioConfig

internal fun assetSharingStoppedUpdate(position: Int, activity: SRDashboardActivity, category: String, cVal: String, tVal: String, startTime: String, endTime: String) {
    // Only the last row disables the action button; earlier rows leave it enabled.
    if (position == App.getInstance().connectionManager.getRowCount() - 1) {
        SRDashboardActivity.getActionButton(activity).setEnabled(false)
    }
    if (category == CategoryList.picturesType || category == CategoryList.videosType) {
        // Pictures and videos report directly unless the dashboard is paused, then the report is
        // queued instead.
        if (!SRDashboardActivity.isPaused(activity)) SRDashboardActivity.sendCapabilityReport(activity, category, cVal, tVal, "2", startTime, endTime, 0)
        else RequestQueue.getInstance().addCapabilityReport(category, cVal, tVal, "2", startTime, endTime, 0)
    }

    // Files matches case-insensitively; any saved extension selection is dropped.
    if (category.equals(CategoryList.filesType, true)) {
        App.getInstance().store.load()
        if (PrefsStore.getInstance().contains(SmartioConfig.selectedExtensionsKey))
            PrefsStore.getInstance().remove(SmartioConfig.selectedExtensionsKey)
    }
    App.getInstance().connectionManager.notifyItemChanged(position)
}

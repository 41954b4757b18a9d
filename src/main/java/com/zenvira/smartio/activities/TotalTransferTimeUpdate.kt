package com.zenvira.smartio.activities

import com.zenvira.smartio.AppUtils

internal fun totalTransferTimeUpdate(activity: SRDashboardActivity, duration: Double) {
    // The same duration is shown twice: as seconds and with a unit.
    SRDashboardActivity.getCountText(activity).text = AppUtils.formatDurationSeconds(duration)
    SRDashboardActivity.getStatusText(activity).text = AppUtils.formatDurationWithUnit(duration)
}

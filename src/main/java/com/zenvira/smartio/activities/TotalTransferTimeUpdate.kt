/*
 * Writes one duration twice: as plain seconds in countText and with a unit in statusText.
 */
package com.zenvira.smartio.activities

import com.zenvira.smartio.AppUtils

internal fun totalTransferTimeUpdate(activity: SRDashboardActivity, duration: Double) {
    activity.countText!!.text = AppUtils.formatDurationSeconds(duration)
    activity.statusText!!.text = AppUtils.formatDurationWithUnit(duration)
}

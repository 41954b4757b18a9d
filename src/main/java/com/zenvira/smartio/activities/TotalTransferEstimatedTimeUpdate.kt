/*
 * Shows the activity's secondsLeft in freeText, formatted as a short duration.
 */
package com.zenvira.smartio.activities

import com.zenvira.smartio.AppUtils

internal fun totalTransferEstimatedTimeUpdate(activity: SRDashboardActivity) {
    activity.freeText!!.text = AppUtils.formatDurationShort(activity.secondsLeft)
}

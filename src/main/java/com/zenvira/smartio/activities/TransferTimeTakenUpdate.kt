package com.zenvira.smartio.activities

import android.view.View
import com.zenvira.smartio.AppUtils

internal fun transferTimeTakenUpdate(activity: SRDashboardActivity, timeTaken: Long) {
    // Visibility changes only when it differs. The hint replaces the free-space text.
    if (SRDashboardActivity.getHintText(activity).getVisibility() != View.VISIBLE) SRDashboardActivity.getHintText(activity).setVisibility(View.VISIBLE)
    if (SRDashboardActivity.getFreeText(activity).getVisibility() != View.GONE) SRDashboardActivity.getFreeText(activity).setVisibility(View.GONE)
    SRDashboardActivity.getHintText(activity).text = AppUtils.formatDurationDefault(timeTaken)
}

/*
 * Shows a transfer's time taken in hintText and hides freeText, so the two labels swap places.
 */
package com.zenvira.smartio.activities

import android.view.View
import com.zenvira.smartio.AppUtils

internal fun transferTimeTakenUpdate(activity: SRDashboardActivity, timeTaken: Long) {
    // Visibility is only set when it differs from the target.
    if (activity.hintText!!.getVisibility() != View.VISIBLE) activity.hintText!!.setVisibility(View.VISIBLE)
    if (activity.freeText!!.getVisibility() != View.GONE) activity.freeText!!.setVisibility(View.GONE)
    activity.hintText!!.text = AppUtils.formatDurationDefault(timeTaken)
}

/*
 * Redraws every list row and shows the remaining seconds as a short duration in freeText.
 */
package com.zenvira.smartio.activities

import com.zenvira.smartio.App
import com.zenvira.smartio.AppUtils

suspend fun SRDashboardActivity.FetchSavedDataCoroutine() {
    App.getInstance().connectionManager.notifyDataSetChanged()
    freeText!!.setText(AppUtils.formatDurationShort(secondsLeft))
}

/*
 * Finishes one calendar row on the main thread: it disables buttonC when the row is the last item,
 * sends a calendar capability report or queues it while paused, then redraws the row.
 */
package com.zenvira.smartio.activities

import app.transfer2.CategoryList
import app.transfer2.RequestQueue
import com.zenvira.smartio.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SRDashboardActivity.CalendarSharingStoppedCoroutine(position: Int, cVal: String, tVal: String,
                                                           startTime: String,
                                                           endTime: String) {

    withContext(Dispatchers.Main) {
        // The last row has finished, so the button is no longer needed
        if (position == App.getInstance().connectionManager.itemCount - 1)
        {
            buttonC!!.isEnabled = false
        }

        if (!isPaused) {
            sendCapabilityReport(CategoryList.calendarsType, cVal, tVal, "2", startTime, endTime, 0)
        } else {
            // While paused, the report goes into RequestQueue with the same arguments instead of
            // being sent.
            RequestQueue.getInstance().addCapabilityReport(CategoryList.calendarsType,
                cVal, tVal, "2",
                startTime, endTime, 0)

        }
        App.getInstance().connectionManager.notifyItemChanged(position)
    }
}

/*
 * Updates the used label with the total bytes sent and the free label with the seconds left, then
 * redraws one row.
 */
package com.zenvira.smartio.activities

import app.transfer2.SenderSession
import com.zenvira.smartio.App
import com.zenvira.smartio.AppUtils

internal fun SRDashboardActivity.ContactsSentUpdate(itemPosition: Int) {
    // This sets views without switching threads, so callers must already be on the main thread.
    usedText!!.text = AppUtils.formatBytesWithDecimals(SenderSession.getInstance().totalBytesSent.toDouble(), this.displayMode)
    freeText!!.text = AppUtils.formatDurationShort(this.secondsLeft)
    App.getInstance().connectionManager.notifyItemChanged(itemPosition)
}

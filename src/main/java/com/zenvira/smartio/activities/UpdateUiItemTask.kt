/*
 * Shows the remaining time in the free label and the bytes sent in the used label, then redraws
 * the row at the given index.
 */
package com.zenvira.smartio.activities

import app.transfer2.SenderSession
import com.zenvira.smartio.App
import com.zenvira.smartio.AppUtils

internal fun SRDashboardActivity.UpdateUiItemTask(itemIndex: Int) {
    // Both labels are set directly, so this must run on the main thread.
    freeText!!.text = AppUtils.formatDurationShort(this.secondsLeft)
    usedText!!.text = AppUtils.formatBytesWithDecimals(SenderSession.getInstance().totalBytesSent.toDouble(), this.displayMode)
    App.getInstance().connectionManager.notifyItemChanged(itemIndex)
}

/*
 * Scrolls to a row that lies below the visible range, then redraws that row.
 */
package com.zenvira.smartio.activities

import androidx.recyclerview.widget.LinearLayoutManager
import com.zenvira.smartio.App

internal fun SRDashboardActivity.MmsSharingScroll(itemPosition: Int) {
    // Only later rows cause a scroll. For example, if the last visible row is 5, position 8
    // scrolls but position 2 does not.
    if ((itemList!!.layoutManager as LinearLayoutManager?)!!.findLastVisibleItemPosition() < itemPosition) {
        itemList!!.scrollToPosition(itemPosition)
    }
    App.getInstance().connectionManager.notifyItemChanged(itemPosition)
}

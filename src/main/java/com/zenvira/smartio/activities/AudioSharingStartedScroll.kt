/*
 * Brings a row into view when audio sharing starts, then asks the connection manager to redraw it.
 */
package com.zenvira.smartio.activities

import androidx.recyclerview.widget.LinearLayoutManager
import com.zenvira.smartio.App

internal fun audioSharingStartedScroll(activity: SRDashboardActivity, position: Int) {
    val lastCompletelyItem = (activity.itemList!!.getLayoutManager() as LinearLayoutManager).findLastVisibleItemPosition()
    // Scrolls only when the row lies below the last visible one, e.g. last visible 5, position 7.
    if (lastCompletelyItem < position)
        activity.itemList!!.scrollToPosition(position)
    App.getInstance().connectionManager.notifyItemChanged(position)
}

/*
 * Scrolls to a row past the last visible one and then redraws it. The cast needs a
 * LinearLayoutManager.
 */
package com.zenvira.smartio.activities

import androidx.recyclerview.widget.LinearLayoutManager
import com.zenvira.smartio.App

internal fun SRDashboardActivity.ScrollAndNotifyItem(position: Int) {
    if ((itemList!!.layoutManager as LinearLayoutManager?)!!.findLastVisibleItemPosition() < position) {
        itemList!!.scrollToPosition(position)
    }
    App.getInstance().connectionManager.notifyItemChanged(position)
}

/*
 * Scrolls the item list down to an updated row if needed, then redraws that row.
 */
package com.zenvira.smartio.activities

import androidx.recyclerview.widget.LinearLayoutManager
import com.zenvira.smartio.App

suspend fun SRDashboardActivity.CallLogSharingScrollCoroutine(position: Int) {
    // Bring the updated row into view
    if ((itemList!!.layoutManager as LinearLayoutManager)
            .findLastVisibleItemPosition() < position
    ) {
        itemList!!.scrollToPosition(position)
    }
    App.getInstance().connectionManager
        .notifyItemChanged(position)
}

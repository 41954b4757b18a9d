/*
 * Brings the item at position into view when it lies past the last visible row, then asks the
 * connection manager to rebind it.
 */
package com.zenvira.smartio.activities

import androidx.recyclerview.widget.LinearLayoutManager

import com.zenvira.smartio.App

internal class AssetSharingStartedScroll(
    private val activity: SRDashboardActivity,
    private val position: Int
) {
    // Scroll to the item if it lies below the visible range
    suspend operator fun invoke() {
        val lastVisiblePosition = (activity.itemList!!.layoutManager as LinearLayoutManager?)!!.run {
            this.findLastVisibleItemPosition()
        }
        // Example: last visible 7 and position 9 scrolls; position 5 does not.
        if (lastVisiblePosition < position) {
            activity.itemList!!.scrollToPosition(position)
        }
        App.getInstance().connectionManager.run {
            this.notifyItemChanged(position)
        }
    }
}

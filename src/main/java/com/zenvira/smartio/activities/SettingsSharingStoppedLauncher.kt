/*
 * On the main thread, disables buttonC if index is the final item of the connection manager, then
 * notifies that the item changed.
 */
package com.zenvira.smartio.activities

import com.zenvira.smartio.App

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun settingsSharingStoppedLauncher(
    index: Int,
    activity: SRDashboardActivity
) {
    withContext(Dispatchers.Main) {
        // Example: with itemCount 2, index 1 disables buttonC and index 0 does not.
        if (index == App.getInstance().connectionManager.itemCount - 1) {
            activity.buttonC!!.isEnabled = false
        }
        App.getInstance().connectionManager.run {
            this.notifyItemChanged(index)
        }
    }
}

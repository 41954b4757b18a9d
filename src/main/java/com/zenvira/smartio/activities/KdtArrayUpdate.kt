/*
 * Clears the pending-permission flag, refreshes, then redraws every row of the connection list.
 */
package com.zenvira.smartio.activities

import com.zenvira.smartio.App

internal fun SRDashboardActivity.KdtArrayUpdate() {
    setPermissionPending(false)
    invokeRefresh()
    App.getInstance().connectionManager.notifyDataSetChanged()
}

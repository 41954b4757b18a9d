/*
 * Resets the transfer state held by the application singleton.
 */
package com.zenvira.smartio.activities

import com.zenvira.smartio.App

internal fun SRDashboardActivity.DestroyAppTask() {
    App.getInstance().resetTransfer()
}

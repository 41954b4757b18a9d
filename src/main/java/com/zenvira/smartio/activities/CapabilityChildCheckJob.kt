/*
 * Switches to the main thread and tells the app-wide contact store that all of its data changed.
 */
package com.zenvira.smartio.activities

import com.zenvira.smartio.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SRDashboardActivity.CapabilityChildCheckJob() = withContext(Dispatchers.Main) {
    App.getInstance().contactStore.notifyDataSetChanged()
}

/*
 * Runs assetSharingStoppedUpdate on the main dispatcher, so views change only on the main thread,
 * and suspends the caller until it finishes.
 */
package com.zenvira.smartio.activities

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun assetSharingStoppedCoroutine(position: Int, activity: SRDashboardActivity, category: String, cVal: String, tVal: String, startTime: String, endTime: String) {
    withContext(Dispatchers.Main, block = {
        assetSharingStoppedUpdate(position, activity, category, cVal, tVal, startTime, endTime)
    })
}

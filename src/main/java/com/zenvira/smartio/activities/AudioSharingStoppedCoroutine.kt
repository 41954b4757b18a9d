/*
 * Runs audioSharingStoppedUpdate on the main dispatcher and suspends the calling coroutine until
 * the row and button updates finish.
 */
package com.zenvira.smartio.activities

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun audioSharingStoppedCoroutine(position: Int, activity: SRDashboardActivity, cVal: String, tVal: String, startTime: String, endTime: String) {
    withContext(Dispatchers.Main, block = {
        audioSharingStoppedUpdate(position, activity, cVal, tVal, startTime, endTime)
    })
}

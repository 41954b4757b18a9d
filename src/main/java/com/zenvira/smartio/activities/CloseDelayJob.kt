/*
 * Waits 120 ms, then disconnects and stops the shared sender session and drops its listener.
 */
package com.zenvira.smartio.activities

import app.transfer2.SenderSession
import kotlinx.coroutines.delay

internal suspend fun SRDashboardActivity.CloseDelayJob() {
    delay(120L)
    SenderSession.getInstance().disconnect()
    SenderSession.getInstance().stop()
    SenderSession.getInstance().listener = null
}

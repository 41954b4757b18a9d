/*
 * Runs refreshTransferState on the main thread, whatever dispatcher the caller is on.
 */
package com.zenvira.smartio.activities

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SRDashboardActivity.TransferDataCoroutine() {
    withContext(Dispatchers.Main) { refreshTransferState() }
}

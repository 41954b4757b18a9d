/*
 * Calls refreshTransferState directly, on whatever context the caller is using.
 */
package com.zenvira.smartio.activities

suspend fun SRDashboardActivity.TransferDataRefreshCoroutine() {
    refreshTransferState()
}

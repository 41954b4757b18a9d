package com.zenvira.smartio.activities

internal fun transferPausedUpdate(activity: SRDashboardActivity) {
    // A missing or hidden dialog is skipped. The pause handler always runs.
    if (SRDashboardActivity.getProgressDialog(activity) != null) {
        if (SRDashboardActivity.getProgressDialog(activity).isShowing) {
            SRDashboardActivity.getProgressDialog(activity).dismiss()
        }
    }
    SRDashboardActivity.onTransferPaused(activity)
}

/*
 * Dismisses and clears the progress dialog if it is showing, then continues loading in every case.
 */
package com.zenvira.smartio.activities

internal fun SRDashboardActivity.DismissProgressDialog() {
    progressDialog?.takeIf { it.isShowing }?.apply {
        dismiss()
        progressDialog = null
    }
    this.continueAfterLoading()
}

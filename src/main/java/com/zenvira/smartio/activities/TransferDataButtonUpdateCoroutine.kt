/*
 * Switches the screen to transfer mode: it hides buttons C and B, turns buttonD into a disconnect
 * button, shows the time left, then calls onTransferStarted.
 */
package com.zenvira.smartio.activities

import android.view.View
import com.zenvira.smartio.AppUtils
import com.my.hi.data.transfer.client.R

suspend fun SRDashboardActivity.TransferDataButtonUpdateCoroutine() {
    buttonC!!.visibility = View.GONE
    buttonB!!.visibility = View.GONE
    buttonD!!.text = getString(R.string.disconnect)
    buttonD!!.visibility = View.VISIBLE
    freeText!!.setText(AppUtils.formatDurationShort(secondsLeft))
    onTransferStarted()
}

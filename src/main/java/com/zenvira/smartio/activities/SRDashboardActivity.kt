package com.zenvira.smartio.activities

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.transfer2.SenderSession
import com.zenvira.smartio.App
import com.zenvira.smartio.AppUtils
import com.my.hi.data.transfer.client.R
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SRDashboardActivity : com.zenvira.smartio.activities.BaseActivity() {

    suspend fun  bookmarkSentCoroutine2(position: Int) {
        // Adapter updates run on the main thread
        withContext(Dispatchers.Main) {
            App.getInstance().connectionManager.notifyItemChanged(position)
        }
    }

    /**
     * Touches views without switching dispatcher, so callers must already be on the main thread,
     * as with the other functions here that lack withContext.
     */
    suspend fun  transferStoppedUpdate(act: SRDashboardActivity) {
        act.setRefreshing(true)
        // Set before the views are rewritten so any totalTimeCounter call after this point is
        // ignored.
        App.getInstance().appState = App.AppState.ST_CLOSE
        act.dataRepo!!.stop()
        act.detailLayout!!.visibility = View.GONE
        val params = act.itemList!!
            .getLayoutParams() as ViewGroup.MarginLayoutParams
        params.setMargins(0, 0, 0, 0)
        // The params must be set back for the zeroed margins to take effect.
        act.itemList!!.setLayoutParams(params)
        act.resetTransferViews()
        act.invokeEnable(false)
        act.setTitleText(act.getString(R.string.title_activity_completion_caps2))
        act.messageText!!.text = act.getString(R.string.time_taken)
        // The same total byte count is shown in three formats below.
        act.usedText!!.text = AppUtils.byteBuilderType(
            SenderSession.getInstance().getTotalBytes(),
            act.displayMode
        )
        act.totalText!!.text = act.getString(R.string.complete)
        act.iconView!!.visibility = View.VISIBLE
        act.titleText!!.visibility = View.GONE
        act.countText!!.text = AppUtils.byteBuilder2(
            SenderSession.getInstance().getTotalBytes(),
            act.displayMode
        )
        act.statusText!!.text =
            AppUtils.formatBytesWithUnit(SenderSession.getInstance().getTotalBytes())
        act.detailText!!.text = act.getString(R.string.data_sent)
    }

    suspend fun  stateUpdatedButton(act: SRDashboardActivity) {
        // -0x1 is 0xFFFFFFFF, opaque white as an ARGB color int.
        act.buttonC!!.setTextColor(-0x1)
        act.buttonC!!.isEnabled = true
    }

    suspend fun  bookmarkSharingStartedScroll(act: SRDashboardActivity, position: Int) {
        val mLayoutManager: RecyclerView.LayoutManager? =
            act.itemList!!.getLayoutManager()
        // Scrolls only when the target lies below the last visible row; a row above the viewport
        // is not scrolled to. A null or non-linear layout manager throws here.
        if ((mLayoutManager as LinearLayoutManager?)!!.findLastVisibleItemPosition() < position) {
            act.itemList!!.scrollToPosition(position)
        }
        App.getInstance().connectionManager.notifyItemChanged(position)
    }

    suspend fun  pauseViewUpdate(act: SRDashboardActivity) {
        App.getInstance().appState = App.AppState.ST_PAUSED
        act.invokeRefresh()
        act.setPermissionPending(false)
        act.titleText!!.text =
            App.getInstance().connectionManager.getItemCount()
                .toString()
        act.updateProgressViews()
    }

    suspend fun  totalTimeCounter(time: Long, act:SRDashboardActivity) {
        // Once closed, late timer ticks return early so they don't overwrite the completion
        // figures written to countText and statusText.
        if (App.getInstance().appState == App.AppState.ST_CLOSE) {
            return
        }
        // Truncates, e.g. 90500 ms gives 90 seconds.
        val secondsElapsed = TimeUnit.MILLISECONDS.toSeconds(time)
        act.countText!!.text = AppUtils.formatHoursMinutes(secondsElapsed)
        act.statusText!!.text = AppUtils.timeUnitLabel(secondsElapsed)
    }

    suspend fun  bookmarkSharingStoppedCoroutine(position: Int, act: SRDashboardActivity) {
        withContext(Dispatchers.Main)
        {
            // Stopping the last entry disables the button
            if (position == App.getInstance().connectionManager.getEntryCount() - 1) {
                act.buttonC!!.isEnabled = false
            }
            App.getInstance().connectionManager.notifyItemChanged(position)
        }
    }

    suspend fun  transferDataUpdate(act: SRDashboardActivity) {
        act.updateProgressViews()
    }

    suspend fun  calendarSharingStartedScroll(
        act: SRDashboardActivity,
        position: Int
    ) {
        val mLayoutManager: RecyclerView.LayoutManager? =
            act.itemList!!.getLayoutManager()
        if ((mLayoutManager as LinearLayoutManager?)!!.findLastVisibleItemPosition() < position) {
            act.itemList!!.scrollToPosition(position)
        }
        App.getInstance().connectionManager.notifyItemChanged(position)
    }
}

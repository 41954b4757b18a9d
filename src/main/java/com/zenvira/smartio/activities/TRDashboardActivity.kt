package com.zenvira.smartio.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.my.hi.data.transfer.client.R
import com.zenvira.smartio.App
import com.zenvira.smartio.AppUtils
import ads.AdShowDelegate
import adstate.AdEvent
import adstate.AdOutcome
import adstate.AdType
import adstate.AdViewModelFactory
import adstate.TrDashboardViewModel
import app.adapters.TransferListAdapter
import app.sync.AdPreferencesStore
import app.transfer2.CategoryList
import app.ui.MessageDialog

/**
 * The receiver's dashboard: draws what TrDashboardViewModel publishes (rows per category, data received,
 * total time, pause, disconnect, completion) and hands the row buttons on (Install, Restore).
 */
class TRDashboardActivity : BaseActivity() {

    lateinit var viewModel: TrDashboardViewModel
    lateinit var adapter: TransferListAdapter
    lateinit var itemList: RecyclerView
    lateinit var remoteNameText: TextView
    lateinit var modelText: TextView
    lateinit var dataReceivedText: TextView
    lateinit var totalTimeText: TextView
    lateinit var statusText: TextView
    lateinit var pauseButton: Button
    lateinit var disconnectButton: Button
    lateinit var completeLayout: LinearLayout
    lateinit var timeTakenText: TextView
    var messageDialog: MessageDialog? = null

    override fun getSourceName(): String = "TRDashboard"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tr_dashboard)
        setTitleResource(R.string.dashboard)
        setDeviceInfo(App.pageTitle)
        itemList = findViewById<RecyclerView>(R.id.itemList)!!
        remoteNameText = findViewById<TextView>(R.id.lblRemoteName)!!
        modelText = findViewById<TextView>(R.id.lblRemoteModel)!!
        dataReceivedText = findViewById<TextView>(R.id.lblDataReceived)!!
        totalTimeText = findViewById<TextView>(R.id.lblTotalTime)!!
        statusText = findViewById<TextView>(R.id.lblStatus)!!
        pauseButton = findViewById<Button>(R.id.btnPause)!!
        disconnectButton = findViewById<Button>(R.id.btnDisconnect)!!
        completeLayout = findViewById<LinearLayout>(R.id.completeLayout)!!
        timeTakenText = findViewById<TextView>(R.id.lblTimeTaken)!!

        val app = App.getInstance()
        if (app.connectionManager == null) {
            app.connectionManager = TransferListAdapter()
        }
        adapter = app.connectionManager
        adapter.selectionMode = false
        adapter.buttonsEnabled = false
        adapter.onInstallClickListener = View.OnClickListener { v -> onInstallClicked(v) }
        itemList.layoutManager = LinearLayoutManager(this)
        itemList.adapter = adapter

        viewModel = ViewModelProvider(
            this, AdViewModelFactory(AdPreferencesStore(), app.logger, app.transferService)
        ).get(TrDashboardViewModel::class.java)

        pauseButton.setOnClickListener { onPauseClicked() }
        disconnectButton.setOnClickListener { onDisconnectClicked() }
        observe()
    }

    private fun observe() {
        viewModel.getAdapterListLive().observe(this) { list ->
            @Suppress("UNCHECKED_CAST")
            adapter.updateItems(list.list as List<HashMap<String, Any>>)
            // the rows are the view model's own maps, changed in place, so the diff sees no change:
            // the row it names (or, for -1, every row) is drawn again
            if (list.index >= 0) {
                adapter.notifyItemChanged(list.index)
                itemList.scrollToPosition(list.index)
            } else {
                adapter.notifyDataSetChanged()
            }
        }
        viewModel.getMessageLive().observe(this) { remoteNameText.text = it }
        viewModel.getModelLive().observe(this) { modelText.text = it }
        // the view model posts the bytes received so far here
        viewModel.getRemainingTimeLive().observe(this) {
            dataReceivedText.text = getString(R.string.data_received) + " " + AppUtils.formatBytes(it)
        }
        viewModel.getTotalTimeLive().observe(this) {
            totalTimeText.text = AppUtils.formatDurationShort(it)
        }
        viewModel.getAppStateLive().observe(this) { state -> showState(state) }
        viewModel.transferStartedLive.observe(this) {
            pauseButton.visibility = View.VISIBLE
            statusText.setText(R.string.processing)
        }
        viewModel.resumedLive.observe(this) { pauseButton.visibility = View.VISIBLE }
        viewModel.pauseAckLive.observe(this) { showState(App.AppState.ST_PAUSED) }
        viewModel.stoppedLive.observe(this) { showCompletion() }
        viewModel.disconnectedLive.observe(this) { onRemoteDisconnected() }
        viewModel.permissionLive.observe(this) { askWritePermissions() }
        // a category is saved: the sender waits for this acknowledgement
        viewModel.addInfoEvent.observe(this) { info ->
            viewModel.setLastReceived(info.lastReceivedCapability, info.lastReceivedCapabilityStatus, true)
        }
        // the ad between categories (rewarded) or at the end (interstitial); no fill lets the transfer go on
        viewModel.getAdTypeEvent().observe(this) { type -> showAd(type) }
        viewModel.interstitialShownLive.observe(this) { finish() }
    }

    /**
     * The sender chose its categories: ask for what this phone needs to write them, then tell the
     * sender which it may send.
     */
    fun askWritePermissions() {
        val wanted = ArrayList<String>()
        for (name in viewModel.permissions) {
            when {
                name == CategoryList.contactsType -> wanted.add(android.Manifest.permission.WRITE_CONTACTS)
                name == CategoryList.calendarsType -> wanted.add(android.Manifest.permission.WRITE_CALENDAR)
                name == CategoryList.callLogType -> wanted.add(android.Manifest.permission.WRITE_CALL_LOG)
                AppUtils.isStorageCategory(name) || name == CategoryList.audioType || name == CategoryList.memosType ->
                    wanted.add(app.sync.PermissionUtils.storagePermission())
            }
        }
        val denied = app.sync.PermissionUtils.filterDenied(this, ArrayList(wanted.distinct()))
        if (denied.isEmpty()) {
            viewModel.sendPermissionsToServer()
        } else {
            app.sync.PermissionUtils.requestPermissions(this, denied, REQUEST_WRITE_PERMISSIONS)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_WRITE_PERMISSIONS) {
            // whatever was granted or not, the sender hears it
            viewModel.sendPermissionsToServer()
        }
    }

    fun showState(state: App.AppState?) {
        when (state) {
            App.AppState.ST_PAUSED -> {
                statusText.text = getString(R.string.queued)
                pauseButton.visibility = View.GONE
            }
            App.AppState.ST_TRANSFER -> {
                statusText.setText(R.string.processing)
                pauseButton.visibility = View.VISIBLE
            }
            App.AppState.ST_CLOSE -> showCompletion()
            else -> {}
        }
    }

    fun showCompletion() {
        pauseButton.visibility = View.GONE
        disconnectButton.setText(R.string.done)
        completeLayout.visibility = View.VISIBLE
        statusText.setText(R.string.complete)
        timeTakenText.text = getString(R.string.time_taken) + " " + AppUtils.formatDurationShort(viewModel.timeTaken / 1000.0)
        // finished rows offer Install / Restore
        adapter.notifyDataSetChanged()
    }

    fun onPauseClicked() {
        viewModel.onFinished()
    }

    fun onDisconnectClicked() {
        if (viewModel.isStopped()) {
            finishTransfer()
            return
        }
        messageDialog = AppUtils.replaceDialog(this, messageDialog)
        messageDialog!!.setDescription(R.string.disconnect)
        messageDialog!!.setPositiveButton(R.string.yes) {
            AppUtils.dismissDialog(messageDialog)
            viewModel.onDisconnectClicked()
            viewModel.stopTransfer(true)
            finishTransfer()
        }
        messageDialog!!.setNegativeButton(R.string.no, null)
        messageDialog!!.show()
    }

    fun onRemoteDisconnected() {
        if (viewModel.isStopped() || isFinishing) {
            return
        }
        messageDialog = AppUtils.replaceDialog(this, messageDialog)
        messageDialog!!.setErrorStyle(true)
        messageDialog!!.setDescription(R.string.disconnected_from_host)
        messageDialog!!.setPositiveButton(R.string.ok) {
            AppUtils.dismissDialog(messageDialog)
            finishTransfer()
        }
        messageDialog!!.show()
    }

    /** Install (received apps) or Restore (WhatsApp backup) on a finished row; the tag is its position. */
    fun onInstallClicked(v: View) {
        val position = v.tag.toString().toInt()
        val name = adapter.getItem(position)[TransferListAdapter.nameKey].toString()
        when {
            name.equals(CategoryList.whatsappBackupType, true) ->
                startActivity(Intent(this, WhatsAppRestoreActivity::class.java))
            name.equals(CategoryList.applicationsType, true) -> {
                val intent = Intent(this, InstallApplicationsActivity::class.java)
                intent.putExtra("canShowNextButton", true)
                startActivity(intent)
            }
            else -> {}
        }
    }

    /** Asks the ad repository for the ad the view model requested and reports its outcome back. */
    fun showAd(type: AdType) {
        val ads = App.getInstance().transferService
        if (type == AdType.REWARDED && !viewModel.canShowAd()) {
            viewModel.handleAdState(AdEvent.LoadingFailedEvent("ads off"))
            return
        }
        viewModel.handleAdState(AdEvent.RequestedEvent(type))
        if (type == AdType.INTERSTITIAL) {
            if (ads.showInterstitial(this)) viewModel.onAdClosed()
            else viewModel.handleAdState(AdEvent.LoadingFailedEvent("no interstitial"))
            return
        }
        ads.showRewarded(this, object : AdShowDelegate {
            override fun onAdShowed() = viewModel.onAdEvent(AdOutcome.ShownOutcome.INSTANCE)
            override fun onAdClicked() = viewModel.onAdEvent(AdOutcome.ClickedOutcome.INSTANCE)
            override fun onAdImpression() = viewModel.onAdEvent(AdOutcome.CompletedOutcome.INSTANCE)
            override fun onAdDismissed() {
                viewModel.onAdEvent(AdOutcome.DismissedOutcome.INSTANCE)
                viewModel.onAdClosed()
            }
            override fun onAdShowFailed(reason: String) = viewModel.handleAdState(AdEvent.LoadingFailedEvent(reason))
        })
    }

    fun finishTransfer() {
        App.getInstance().resetTransfer()
        if (!viewModel.tryShowInterstitial()) {
            finish()
        }
    }

    override fun onBackPressed() {
        onDisconnectClicked()
    }

    companion object {
        const val REQUEST_WRITE_PERMISSIONS = 1301
    }
}

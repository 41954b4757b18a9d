/*
 * Drives the sending phone's transfer screen: it lists the categories both devices support, lets
 * the user tick them and estimates each, then sends them through the SenderSession and shows
 * per-category progress until a completion view. Session callbacks change rows held by the
 * app-wide connectionManager adapter through rowOf, addSent, setRowValue and finishRow, then pass
 * the row index to main-thread coroutines that redraw it. Sending follows a fixed order: Send asks
 * the receiver about permissions, logNotice and the permission handlers decide what is excluded,
 * and startSending builds the rows and starts a background thread that sends each category in
 * turn, holding while isPaused is set. currentTransactions, isCalculatingSpace and sendingThread
 * together decide whether Send is enabled. App.appState moves through ST_TRANSFER, ST_PAUSED and
 * ST_CLOSE, and ST_CLOSE makes late timer ticks, refreshes and link drops leave the screen alone.
 */
package com.zenvira.smartio.activities

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.transfer2.SenderSession
import app.analytics.Analytics
import app.events.AnalyticsEvents
import app.transfer2.CategoryList
import app.transfer2.StatusListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.zenvira.smartio.App
import com.zenvira.smartio.AppUtils
import com.my.hi.data.transfer.client.R
import java.util.concurrent.TimeUnit
import status.SpaceStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * onCreate registers this activity as SenderSession's listener; the StatusListener overrides below
 * update rows on the calling thread and redraw them through uiScope on the main thread.
 */
class SRDashboardActivity : com.zenvira.smartio.activities.BaseActivity(), StatusListener {

    /**
     * Redraws one row after a bookmarks batch. The switch to Dispatchers.Main lets any coroutine
     * context call it.
     */
    suspend fun  bookmarkSentCoroutine2(position: Int) {
        // Adapter updates run on the main thread
        withContext(Dispatchers.Main) {
            App.getInstance().connectionManager.notifyItemChanged(position)
        }
    }

    /**
     * Builds the completion view once the end of the transfer is acknowledged (see onBegin).
     */
    suspend fun  transferStoppedUpdate(act: SRDashboardActivity) {
        act.setRefreshing(true)
        // ST_CLOSE is set before the labels change, so a timer tick already queued returns early
        // in totalTimeCounter instead of overwriting countText and statusText, which this method
        // fills with the bytes-sent figures.
        App.getInstance().appState = App.AppState.ST_CLOSE
        // Removes the pending tick from the main handler, so the elapsed-time counter stops at its
        // last value.
        act.dataRepo!!.stop()
        act.detailLayout!!.visibility = View.GONE
        val params = act.itemList!!
            .getLayoutParams() as ViewGroup.MarginLayoutParams
        params.setMargins(0, 0, 0, 0)
        act.itemList!!.setLayoutParams(params)
        act.resetTransferViews()
        act.invokeEnable(false)
        act.setTitleText(act.getString(R.string.title_activity_completion_caps2))
        act.messageText!!.text = act.getString(R.string.time_taken)
        // The same total of bytes sent feeds three labels: usedText with displayMode decimals,
        // countText as a plain figure and statusText with the matching size unit.
        act.usedText!!.text = AppUtils.formatBytesWithDecimals(
            SenderSession.getInstance().getTotalBytesSent().toDouble(),
            act.displayMode
        )
        act.totalText!!.text = act.getString(R.string.complete)
        act.iconView!!.visibility = View.VISIBLE
        act.titleText!!.visibility = View.GONE
        act.countText!!.text = AppUtils.formatBytesSimple(
            SenderSession.getInstance().getTotalBytesSent().toDouble(),
            act.displayMode
        )
        act.statusText!!.text =
            AppUtils.getSizeUnit(SenderSession.getInstance().getTotalBytesSent().toDouble())
        act.detailText!!.text = act.getString(R.string.data_sent)
    }

    /**
     * Called by onBegin right after transferStoppedUpdate; it turns buttonC back on, with white
     * text, after invokeEnable(false) turned it off.
     */
    suspend fun  stateUpdatedButton(act: SRDashboardActivity) {
        act.buttonC!!.setTextColor(android.graphics.Color.WHITE)
        act.buttonC!!.isEnabled = true
    }

    /**
     * Keeps a bookmarks row in view while it is sent. For example, with the last visible position
     * at 4, position 6 scrolls the list and position 3 only redraws the row.
     */
    suspend fun  bookmarkSharingStartedScroll(act: SRDashboardActivity, position: Int) {
        val mLayoutManager: RecyclerView.LayoutManager? =
            act.itemList!!.getLayoutManager()
        if ((mLayoutManager as LinearLayoutManager?)!!.findLastVisibleItemPosition() < position) {
            act.itemList!!.scrollToPosition(position)
        }
        App.getInstance().connectionManager.notifyItemChanged(position)
    }

    /**
     * Used when the receiver offers to go on after reconnecting. It sets ST_PAUSED, redraws the
     * rows, drops any pending permission step and refreshes the footer labels.
     */
    suspend fun  pauseViewUpdate(act: SRDashboardActivity) {
        App.getInstance().appState = App.AppState.ST_PAUSED
        act.invokeRefresh()
        act.setPermissionPending(false)
        act.titleText!!.text =
            App.getInstance().connectionManager.getItemCount()
                .toString()
        act.updateProgressViews()
    }

    /**
     * Timer tick body. Elapsed milliseconds become whole seconds, truncated: 3_725_400 ms gives
     * 3725 s, which is shown as hours and minutes with a unit label.
     */
    suspend fun  totalTimeCounter(time: Long, act:SRDashboardActivity) {
        // Ticks that arrive after the completion view leave the labels alone, because countText
        // and statusText then hold the byte totals.
        if (App.getInstance().appState == App.AppState.ST_CLOSE) {
            return
        }
        val secondsElapsed = TimeUnit.MILLISECONDS.toSeconds(time)
        act.countText!!.text = AppUtils.formatHoursMinutes(secondsElapsed)
        act.statusText!!.text = AppUtils.getDurationUnit(secondsElapsed)
    }

    /**
     * Runs when the bookmarks category finishes. It redraws the row, and when that row is the last
     * in the adapter it disables buttonC. With 4 rows, position 3 disables it.
     */
    suspend fun  bookmarkSharingStoppedCoroutine(position: Int, act: SRDashboardActivity) {
        withContext(Dispatchers.Main)
        {
            // Stopping the last entry disables the button
            if (position == App.getInstance().connectionManager.itemCount - 1) {
                act.buttonC!!.isEnabled = false
            }
            App.getInstance().connectionManager.notifyItemChanged(position)
        }
    }

    suspend fun  transferDataUpdate(act: SRDashboardActivity) {
        act.updateProgressViews()
    }

    /**
     * Same scroll-then-redraw as bookmarkSharingStartedScroll, used for calendar event rows.
     */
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

    override fun onResume() {
        super.onResume()
        // The launch on Dispatchers.IO switches straight to Main, so refreshUi runs on the main
        // thread after onResume has returned, not inside it.
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                refreshUi()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // releaseResources likewise runs after onDestroy returns, in a fresh scope that is not
        // tied to the activity.
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                releaseResources()
            }
        }
    }

    /**
     * Every permission result, whatever its requestCode, clicks scanButton. Its listener calls
     * requestLocalPermissions again, and because localPermissionsAsked is already true, that
     * second pass lists the categories with whatever was granted instead of asking again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                scanButton!!.performClick()
            }
        }
    }

    /**
     * Runs on an IO coroutine, so it continues after onDisconnectConfirmed has called finish().
     * disconnect is called before stop.
     */
    fun onDisconnectClicked() {
        CoroutineScope(Dispatchers.IO).launch {
            // short pause before the connection is closed
            delay(120L)
            SenderSession.getInstance().disconnect()
            SenderSession.getInstance().stop()
        }
    }

    /**
     * MMS counterpart of bookmarkSharingStoppedCoroutine. stopButton is just another getter for
     * buttonC.
     */
    fun AMClientMMSSharingStopped(index: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                // the last category has finished
                if (index == App.getInstance().connectionManager.itemCount - 1) {
                    stopButton!!.isEnabled = false
                }
                App.getInstance().connectionManager.notifyItemChanged(index)
            }
        }
    }

    /**
     * denied is true only when none of the chosen categories has the receiver's permission (see
     * logNotice). When denied, a non-cancelable dialog replaces any earlier one and nothing is
     * sent.
     */
    fun AMClientOnPermissionsResponse(denied: Boolean) {
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                dismissWaitDialog()
                if (denied) {
                    // replaceDialog's result is null-checked, so no dialog appears when it returns
                    // null.
                    messageDialog = AppUtils.replaceDialog(activityContext, messageDialog)
                    val dialog = messageDialog
                    if (dialog != null) {
                        dialog.setDescription(R.string.receiver_permission_denied)
                        dialog.setCancelable(false)
                        dialog.setPositiveButton(R.string.ok, null)
                        dialog.show()
                    }
                } else {
                    // Clearing permissionRequested lets continueAfterSpaceCalculated proceed
                    // later, while permissionPending is still set.
                    permissionRequested = false
                    proceedAfterPermissions()
                }
            }
        }
    }

    /**
     * Final gate before sending, reached through proceedAfterPermissions with granted already
     * worked out.
     */
    fun AMClientOnSMSPermissionsResponse(granted: Boolean) {
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                if (progressDialog != null) {
                    if (progressDialog!!.isShowing) {
                        progressDialog!!.dismiss()
                    }
                }
                // categories that are skipped when SMS access was denied
                var excludedCategories: ArrayList<String>? = null
                // A null excludedCategories means startSending filters nothing.
                if (!granted) {
                    excludedCategories = ArrayList()
                    excludedCategories.add(CategoryList.smsType)
                    excludedCategories.add(CategoryList.mmsType)
                    smsPermissionDenied = true
                }
                // While an estimate is still running the transfer does not start here; the grid is
                // only redrawn. permissionPending stays set, so continueAfterSpaceCalculated or
                // continueAfterLoading can take this path again.
                if (!isCalculatingSpace) {
                    Analytics.logEvent(AnalyticsEvents.sndr_selct_catgry_start, null)
                    Analytics.logEvent(AnalyticsEvents.sndng_data, null)
                    startSending(excludedCategories)
                } else {
                    refreshCategories(false, true, false)
                }
            }
        }
    }

    /**
     * logDebug and reportNames add to smsSentCount before posting this, so the label shows the
     * running total at the moment the main thread runs it.
     */
    fun AMClientSMSSent(index: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                sentCountText!!.text = AppUtils.formatCount(smsSentCount)
                App.getInstance().connectionManager.notifyItemChanged(index)
            }
        }
    }

    /**
     * Scroll-then-redraw for the SMS row, posted when reportLevel sets the SMS total.
     */
    fun AMClientSMSSharingStarted(index: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                // keep the category being shared in view
                val layoutManager = itemList!!.layoutManager as LinearLayoutManager?
                if (layoutManager!!.findLastVisibleItemPosition() < index) {
                    itemList!!.scrollToPosition(index)
                }
                App.getInstance().connectionManager.notifyItemChanged(index)
            }
        }
    }

    /**
     * onCreate binds every view field once; the !! uses elsewhere rely on that binding.
     */
    var itemList: RecyclerView? = null
    var gridView: android.widget.GridView? = null
    var buttonB: android.widget.Button? = null
    var buttonC: android.widget.Button? = null
    var buttonD: android.widget.Button? = null
    var pauseButton: android.widget.Button? = null
    var infoButton: View? = null
    var scanButton: View? = null
    var detailLayout: View? = null
    var iconView: View? = null
    var messageText: android.widget.TextView? = null
    var usedText: android.widget.TextView? = null
    var totalText: android.widget.TextView? = null
    var titleText: android.widget.TextView? = null
    var countText: android.widget.TextView? = null
    var statusText: android.widget.TextView? = null
    var detailText: android.widget.TextView? = null
    var freeText: android.widget.TextView? = null
    var hintText: android.widget.TextView? = null
    var sentCountText: android.widget.TextView? = null

    /** The "Send" button; it turns off once the last category has finished. */
    val actionButton: android.widget.Button? get() = buttonC
    /**
     * Both actionButton and stopButton return buttonC, so disabling either disables the same Send
     * button.
     */
    val stopButton: android.widget.Button? get() = buttonC

    /**
     * Holds at most one message dialog: each use passes the current one to replaceDialog and
     * stores the result here.
     */
    var messageDialog: app.ui.MessageDialog? = null
    val activityContext: android.content.Context get() = this
    /**
     * Created in onCreate, started by onTransferStarted, and stopped by transferStoppedUpdate,
     * onBegin, logError and releaseResources.
     */
    var dataRepo: TransferTimer? = null
    /** Decimals of the byte labels. */
    var displayMode: Int = 2
    /** Seconds of transfer left, as the receiver last estimated them. */
    var secondsLeft: Double = 0.0
    /**
     * Set by the pause button and by the receiver's pause callbacks. The sending thread reads it
     * only between categories, so a pause holds the next category, not the current one.
     */
    var isPaused: Boolean = false
    /**
     * True from Send until the receiver's permission answer allows the transfer;
     * continueAfterSpaceCalculated does nothing while it is set.
     */
    var permissionRequested: Boolean = false
    var smsPermissionDenied: Boolean = false
    /**
     * True while a category's estimate runs. It blocks onSendClicked, keeps buttonC off in
     * updateProgressViews and makes the SMS permission step redraw instead of starting.
     */
    var isCalculatingSpace: Boolean = false
    var smsSentCount: Long = 0
    /**
     * Set by Send and cleared by startSending and pauseViewUpdate; continueAfterLoading and
     * continueAfterSpaceCalculated act only while it is set.
     */
    private var permissionPending: Boolean = false
    var localPermissionsAsked: Boolean = false
    /**
     * Non-null from the first startSending on, which keeps buttonC off in updateProgressViews;
     * releaseResources interrupts it.
     */
    var sendingThread: Thread? = null
    /** The categories of the start packet, each with its count and size; a resume names those not done. */
    var sessionStart = org.json.JSONArray()
    /**
     * Built on first use, when onCreate sets its listener.
     */
    val gridAdapter: app.adapters.CapabilityGridAdapter by lazy { app.adapters.CapabilityGridAdapter(this) }
    /** Ticked categories in the order they were ticked, each with its count, size and estimate. */
    val currentTransactions = LinkedHashMap<String, HashMap<String, Any>>()
    /**
     * Main-dispatcher scope for UI work posted from session callbacks, the timer and the sending
     * thread.
     */
    val uiScope = CoroutineScope(Dispatchers.Main)

    /** Ticks every second on the main thread and shows the time since the transfer started. */
    inner class TransferTimer {
        // Bound to the main looper, so ticks run on the UI thread whichever thread calls start.
        private val handler = android.os.Handler(android.os.Looper.getMainLooper())
        private var startedAt = 0L
        private val tick = object : Runnable {
            override fun run() {
                // Measured from startedAt with wall-clock time, so a clock change on the device
                // shifts the count.
                val elapsed = System.currentTimeMillis() - startedAt
                uiScope.launch { totalTimeCounter(elapsed, this@SRDashboardActivity) }
                // The runnable reposts itself every 1000 ms; stop's removeCallbacks removes every
                // pending post of tick.
                handler.postDelayed(this, 1000L)
            }
        }

        fun start() {
            // startedAt resets on each start, so the counter restarts at zero.
            startedAt = System.currentTimeMillis()
            handler.post(tick)
        }

        fun stop() {
            handler.removeCallbacks(tick)
        }
    }

    override fun getSourceName(): String = "SRDashboard"

    /**
     * The order matters: views are bound, the adapter is reset, the grid is wired, the session
     * listener and timer are set up, and the permission check that lists the categories runs last.
     */
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sr_dashboard)
        setTitleResource(R.string.dashboard)
        setDeviceInfo(App.pageTitle)
        itemList = findViewById(R.id.itemList)
        gridView = findViewById(R.id.gridCapabilities)
        buttonB = findViewById(R.id.buttonB)
        buttonC = findViewById(R.id.buttonC)
        buttonD = findViewById(R.id.buttonD)
        pauseButton = findViewById(R.id.btnPause)
        infoButton = findViewById(R.id.btnInfo)
        scanButton = findViewById(R.id.btnScan)
        detailLayout = findViewById(R.id.detailLayout)
        iconView = findViewById(R.id.iconView)
        messageText = findViewById(R.id.messageText)
        usedText = findViewById(R.id.usedText)
        totalText = findViewById(R.id.totalText)
        titleText = findViewById(R.id.titleText)
        countText = findViewById(R.id.countText)
        statusText = findViewById(R.id.statusText)
        detailText = findViewById(R.id.detailText)
        freeText = findViewById(R.id.freeText)
        hintText = findViewById(R.id.hintText)
        sentCountText = findViewById(R.id.sentCountText)

        val app = App.getInstance()
        // Clears the app-wide adapter under this screen's source name before it becomes this
        // list's adapter.
        app.connectionManager.removeAll("SRDashboard")
        app.connectionManager.selectionMode = true
        // Skip buttons are enabled only when the receiver supports skipping. A click passes the
        // row position stored in the view's tag to onSkipClicked.
        app.connectionManager.buttonsEnabled = SenderSession.getInstance().isRemoteSupportsSkip()
        app.connectionManager.onSkipClickListener = View.OnClickListener { v -> onSkipClicked(v.tag as Int) }
        itemList!!.layoutManager = LinearLayoutManager(this)
        itemList!!.adapter = app.connectionManager
        // The transfer list stays hidden until startSending fills it; the category grid shows
        // first.
        itemList!!.visibility = View.GONE

        gridAdapter.listener = object : app.adapters.CapabilityGridAdapter.OnItemSelectionListener {
            override fun onItemChecked(item: HashMap<String, Any>, isChecked: Boolean) {
                onCategoryChecked(item, isChecked)
            }

            override fun onSubFilesRequested() {
                showFileTypes()
            }
        }
        gridView!!.adapter = gridAdapter

        buttonC!!.setOnClickListener { onSendClicked() }
        buttonB!!.setOnClickListener { onDisconnectConfirmed() }
        buttonD!!.setOnClickListener { onDisconnectConfirmed() }
        pauseButton!!.setOnClickListener { onPauseClicked() }
        infoButton!!.setOnClickListener { showPermissionInfo() }
        scanButton!!.setOnClickListener { requestLocalPermissions() }

        // From this point session callbacks reach this activity; releaseResources compares against
        // this same reference.
        SenderSession.getInstance().listener = this
        dataRepo = TransferTimer()
        requestLocalPermissions()
    }

    /** The sender reads what it sends: ask for the read permissions it lacks, then list the categories. */
    fun requestLocalPermissions() {
        // The sender needs to read contacts, calendar, call log, SMS and storage, with the storage
        // permission chosen by PermissionUtils.
        val wanted = arrayListOf(
            android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.READ_CALENDAR,
            android.Manifest.permission.READ_CALL_LOG, android.Manifest.permission.READ_SMS,
            app.sync.PermissionUtils.storagePermission()
        )
        // Keeps only the permissions that are not yet granted.
        val denied = app.sync.PermissionUtils.filterDenied(this, wanted)
        // Proceeds when nothing is missing or when one request has already been made, so the user
        // is asked at most once per screen.
        if (denied.isEmpty() || localPermissionsAsked) {
            // the contacts it sends are loaded once it may read them, as after the start screens' request
            App.getInstance().loadContacts()
            refreshCategories(true, true, false)
            if (denied.isNotEmpty()) {
                // what the sender may not read stays out of the list: say why
                uiScope.launch { PermissionsButtonClick(this@SRDashboardActivity)() }
            }
        } else {
            // The flag is set before the request, so the result handler's second call goes on
            // instead of asking again. Code 1201 is not checked there.
            localPermissionsAsked = true
            app.sync.PermissionUtils.requestPermissions(this, denied, 1201)
        }
    }

    /** Lists the categories both phones support, with what this phone holds of each. */
    fun refreshCategories(reload: Boolean, notify: Boolean, keepSelection: Boolean) {
        // With reload, the items are the remote capabilities the local side also has, in remote
        // order. For example, remote [contacts, sms, files] and local [sms, contacts] give
        // contacts, sms.
        if (reload) {
            val local = SenderSession.getInstance().getLocalCapabilities()
            val names = SenderSession.getInstance().getRemoteCapabilities().filter { local.contains(it) }
            gridAdapter.clearItems()
            // With keepSelection, ticked categories survive and their items come back ticked
            // through KEY_SELECTED.
            if (!keepSelection) {
                currentTransactions.clear()
            }
            for (name in names) {
                val item = HashMap<String, Any>()
                item[app.adapters.CapabilityGridAdapter.KEY_NAME] = name
                item[app.adapters.CapabilityGridAdapter.KEY_SELECTED] = currentTransactions.containsKey(name)
                val count = AppUtils.getCategoryCount(name)
                if (count != null) {
                    // The count is truncated to a whole number, so 12.7 becomes "12"; a null count
                    // leaves the key out.
                    item["count"] = AppUtils.parseDouble(count.toString()).toLong().toString()
                }
                gridAdapter.addItem(item)
            }
        }
        if (notify) {
            gridAdapter.notifyDataSetChanged()
        }
        // Runs even when neither reload nor notify is set, so the footer labels and Send button
        // are always refreshed.
        updateProgressViews()
    }

    fun onCategoryChecked(item: HashMap<String, Any>, isChecked: Boolean) {
        val name = item[app.adapters.CapabilityGridAdapter.KEY_NAME].toString()
        item[app.adapters.CapabilityGridAdapter.KEY_SELECTED] = isChecked
        if (isChecked) {
            // Stays true, keeping Send off, until showCapabilityEstimate clears it.
            isCalculatingSpace = true
            // The estimate runs on a new thread that blocks on DoCalculateCoroutine, keeping the
            // main thread free.
            Thread { kotlinx.coroutines.runBlocking { DoCalculateCoroutine(item) } }.start()
        } else {
            // Unticking drops the category and its estimate at once, with no background work.
            currentTransactions.remove(name)
            gridAdapter.notifyDataSetChanged()
            updateProgressViews()
        }
    }

    /** The file types the Files category sends, picked in a popup over the grid. */
    fun showFileTypes() {
        val store = App.getInstance().contactStore
        // Each toggle in the file-type popup rewrites the saved choice from all items, not just
        // the toggled one.
        store.fileListener = app.adapters.FileGridAdapter.ItemToggleListener { item, selected, _ ->
            if (item != null) {
                item[app.adapters.FileGridAdapter.KEY_SELECTED] = selected
            }
            // chosen holds the names of the items whose KEY_SELECTED reads true.
            val chosen = store.getItems().filter { AppUtils.toBoolean(it[app.adapters.FileGridAdapter.KEY_SELECTED]) }
                .map { it[app.adapters.FileGridAdapter.KEY_NAME].toString() }
            // Stored as a JSON array string: two chosen names A and B become ["A","B"].
            app.sync.PrefsStore.getInstance().put(app.transfer.SmartioConfig.selectedExtensionsKey, org.json.JSONArray(chosen).toString())
            // the sender scans (and estimates) the extensions of the chosen types only
            val known = app.sync.FileScanner.defaultExtensions() + store.extensions
            App.getInstance().setContactNames(ArrayList(known.filter { chosen.contains(store.normalizeExtension(it)) }))
            uiScope.launch { CapabilityChildCheckJob() }
        }
        app.ui.FileSelectionPopup(this, object : app.ui.FileSelectionPopup.PopupCallback {
            override fun onPopupDismissed() {
                // the Files estimate follows the chosen types
                val files = currentTransactions[CategoryList.filesType] ?: return
                isCalculatingSpace = true
                Thread { kotlinx.coroutines.runBlocking { DoCalculateCoroutine(files) } }.start()
            }

            override fun onExtensionAdded() {
                uiScope.launch { CapabilityChildCheckJob() }
            }
        }).showPopup(gridView!!, 0)
    }

    /** DoCalculateCoroutine's result: the ticked category with its estimate, and its size or count. */
    fun addToCurrentTransactions(name: String, map: HashMap<String, Any>) {
        // The value from settingsManager for this category, or 0.0 when it returns null.
        val root: Double = App.getInstance().settingsManager.getValue(AppUtils.isStorageCategory(name), name, true) ?: 0.0
        // Byte categories (storage ones and audio) store the value as size_in_byte, so 1048576.0
        // becomes "1048576".
        if (AppUtils.isStorageCategory(name) || name == CategoryList.audioType) {
            map["size_in_byte"] = root.toLong().toString()
        }
        // count comes from the same value only when the entry has none, so an existing count wins.
        if (!map.containsKey("count")) {
            map["count"] = root.toLong().toString()
        }
        // Re-putting an existing name replaces its map but keeps its place in the LinkedHashMap,
        // so tick order is preserved.
        currentTransactions[name] = map
    }

    fun showCapabilityEstimate(map: HashMap<String, Any>, estimatedSeconds: Double) {
        // A negative estimate leaves the previous label, or none, in place.
        if (estimatedSeconds >= 0) {
            map[app.adapters.CapabilityGridAdapter.KEY_SPACE_REQUIRED] = AppUtils.formatDurationShort(estimatedSeconds)
        }
        // This is where isCalculatingSpace is cleared, which can re-enable Send in
        // updateProgressViews.
        isCalculatingSpace = false
        gridAdapter.notifyDataSetChanged()
        updateProgressViews()
        uiScope.launch { SpaceCalculatedDismissDialog(this@SRDashboardActivity)() }
    }

    /** The progress dialog while a category's size is worked out; ST_NONE takes it away. */
    fun getAPIOfProgressDialog(status: SpaceStatus, from: String) {
        runDialogAction(status, from)
    }

    /**
     * Only ST_SPACE_CALCULATING shows the dialog; every other status dismisses it. The status and
     * caller are logged at verbose level.
     */
    fun runDialogAction(status: SpaceStatus, from: String) {
        android.util.Log.v("SpaceStatus", "$status from $from")
        if (status == SpaceStatus.ST_SPACE_CALCULATING) {
            showProgress(getString(R.string.processing))
        } else {
            dismissProgress()
        }
    }

    /** Ticked categories: their number, and the total estimate, under the grid. */
    fun updateProgressViews() {
        titleText?.text = currentTransactions.size.toString()
        // Sums KEY_ESTIMATED_TIME over the ticked categories, with missing values counted as 0.
        // For example, "30" and "12.5" give 42.5.
        var seconds = 0.0
        for (map in currentTransactions.values) {
            seconds += AppUtils.parseDouble(map[app.adapters.CapabilityGridAdapter.KEY_ESTIMATED_TIME]?.toString() ?: "0")
        }
        // During ST_TRANSFER, secondsLeft comes from reportRemaining, so this sum does not
        // overwrite the receiver's estimate.
        if (App.getInstance().appState != App.AppState.ST_TRANSFER) {
            secondsLeft = seconds
            freeText?.text = AppUtils.formatDurationShort(secondsLeft)
        }
        usedText?.text = AppUtils.formatBytesWithDecimals(SenderSession.getInstance().getTotalBytesSent().toDouble(), displayMode)
        // Enabled only with at least one ticked category, no estimate running and no sending
        // thread created yet.
        buttonC?.isEnabled = currentTransactions.isNotEmpty() && !isCalculatingSpace && sendingThread == null
    }

    /** Send: tell the receiver what is coming; it answers with its permissions (logNotice). */
    fun onSendClicked() {
        if (currentTransactions.isEmpty() || isCalculatingSpace) {
            return
        }
        // Disables Send, the grid and the skip buttons while the receiver answers.
        invokeEnable(false)
        setPermissionPending(true)
        permissionRequested = true
        showProgress(getString(R.string.please_wait))
        // Names go out in tick order, because currentTransactions is a LinkedHashMap.
        SenderSession.getInstance().sendSelectedCapabilities(ArrayList(currentTransactions.keys))
    }

    fun continueAfterSpaceCalculated() {
        // Acts only when Send is waiting, no estimate is running and the permission answer has
        // already allowed the transfer.
        if (permissionPending && !isCalculatingSpace && !permissionRequested) {
            proceedAfterPermissions()
        }
    }

    /** The receiver may write what was chosen; SMS and MMS need its SMS permission as well. */
    fun proceedAfterPermissions() {
        // The SMS check applies only when SMS or MMS is ticked. With contacts alone, granted is
        // true whatever the receiver's SMS permission.
        val smsChosen = currentTransactions.containsKey(CategoryList.smsType) || currentTransactions.containsKey(CategoryList.mmsType)
        AMClientOnSMSPermissionsResponse(!smsChosen || SenderSession.getInstance().hasPermission(CategoryList.smsType))
    }

    fun continueAfterLoading() {
        // Unlike continueAfterSpaceCalculated, this checks only permissionPending.
        if (permissionPending) {
            proceedAfterPermissions()
        }
    }

    /**
     * Turns the ticked categories (less the excluded ones) into rows, sends the start packet, then
     * each category in turn, each waiting for the receiver's save, and last the end of the transfer.
     */
    fun startSending(excludedCategories: ArrayList<String>?) {
        // Cleared first, so continueAfterLoading or continueAfterSpaceCalculated cannot start a
        // second send.
        setPermissionPending(false)
        // Filtering keeps the tick order of the remaining categories.
        val chosen = currentTransactions.filterKeys { excludedCategories == null || !excludedCategories.contains(it) }
        val rows = ArrayList<HashMap<String, Any>>()
        val start = org.json.JSONArray()
        for ((name, map) in chosen) {
            // Storage and audio rows count bytes from size_in_byte; the others count items from
            // count. A storage category with size_in_byte "2048" gets a byte total of 2048, and
            // contacts with count "150" get a total of 150.
            val bytes = AppUtils.isStorageCategory(name) || name == CategoryList.audioType
            val total = (if (bytes) map["size_in_byte"] else map["count"])?.toString() ?: "0"
            val row = hashMapOf<String, Any>(app.adapters.TransferListAdapter.nameKey to name)
            AppUtils.fillTransferEntry(row, AppUtils.toLong(total), bytes, 0L)
            row[app.adapters.TransferListAdapter.currentValKey] = "0"
            row[app.adapters.TransferListAdapter.selectedKey] = "true"
            row[app.adapters.TransferListAdapter.doneKey] = "false"
            row[app.adapters.TransferListAdapter.isInBytesKey] = bytes.toString()
            rows.add(row)
            // Each start-packet entry carries name, count and size_in_byte, with "0" for any
            // missing value.
            start.put(org.json.JSONObject().put("name", name).put("count", map["count"]?.toString() ?: "0")
                .put("size_in_byte", map["size_in_byte"]?.toString() ?: "0"))
        }
        // When everything is excluded, for example only SMS ticked and the SMS permission missing,
        // nothing is sent and the controls are turned back on.
        if (rows.isEmpty()) {
            dismissProgress()
            invokeEnable(true)
            return
        }
        for (row in rows) {
            App.getInstance().connectionManager.addItem(row, app.adapters.TransferListAdapter.doneKey)
        }
        detailLayout!!.visibility = View.GONE
        itemList!!.visibility = View.VISIBLE
        dismissProgress()
        uiScope.launch { TransferDataButtonUpdateCoroutine() }
        val names = ArrayList(rows.map { it[app.adapters.TransferListAdapter.nameKey].toString() })
        // Kept so that onPauseClicked can build the resume list from it.
        sessionStart = start
        // Runs off the main thread: the session start, then each category blocking in
        // sendCapabilityAndWait, then the end of the transfer.
        sendingThread = Thread {
            val session = SenderSession.getInstance()
            session.sendSessionStart(names, start.toString())
            for (name in names) {
                // Leaving here skips sendEndTransfer, which happens when the screen is finishing
                // or the transfer has already closed.
                if (isFinishing || App.getInstance().appState == App.AppState.ST_CLOSE) {
                    return@Thread
                }
                // A name without a row in the adapter is passed over.
                val row = rowOf(name) ?: continue
                // Pauses are checked only between categories. The thread polls every 200 ms, and
                // an interrupt from releaseResources ends it.
                if (isPaused) {
                    while (isPaused && !isFinishing) {
                        try {
                            Thread.sleep(200L)
                        } catch (e: InterruptedException) {
                            return@Thread
                        }
                    }
                    // After a resume, TransferDataCoroutine runs, blocking this thread, before the
                    // next category is sent.
                    kotlinx.coroutines.runBlocking { TransferDataCoroutine() }
                }
                // A row skipped before its turn is never sent.
                if (AppUtils.toBoolean(row[app.adapters.TransferListAdapter.skippedKey])) {
                    // skipped before its turn: the receiver is told and the row ends as skipped
                    session.consumeCancelRequest(name)
                    continue
                }
                // The start time is stored on the row and read back later by finishRow.
                row[app.adapters.TransferListAdapter.startTimeKey] = AppUtils.currentTimeSeconds()
                val index = indexOf(name)
                uiScope.launch { ScrollAndNotifyItem(index) }
                // The loop, and any pause check, waits until this call returns.
                session.sendCapabilityAndWait(name, ArrayList())
            }
            // Reached once the loop completes, including when some categories were skipped.
            session.sendEndTransfer()
        }
        sendingThread!!.start()
    }

    fun onTransferStarted() {
        // ST_TRANSFER stops updateProgressViews from overwriting secondsLeft.
        App.getInstance().appState = App.AppState.ST_TRANSFER
        App.getInstance().isTransferring = true
        // The pause button appears only when the receiver supports pausing.
        pauseButton!!.visibility = if (SenderSession.getInstance().isRemoteSupportsPause()) View.VISIBLE else View.GONE
        App.getInstance().connectionManager.buttonsEnabled = SenderSession.getInstance().isRemoteSupportsSkip()
        dataRepo!!.start()
    }

    fun onPauseClicked() {
        if (isPaused) {
            isPaused = false
            // The resume list holds the start-packet categories whose rows are not done. With
            // [contacts, sms, files] and contacts done, it holds sms and files.
            val left = org.json.JSONArray()
            for (i in 0 until sessionStart.length()) {
                val category = sessionStart.getJSONObject(i)
                if (!AppUtils.toBoolean(rowOf(category.getString("name"))?.get(app.adapters.TransferListAdapter.doneKey))) left.put(category)
            }
            SenderSession.getInstance().resume(ArrayList(), left.toString())
            refreshTransferState()
            uiScope.launch { FetchSavedDataCoroutine() }
        } else {
            // isPaused is set before the session is told to pause, so the sending thread holds
            // before its next category.
            isPaused = true
            SenderSession.getInstance().pause()
            onTransferPaused()
        }
    }

    fun onTransferPaused() {
        // Sets ST_PAUSED and relabels the button to resume.
        isPaused = true
        App.getInstance().appState = App.AppState.ST_PAUSED
        pauseButton!!.text = getString(R.string.resume)
        refreshTransferState()
    }

    /** Pause button and rows follow the paused / running state. */
    fun refreshTransferState() {
        // Only ST_PAUSED is changed back, so ST_CLOSE and other states stay as they are.
        if (!isPaused && App.getInstance().appState == App.AppState.ST_PAUSED) {
            App.getInstance().appState = App.AppState.ST_TRANSFER
        }
        pauseButton!!.text = getString(if (isPaused) R.string.resume else R.string.pause)
        App.getInstance().connectionManager.notifyDataSetChanged()
    }

    fun onSkipClicked(position: Int) {
        val row = App.getInstance().connectionManager.getItem(position)
        val name = row[app.adapters.TransferListAdapter.nameKey].toString()
        // Finished rows cannot be skipped.
        if (AppUtils.toBoolean(row[app.adapters.TransferListAdapter.doneKey])) {
            return
        }
        Analytics.logEvent(AnalyticsEvents.cap_skip, Analytics.buildParams("capability", name))
        // The skipped flag goes on the row before the cancel request. A row not yet reached is
        // then passed over by the sending thread, which calls consumeCancelRequest for it.
        row[app.adapters.TransferListAdapter.skippedKey] = "true"
        SenderSession.getInstance().requestCancel(name)
        App.getInstance().connectionManager.notifyItemChanged(position)
    }

    fun onDisconnectConfirmed() {
        // After completion (ST_CLOSE) the button just closes the screen; otherwise it asks for
        // confirmation first.
        if (App.getInstance().appState == App.AppState.ST_CLOSE) {
            finish()
            return
        }
        messageDialog = AppUtils.replaceDialog(this, messageDialog)
        messageDialog!!.setDescription(R.string.disconnect)
        // Yes dismisses the dialog, starts the delayed disconnect and finishes the screen at once.
        messageDialog!!.setPositiveButton(R.string.yes) {
            AppUtils.dismissDialog(messageDialog)
            onDisconnectClicked()
            finish()
        }
        messageDialog!!.setNegativeButton(R.string.no, null)
        messageDialog!!.show()
    }

    fun showPermissionInfo() {
        messageDialog = AppUtils.replaceDialog(this, messageDialog)
        messageDialog!!.setDescription(R.string.receiver_permission_denied)
        messageDialog!!.setPositiveButton(R.string.ok, null)
        messageDialog!!.show()
    }

    fun setRefreshing(refreshing: Boolean) {
        // Only true dismisses the wait dialog; false does nothing.
        if (refreshing) dismissWaitDialog()
    }

    fun resetTransferViews() {
        // In the completion layout only buttonD stays visible, labelled done.
        buttonC!!.visibility = View.GONE
        buttonB!!.visibility = View.GONE
        pauseButton!!.visibility = View.GONE
        buttonD!!.text = getString(R.string.done)
        buttonD!!.visibility = View.VISIBLE
        hintText!!.visibility = View.GONE
    }

    fun invokeEnable(enabled: Boolean) {
        buttonC?.isEnabled = enabled
        gridView?.isEnabled = enabled
        // Skip buttons turn on only when enabled is true and the receiver supports skipping.
        App.getInstance().connectionManager.buttonsEnabled = enabled && SenderSession.getInstance().isRemoteSupportsSkip()
    }

    fun invokeRefresh() {
        App.getInstance().connectionManager.notifyDataSetChanged()
        updateProgressViews()
    }

    fun setPermissionPending(pending: Boolean) {
        permissionPending = pending
    }

    fun refreshUi() {
        // Does nothing after completion, so the completion view stays as it is.
        if (App.getInstance().appState == App.AppState.ST_CLOSE) {
            return
        }
        invokeRefresh()
        uiScope.launch {
            TransferDataRefreshCoroutine()
            transferDataUpdate(this@SRDashboardActivity)
        }
    }

    fun releaseResources() {
        // Stops the timer and interrupts the sending thread, which ends a pause wait at once.
        dataRepo?.stop()
        sendingThread?.interrupt()
        // The link is closed only while this activity is still the session's listener; a screen
        // that has since registered itself keeps the link.
        if (SenderSession.getInstance().listener === this) {
            // the link goes with the screen
            CoroutineScope(Dispatchers.IO).launch { CloseDelayJob() }
        }
        uiScope.launch { DestroyAppTask() }
    }

    fun dismissWaitDialog() {
        dismissProgress()
    }

    fun sendCapabilityReport(category: String, cVal: String, tVal: String, status: String, startTime: String, endTime: String, isReceiver: Int) {
        // Callers pass status "2" from the finish callbacks and "3" from onCapabilityCancelled,
        // always with isReceiver 0.
        app.transfer2.RequestQueue.getInstance().addCapabilityReport(category, cVal, tVal, status, startTime, endTime, isReceiver)
    }

    /**
     * Position of a category's row in the adapter; rowOf treats a negative result as no row.
     */
    fun indexOf(name: String): Int = App.getInstance().connectionManager.indexOfName(name)

    fun rowOf(name: String): HashMap<String, Any>? {
        val index = indexOf(name)
        // The cast to HashMap<String, Any> is assumed for every adapter item.
        @Suppress("UNCHECKED_CAST")
        return if (index < 0) null else App.getInstance().connectionManager.getItem(index) as HashMap<String, Any>
    }

    /** One more item of a counted category went out. */
    fun addSent(name: String, count: Int = 1): Int {
        // Returns -1 when there is no row, so callers skip the redraw.
        val row = rowOf(name) ?: return -1
        // Locks on the row map so that increments from different threads do not lose counts. A
        // current value of "5" plus 3 becomes "8".
        synchronized(row) {
            row[app.adapters.TransferListAdapter.currentValKey] = (AppUtils.toLong(row[app.adapters.TransferListAdapter.currentValKey]) + count).toString()
        }
        return indexOf(name)
    }

    fun setRowValue(name: String, key: String, value: Long): Int {
        // Stores an absolute value as a string and returns the row index, or -1 when there is no
        // row.
        val row = rowOf(name) ?: return -1
        row[key] = value.toString()
        return indexOf(name)
    }

    /** A byte row's total, held as the adapter reads it: the size formatted in its unit, and the unit. */
    fun setRowTotalBytes(name: String, bytes: Long): Int {
        val row = rowOf(name) ?: return -1
        row[app.adapters.TransferListAdapter.totalValKey] = app.adapters.TransferListAdapter.formatSize(bytes, row)
        return indexOf(name)
    }

    /** A category finished: the row is closed, and the values the report carries are returned. */
    fun finishRow(name: String): Array<String>? {
        // Marks the row done with an end time. The array holds index, current, total, start and
        // end, with "0" for missing values, or is null when there is no row.
        val row = rowOf(name) ?: return null
        row[app.adapters.TransferListAdapter.doneKey] = "true"
        row[app.adapters.TransferListAdapter.endTimeKey] = AppUtils.currentTimeSeconds()
        return arrayOf(
            indexOf(name).toString(),
            row[app.adapters.TransferListAdapter.currentValKey]?.toString() ?: "0",
            row[app.adapters.TransferListAdapter.totalValKey]?.toString() ?: "0",
            row[app.adapters.TransferListAdapter.startTimeKey]?.toString() ?: "0",
            row[app.adapters.TransferListAdapter.endTimeKey]?.toString() ?: "0"
        )
    }

    private fun notifyRow(index: Int) {
        // Negative indexes, meaning no row, are ignored.
        if (index >= 0) uiScope.launch { bookmarkSentCoroutine(index) }
    }

    private fun onCountedDone(name: String, then: suspend (Int, Array<String>) -> Unit) {
        // finishRow runs on the calling thread; the callback then runs on the main thread with the
        // index parsed from r[0].
        val r = finishRow(name) ?: return
        uiScope.launch { then(r[0].toInt(), r) }
    }

    override fun reportContactsSent(contactIds: ArrayList<String>) {
        // Batch callbacks add the list size, while single-item callbacks such as reportDetail add
        // 1.
        val index = addSent(CategoryList.contactsType, contactIds.size)
        if (index >= 0) uiScope.launch { ContactsSentUpdate(index) }
    }

    override fun reportDetail(contactId: String) {
        val index = addSent(CategoryList.contactsType)
        if (index >= 0) uiScope.launch { ContactsSentUpdate(index) }
    }

    override fun reportCount(count: Int) {
        // The count callbacks for each counted category set the row total to the number received.
        notifyRow(setRowValue(CategoryList.contactsType, app.adapters.TransferListAdapter.totalValKey, count.toLong()))
    }

    override fun onContactsDone() {
        onCountedDone(CategoryList.contactsType) { i, r -> ContactSharingStoppedJob(i, r[1], r[2], r[3], r[4]) }
    }

    override fun logDebug(smsId: String) {
        // Each SMS sent raises both the label counter and the row's current value.
        smsSentCount++
        val index = addSent(CategoryList.smsType)
        if (index >= 0) AMClientSMSSent(index)
    }

    override fun reportNames(smsIds: ArrayList<String>) {
        smsSentCount += smsIds.size
        val index = addSent(CategoryList.smsType, smsIds.size)
        if (index >= 0) AMClientSMSSent(index)
    }

    override fun reportLevel(count: Int) {
        // Sets the SMS total, then scrolls to and redraws that row.
        val index = setRowValue(CategoryList.smsType, app.adapters.TransferListAdapter.totalValKey, count.toLong())
        if (index >= 0) AMClientSMSSharingStarted(index)
    }

    override fun onFinish() {
        onCountedDone(CategoryList.smsType) { i, _ -> smsSharingStoppedLauncher(i, this) }
    }

    override fun logTrace(mmsId: String) {
        val index = addSent(CategoryList.mmsType)
        if (index >= 0) uiScope.launch { MmsSharingScroll(index) }
    }

    override fun reportBatch(mmsIds: ArrayList<String>) {
        val index = addSent(CategoryList.mmsType, mmsIds.size)
        if (index >= 0) uiScope.launch { MmsSharingScroll(index) }
    }

    override fun reportPercent(count: Int) {
        notifyRow(setRowValue(CategoryList.mmsType, app.adapters.TransferListAdapter.totalValKey, count.toLong()))
    }

    override fun onEnd() {
        // The MMS finish goes straight to AMClientMMSSharingStopped, which also disables Send when
        // the row is the last.
        val r = finishRow(CategoryList.mmsType) ?: return
        AMClientMMSSharingStopped(r[0].toInt())
    }

    override fun reportCallLogSent(stamp: String) {
        val index = addSent(CategoryList.callLogType)
        if (index >= 0) uiScope.launch { CallLogSharingScrollCoroutine(index) }
    }

    override fun reportList(stamps: ArrayList<String>) {
        val index = addSent(CategoryList.callLogType, stamps.size)
        if (index >= 0) uiScope.launch { CallLogSharingScrollCoroutine(index) }
    }

    override fun reportCode(count: Int) {
        notifyRow(setRowValue(CategoryList.callLogType, app.adapters.TransferListAdapter.totalValKey, count.toLong()))
    }

    override fun onDone() {
        // The call-log report is queued before the UI update.
        onCountedDone(CategoryList.callLogType) { i, r -> sendCapabilityReport(CategoryList.callLogType, r[1], r[2], "2", r[3], r[4], 0); settingsSharingStoppedLauncher(i, this) }
    }

    override fun reportEventSent(eventId: String) {
        val index = addSent(CategoryList.calendarsType)
        if (index >= 0) uiScope.launch { calendarSharingStartedScroll(this@SRDashboardActivity, index) }
    }

    override fun reportSummary(eventIds: ArrayList<String>) {
        val index = addSent(CategoryList.calendarsType, eventIds.size)
        if (index >= 0) uiScope.launch { calendarSharingStartedScroll(this@SRDashboardActivity, index) }
    }

    override fun reportTotal(count: Int) {
        notifyRow(setRowValue(CategoryList.calendarsType, app.adapters.TransferListAdapter.totalValKey, count.toLong()))
    }

    override fun onCalendarDone() {
        onCountedDone(CategoryList.calendarsType) { i, r -> CalendarSharingStoppedCoroutine(i, r[1], r[2], r[3], r[4]) }
    }

    override fun reportBookmarkSent(bookmarkId: String) {
        val index = addSent(CategoryList.bookmarksType)
        if (index >= 0) uiScope.launch { bookmarkSharingStartedScroll(this@SRDashboardActivity, index) }
    }

    override fun reportBookmarksSent(bookmarkIds: ArrayList<String>) {
        val index = addSent(CategoryList.bookmarksType, bookmarkIds.size)
        if (index >= 0) uiScope.launch { bookmarkSentCoroutine2(index) }
    }

    override fun reportIndex(count: Int) {
        notifyRow(setRowValue(CategoryList.bookmarksType, app.adapters.TransferListAdapter.totalValKey, count.toLong()))
    }

    override fun onResume2() {
        onCountedDone(CategoryList.bookmarksType) { i, r -> sendCapabilityReport(CategoryList.bookmarksType, r[1], r[2], "2", r[3], r[4], 0); bookmarkSharingStoppedCoroutine(i, this) }
    }

    override fun reportLabel(path: String) {
        val index = addSent(CategoryList.settingsType)
        if (index >= 0) uiScope.launch { SettingsSharingStartedScroll(this@SRDashboardActivity, index)() }
    }

    override fun reportProgress(count: Int) {
        notifyRow(setRowValue(CategoryList.settingsType, app.adapters.TransferListAdapter.totalValKey, count.toLong()))
    }

    override fun onPause2() {
        onCountedDone(CategoryList.settingsType) { i, _ -> settingsSharingStoppedLauncher(i, this) }
    }

    override fun reportAppSent(packageName: String) {
        val index = addSent(CategoryList.applicationsType)
        if (index >= 0) uiScope.launch { ScrollToItemAndNotify(this@SRDashboardActivity, index)() }
    }

    override fun reportStep(count: Int) {
        notifyRow(setRowValue(CategoryList.applicationsType, app.adapters.TransferListAdapter.totalValKey, count.toLong()))
    }

    override fun onStarted() {
        onCountedDone(CategoryList.applicationsType) { i, r -> sendCapabilityReport(CategoryList.applicationsType, r[1], r[2], "2", r[3], r[4], 0); appSharingStoppedLauncher(i, this) }
    }

    override fun reportTotalBytes(capability: String, bytes: Long) {
        // Byte totals are formatted into the row through TransferListAdapter.formatSize.
        notifyRow(setRowTotalBytes(capability, bytes))
    }

    override fun reportBytes(capability: String, bytes: Long) {
        // bytes replaces the current value rather than adding to it, unlike addSent.
        val index = setRowValue(capability, app.adapters.TransferListAdapter.currentValKey, bytes)
        if (index >= 0) uiScope.launch { UpdateUiItemTask(index) }
    }

    override fun reportFileSent(capability: String, file: String) {
        val index = indexOf(capability)
        if (index >= 0) uiScope.launch { AssetSharingStartedScroll(this@SRDashboardActivity, index)() }
    }

    override fun onCapabilityDone(capability: String) {
        onCountedDone(capability) { i, r -> assetSharingStoppedCoroutine(i, this, capability, r[1], r[2], r[3], r[4]) }
    }

    override fun reportAudioSent(path: String, size: Long, sentBytes: Long) {
        // sentBytes is an absolute count that replaces the audio row's current value.
        val index = setRowValue(CategoryList.audioType, app.adapters.TransferListAdapter.currentValKey, sentBytes)
        if (index >= 0) audioSharingStartedScroll(this, index)
    }

    override fun reportAudioTotal(count: Int, bytes: Long) {
        notifyRow(setRowTotalBytes(CategoryList.audioType, bytes))
    }

    override fun onAudioDone() {
        onCountedDone(CategoryList.audioType) { i, r -> audioSharingStoppedCoroutine(i, this, r[1], r[2], r[3], r[4]) }
    }

    override fun onCapabilityCancelled(capability: String) {
        // Marks the row skipped before closing it, then reports it with status "3".
        rowOf(capability)?.put(app.adapters.TransferListAdapter.skippedKey, "true")
        val r = finishRow(capability) ?: return
        sendCapabilityReport(capability, r[1], r[2], "3", r[3], r[4], 0)
        notifyRow(r[0].toInt())
    }

    /** The receiver's answer to the chosen categories: which it may write. */
    override fun logNotice(permissionsJson: String) {
        // One permitted category is enough to clear denied. With contacts permitted and SMS not,
        // denied is false, and SMS is handled later in proceedAfterPermissions.
        var denied = true
        for (name in currentTransactions.keys) {
            if (SenderSession.getInstance().hasPermission(name)) denied = false
        }
        AMClientOnPermissionsResponse(denied)
    }

    override fun reportWaitForLoading(loading: Boolean, message: String) {
        if (loading) {
            // An empty message falls back to the please_wait text.
            runOnUiThread { showProgress(if (message.isEmpty()) getString(R.string.please_wait) else message) }
        } else {
            uiScope.launch { DismissProgressDialog() }
        }
    }

    /** The receiver paused. */
    override fun onClear() {
        // The flag is set on the callback thread before the UI work, so the sending thread holds
        // before its next category.
        isPaused = true
        runOnUiThread { transferPausedUpdate(this) }
    }

    /** On reconnecting, the receiver offers to go on from its pause. */
    override fun onPauseRequested() {
        isPaused = true
        uiScope.launch { pauseViewUpdate(this@SRDashboardActivity) }
    }

    override fun reportValue(seconds: Double) {
        runOnUiThread { totalTransferTimeUpdate(this, seconds) }
    }

    override fun reportDuration(seconds: Long) {
        runOnUiThread { transferTimeTakenUpdate(this, seconds) }
    }

    override fun reportRemaining(seconds: Long) {
        // secondsLeft is set before the UI update is posted, so that update reads the new value.
        secondsLeft = seconds.toDouble()
        runOnUiThread { totalTransferEstimatedTimeUpdate(this) }
    }

    /** End of the transfer acknowledged by the receiver: the completion view. */
    override fun onBegin() {
        // Order: stop the timer, build the completion view, re-enable buttonC, then label buttonD
        // as done.
        uiScope.launch {
            dataRepo?.stop()
            transferStoppedUpdate(this@SRDashboardActivity)
            stateUpdatedButton(this@SRDashboardActivity)
            buttonD!!.text = getString(R.string.done)
        }
    }

    /** The link dropped. */
    override fun logError(host: String) {
        // A link drop after completion leaves the completion view in place; otherwise a toast
        // names the remote device and the screen closes.
        if (App.getInstance().appState == App.AppState.ST_CLOSE) {
            return
        }
        runOnUiThread {
            dataRepo?.stop()
            App.showToastText(getString(R.string.disconnected_from) + " " + SenderSession.getInstance().getRemoteName())
            finish()
        }
    }

    /** The receiver's estimate of one category's time left. */
    override fun reportScore(name: String?, score: Double) {
        // A null name does nothing. The score is truncated to whole seconds, so 12.8 is stored as
        // 12.
        notifyRow(setRowValue(name ?: return, app.adapters.TransferListAdapter.timeLeftKey, score.toLong()))
    }

    // SenderSession events the dashboard does not act on
    override fun onCancel2() {}
    override fun onStart2() {}
    override fun onStop2() {}
    override fun onReset() {}
    override fun reportFailure(code: Int, message: String?, success: Boolean?, error: Error?) {}
    override fun reportState(active: Boolean) {}
    override fun reportItems(items: ArrayList<String>?) {}
    override fun reportHost(host: String?) {}
    override fun reportTag(tag: String?) {}
    override fun onRefresh() {}
    override fun reportFlags(id: String?, enabled: Boolean, locked: Boolean) {}
    override fun reportSizedName(name: String?, count: Long) {}
    override fun reportQueue(count: Int) {}
    override fun onTimeout() {}
    override fun onConnect() {}
    override fun onDisconnect() {}
    override fun onError(message: String?) {}
    override fun reportNamed(name: String?, value: Int) {}
    override fun onIdle() {}
    override fun logInfo(message: String?) {}
    override fun logWarning(message: String?) {}
    override fun reportSent(sent: Boolean, name: String?) {}
    override fun reportPairStrings(key: String?, value: String?) {}
    override fun reportSized(bytesSoFar: Int, totalBytes: Long) {}
    override fun reportRate(rate: Double) {}
    override fun reportPair(on: Boolean, off: Boolean) {}
    override fun reportFlagged(b: Boolean, index: Int) {}
    override fun reportAll(availableModes: ArrayList<String>?) {}
    override fun reportMessage(message: String?) {}
    override fun reportAddress(address: String?) {}
    override fun reportRange(text: String?, index: Long, total: Long) {}
    override fun reportTitle(action: String?) {}
    override fun reportError(toSend: String?) {}
    override fun reportTimed(title: String?, timeNanoseconds: Long) {}
    override fun reportPurchaseStatus(waitForReceiver: Boolean, status: Int) {}
    override fun onResponse(requestType: Int, result: String?, succeeded: Boolean, error: Error?) {}
}

/*
 * Runs the receiving side's transfer dashboard. It registers as the TransferManager delegate and
 * turns that manager's callbacks into per-category rows held in dataList, one HashMap per category
 * keyed by TransferListAdapter keys. Each category callback finds the row whose nameKey matches,
 * updates its counters, times and done flags, and posts a copy of the list plus one-shot events
 * through LiveData for the screen. totalEstimatedTime is adjusted as rows progress and is pushed
 * to the sender with sendEtaMillis. Pause state and the serialized rows go to preferences, so a
 * later instance can rebuild the list in restoreFromPrefs. Finished or skipped categories queue
 * reports through RequestQueue and may start an ad, and onAdClosed then sends the save
 * acknowledgement or ends the transfer.
 */
package adstate

import android.os.Looper
import android.text.TextUtils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import ads.AdMetrics
import ads.AdRepository

import ads.AdType as AdUnitType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import com.zenvira.smartio.App
import com.zenvira.smartio.AppUtils
import com.zenvira.smartio.greenrobot.GRApplication
import com.zenvira.smartio.models.AdapterList
import com.zenvira.smartio.models.AddInfoDataModel
import com.zenvira.smartio.util.JsonHelper
import com.zenvira.smartio.util.LoadState
import com.zenvira.smartio.util.PurchaseStore

import app.transfer.SmartioConfig
import app.transfer.MutableEventLiveData

import app.adapters.TransferListAdapter

import java.io.IOException
import java.util.Locale

import javax.inject.Inject

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import app.transfer2.CategoryList
import app.transfer2.RequestQueue
import app.transfer2.TransferListener
import app.transfer2.TransferManager

import app.sync.Counter
import app.sync.DeviceInfo
import app.sync.LogFileWriter
import app.sync.PermissionUtils
import app.sync.PrefsStore
import app.sync.WhatsAppBackupScanner

import app.analytics.Analytics
import app.events.AnalyticsEvents

/**
 * Constructed by injection. fLog becomes logger, and adRepository supplies ad readiness, ad unit
 * names for analytics event prefixes, the timeout used by getAdTimeoutSeconds, and metrics.
 * Implementing TransferListener lets init install this instance as TransferManager's delegate, so
 * the callbacks below may arrive on threads other than main; most of them publish with postValue
 * for that reason.
 */
class TrDashboardViewModel @Inject constructor(
    appPreference: Counter,
    fLog: LogFileWriter,
    private val adRepository: AdRepository,
) : ViewModel(), TransferListener {

    private val logger = fLog
    /**
     * Emitted by setAdState to ask the observing screen to show an ad of the given type; it is
     * written with value on the main thread and with postValue elsewhere.
     */
    private val adTypeEvent = MutableEventLiveData<AdType>()
    /**
     * Written only by resolveAdType, and only while adPending is set, so observers see at most one
     * result per pending request.
     */
    private val adTypeResult = MutableEventLiveData<AdType>()
    /**
     * Set by setAdState and cleared by resolveAdType; when handleAdState assigns resolveAdType's
     * return value to it, it always ends up false.
     */
    private var adPending: Boolean = false
    /**
     * Preferences that hold the pause flags, the serialized rows under dtArrayKey, the saved asset
     * paths and totalEstimatedTime stored as raw long bits.
     */
    private val prefs = App.getInstance().prefs

    private val appStateLive = MutableLiveData<App.AppState>()
    /**
     * Category rows in the order the capabilities JSON listed them. Several steps depend on that
     * order: sendEndPacketIfReady treats only the last row as the end of the transfer. It is
     * mutated in place by the callbacks and published as a copy by publishAdapterList.
     */
    private val dataList = ArrayList<HashMap<String, Any>>()
    private val adapterListLive = MutableLiveData<AdapterList>()
    private val messageLive = MutableLiveData<String>()
    private val modelLive = MutableLiveData<String>()
    private val adVisibleLive = MutableLiveData<Boolean>()
    private val readyLive = MutableLiveData<Boolean>()
    /**
     * Raised by onTransferStopped so the screen can leave the dashboard once the transfer is over.
     */
    val stoppedLive = MutableEventLiveData<Boolean>()
    /**
     * Set by sendEndPacketIfReady when the last row finishes and by onTransferStopped. Once true,
     * disconnect handling is skipped, onAdClosed ends the transfer instead of sending a save
     * acknowledgement, and onCleared resets the app state to ST_INIT.
     */
    private var stopped = false
    /**
     * True once onMessage or onResumed has run; onDisconnectClicked uses it only to choose which
     * analytics event to log.
     */
    private var transferStarted = false
    private var sharingEnabled = false
    private var loading = false
    private var transferEnded: Boolean = false
    private var interstitialPending: Boolean = false
    private var adsBlocked: Boolean = false
    /**
     * Stays 0 until onResumed sets it from AppUtils.resumeTransferTimer; it is handed to
     * initTransferEntry and fillTransferEntry when a row gets its totals.
     */
    private var startTime: Long = 0
    /**
     * Running estimate for the whole transfer, built as a sum of per-row estimates in onMessage.
     * updateProgressTime replaces each row's share as the row advances, onDebugMessage subtracts a
     * skipped row's share, and onFinished and onResumed carry the value across a pause.
     */
    private var totalEstimatedTime: Double = 0.0
    /**
     * Filled from AppUtils.stopTransferTimer when the last row completes, and sent to the peer
     * with sendByteCount.
     */
    var timeTaken: Long = 0
        private set
    /**
     * Makes the capability report on disconnect go out at most once, whether the user or the
     * connection started the disconnect.
     */
    private var disconnectRequested: Boolean = false
    val transferStartedLive = MutableEventLiveData<Boolean>()
    /**
     * Guards reportAdNotInit so the ad_not_init event is logged once per ViewModel instance.
     */
    private var initReported = false
    val resumedLive = MutableEventLiveData<Boolean>()
    val disconnectedLive = MutableEventLiveData<Boolean>()
    val pauseAckLive = MutableEventLiveData<Boolean>()
    val connectedLive = MutableEventLiveData<Boolean>()
    val permissionLive = MutableEventLiveData<Boolean>()
    /**
     * Set by tryShowInterstitial. Afterwards a failed interstitial load and every onAdClosed raise
     * interstitialShownLive.
     */
    private var interstitialRequested: Boolean = false
    /**
     * Set when onConnectionChanged receives i == 1. From then on canShowAd and shouldShowAd return
     * false, and setLastReceived no longer starts a rewarded ad.
     */
    private var rewardedShown: Boolean = false
    val interstitialShownLive = MutableEventLiveData<Boolean>()
    /**
     * The ad type that handleAdState and onAdEvent attribute events to. setAdState and
     * RequestedEvent set it, and onAdClosed resets it to NONE.
     */
    private var currentAdType: AdType = AdType.NONE
    /**
     * Posted when a finished or skipped category took at least the ad timeout. The second value is
     * 1 for a completion and -1 for a skip.
     */
    val addInfoEvent = MutableEventLiveData<AddInfoDataModel>()
    /**
     * Replaced in full by onValues and sent to the peer by sendPermissionsToServer.
     */
    val permissions = ArrayList<String>()
    private val remainingTimeLive = MutableLiveData<Long>()
    private val totalTimeLive = MutableLiveData<Double>()
    /**
     * lastCapability and lastIndex hold the category and code from the latest setLastReceived
     * call, and onAdClosed sends them with sendSaveDone.
     */
    private var lastCapability = ""
    private var lastIndex = -1

    /**
     * The setup order matters here. The transfer is resumed and the delegate installed before
     * anything else, so later callbacks reach this instance. A paused view is rebuilt from saved
     * rows; otherwise the transfer timers start clean. Then the peer is told whether to wait for
     * contacts to load.
     */
    init {
        TransferManager.getInstance().resumeTransfer()
        readyLive.value = true
        TransferManager.getInstance().delegate = this
        // The iServerPauseView flag decides between restoring the paused rows and clearing the
        // timers; the two paths do not both run.
        if (prefs.getBoolean("iServerPauseView", false)) {
            restorePausedView()
        } else {
            AppUtils.clearTransferTimers()
        }
        // When contacts have already finished loading, the wait request is cleared at once.
        // Otherwise loadContactsIfPermitted loads them and clears it later, or returns without
        // sending anything when the permission is missing.
        if (App.getInstance().contactLoadState == LoadState.ST_COMPLETE) {
            TransferManager.getInstance().sendWaitRequest(false, "")
        } else {
            loadContactsIfPermitted()
        }
        // Seeds the status text and the remote model from what TransferManager already holds, so a
        // recreated screen does not start blank.
        messageLive.value = TransferManager.getInstance().getLastMessage()
        onRemoteDeviceReceived("${TransferManager.getInstance().getRemoteDeviceOrNA()}")
    }

    /**
     * Read-only views of the private MutableLiveData fields, so only this class can publish to
     * them.
     */
    fun getAppStateLive(): LiveData<App.AppState> = appStateLive

    fun getAdapterListLive(): LiveData<AdapterList> = adapterListLive

    fun getMessageLive(): LiveData<String> = messageLive

    fun getModelLive(): LiveData<String> = modelLive

    fun getAdVisibleLive(): LiveData<Boolean> = adVisibleLive

    fun getReadyLive(): LiveData<Boolean> = readyLive

    fun getRemainingTimeLive(): LiveData<Long> = remainingTimeLive

    fun getTotalTimeLive(): LiveData<Double> = totalTimeLive

    fun isStopped(): Boolean = stopped

    /**
     * Every category "End" callback goes to finishCapability with its category and analytics
     * event. onStarted follows the same pattern for applications.
     */
    override fun onSmsEnd() {
        finishCapability(CategoryList.smsType, AnalyticsEvents.sms_trd)
    }

    /**
     * Every count callback goes to updateCapabilityProgress with the category and the unit label
     * shown in the row. This one reports the applications count.
     */
    override fun onCountChanged(i: Int) {
        updateCapabilityProgress(CategoryList.applicationsType, i.toLong(), "Items")
    }

    override fun onCallLogCount(i: Int) {
        updateCapabilityProgress(CategoryList.callLogType, i.toLong(), "Items")
    }

    override fun onContactsCount(i: Int) {
        updateCapabilityProgress(CategoryList.contactsType, i.toLong(), "Contacts")
    }

    /** A file's size; the row's progress comes from onBytesReceived, so nothing is kept here. */
    override fun onFileSize(l: Long) {
    }

    /**
     * Maps ad lifecycle events to UI flags and analytics. The rewarded and interstitial unit names
     * prefix the analytics event names, so the same event name is logged separately for each ad
     * unit.
     */
    fun handleAdState(state: AdEvent) {
        val rewardedAdId = adRepository.getAdTypeName(AdUnitType.Rewarded)
        val interstitialAdId = adRepository.getAdTypeName(AdUnitType.StaticInterstitial)

        when (state) {
            is AdEvent.RequestedEvent -> {
                // Records the requested type so the object, failure and outcome events that follow
                // are attributed to it.
                currentAdType = state.adType
                when(currentAdType) {
                    AdType.REWARDED -> {
                        Analytics.logEvent("$rewardedAdId${AnalyticsEvents.Rewd_ad_requested}", null)
                    }
                    AdType.INTERSTITIAL -> {
                        Analytics.logEvent("$interstitialAdId${AnalyticsEvents.Intrstl_ad_req}", null)
                    }
                    else -> {}
                }
            }

            // The ad object is available, so the placeholder is hidden. If a request was pending,
            // resolveAdType emits the current type on adTypeResult; either way adPending ends
            // false.
            AdEvent.ObjectEvent.INSTANCE -> {
                adVisibleLive.value = false
                when(currentAdType) {
                    AdType.REWARDED -> adPending = resolveAdType(currentAdType)
                    AdType.INTERSTITIAL -> adPending = resolveAdType(currentAdType)
                    else -> {}
                }
            }

            is AdEvent.LoadingFailedEvent -> {
                // A failed rewarded load follows the closed path, so the save acknowledgement or
                // the stop still happens. A failed interstitial only raises interstitialShownLive
                // when tryShowInterstitial asked for one.
                adVisibleLive.value = false
                when(currentAdType) {
                    AdType.REWARDED -> {
                        onAdClosed()
                    }
                    AdType.INTERSTITIAL -> {
                        if (interstitialRequested)
                            showInterstitialFlag()
                    }
                    else -> {}
                }
            }

            is AdEvent.AlreadyLoading -> {
                adVisibleLive.value = false
                // Unlike the object event, this branch uses the type carried by the event instead
                // of currentAdType.
                adPending = resolveAdType(state.adType)
            }
        }
    }


    override fun onPauseReceived() {
        // postValue lets the pause acknowledgement be raised from a non-main callback thread.
        pauseAckLive.postValue(true)
    }

    override fun onItemsResult(
        aCapability: String,
        z: Boolean,
        rId: ArrayList<String>,
        z1: Boolean,
        z3: Boolean
    ) {
        synchronized(this) {
            // Kotlin parameters are read-only, so z3 is copied to a local; the contacts check
            // below can set it to force the refresh.
            var z3 = z3
            val size = dataList.size
            if (size > 0) {
                var i = 0
                // Linear search for the row whose nameKey matches aCapability. i2 is the next
                // index, rows with no name are passed over, and the loop ends at the first match
                // or after the last row.
                while (true) {
                    val i2 = i + 1
                    val infoMap = dataList[i]
                    val _capability = infoMap[TransferListAdapter.nameKey] as String?
                    if (_capability != null && _capability == aCapability) {
                        // The sent list is created on first use and stored back in the map, so
                        // later calls append to the same list.
                        var sentlist = infoMap[TransferListAdapter.arrSentKey] as ArrayList<String>?
                        if (sentlist == null) {
                            sentlist = ArrayList<String>()
                            infoMap[TransferListAdapter.arrSentKey] = sentlist
                        }
                        sentlist.addAll(rId)
                        val total: Long =
                            AppUtils.parseLong(infoMap[TransferListAdapter.totalValKey].toString())
                        AppUtils.estimateTime(aCapability, sentlist.size.toLong(), total.toDouble(), true)
                        // For count-based categories the shown current value is the size of the
                        // sent list. For example, 3 ids already sent plus a batch of 2 sets
                        // currentValKey to "5".
                        if (_capability == CategoryList.contactsType || _capability == CategoryList.smsType
                            || _capability == CategoryList.mmsType || _capability == CategoryList.callLogType
                            || _capability == CategoryList.bookmarksType || _capability == CategoryList.calendarsType
                            || _capability == CategoryList.applicationsType || _capability == CategoryList.settingsType
                        ) {
                            val sendCount = sentlist.size.toString()
                            infoMap[TransferListAdapter.currentValKey] = sendCount
                            // For contacts, a batch that brings the sent count up to the total is
                            // treated as the last one. With a total of "120" and 120 ids sent, z3
                            // becomes true and the row refreshes at once.
                            if (_capability == CategoryList.contactsType) {
                                val totalCount =
                                    AppUtils.toNullableString(infoMap[TransferListAdapter.totalValKey])
                                        ?: "0"
                                if (Integer.parseInt(totalCount)
                                        .toString() == sendCount
                                ) {
                                    z3 = true
                                }
                            }
                            logger.write(
                                "AMServerCapabilityReceived: " + sendCount
                                        + "   " + rId.size
                                        + " -------------------------------------------------------------------- "
                            ).toString()
                            // lastIntervalCountKey adds up the items received since
                            // updateProgressTime last reset it, which happens after 10 seconds.
                            val time =
                                AppUtils.toLong(infoMap[TransferListAdapter.lastIntervalCountKey])
                            infoMap[TransferListAdapter.lastIntervalCountKey] =
                                time + rId.size
                            updateProgressTime(_capability, infoMap)
                        }
                        // Applications rows keep no success or duplicate counters. For other rows
                        // the chosen counter grows by the batch size, while duplicateCountKey
                        // grows by one per batch when both z and z1 are true.
                        if (_capability != CategoryList.applicationsType) {
                            var countKey =
                                TransferListAdapter.scountKey
                            if (!z) {
                                countKey = TransferListAdapter.fcountKey
                            }
                            var count = AppUtils.toNullableString(infoMap[countKey]) ?: "0"
                            var receiveCount = count.toInt()
                            receiveCount += rId.size
                            infoMap[countKey] = receiveCount.toString()
                            if (z && z1) {
                                val duplicateCountKey: String =
                                    TransferListAdapter.duplicateCountKey
                                count =
                                    AppUtils.toNullableString(infoMap[duplicateCountKey]) ?: "0"
                                val duplicateCount =
                                    count.toInt() + 1
                                infoMap[duplicateCountKey] = duplicateCount.toString()
                            }
                        }
                        // lastUiTimeKey holds seconds as a string. A missing value reads as "0",
                        // so the first result for a row always publishes.
                        val sLastUITime =
                            infoMap[TransferListAdapter.lastUiTimeKey] as String?
                        val last_time = (sLastUITime ?: "0").toLong()
                        val cur_time: Long = AppUtils.currentTimeSeconds().toLong()
                        // The Long difference is widened to Float for the comparison, so this
                        // needs a gap of at least 1 between the two AppUtils.currentTimeSeconds() readings.
                        // The final item or a done entry always refreshes.
                        if (cur_time - last_time >= 1.0f || z3 || AppUtils.toBoolean(
                                infoMap[TransferListAdapter.doneKey]
                            )
                        ) {
                            infoMap[TransferListAdapter.lastUiTimeKey] = "" + cur_time
                            // Both time feeds are posted together with the list, so the screen
                            // updates its totals in the same refresh as the row.
                            remainingTimeLive.postValue(TransferManager.getInstance().getBytesReceived())
                            totalTimeLive.postValue(totalEstimatedTime)
                            publishAdapterList(i)
                        }
                        // The rows are saved after every matching result, including results that
                        // did not refresh the UI, so a pause keeps the latest counts.
                        saveTransferState("line 939, AMServer capability received, capability => $aCapability")
                        break
                    } else if (i2 >= size) {
                        break
                    } else {
                        i = i2
                    }
                }
            }
        }
    }

    override fun onCalendarsCount(i: Int) {
        updateCapabilityProgress(CategoryList.calendarsType, i.toLong(), "Events")
    }

    /**
     * A single started item goes through the same path as a batch of one, with isLastTrasnfered
     * false so the normal one-second throttle applies.
     */
    override fun onFileStarted(
        aCapability: String,
        z: Boolean,
        rId: String,
        z1: Boolean
    ) {
        onTransferReady(aCapability, z, rId, z1, false)
    }

    /**
     * Logs once per instance with the current app state, ST_NONE when none is set, and whether the
     * app had started.
     */
    fun reportAdNotInit() {
        if (initReported) return
        initReported = true
        val state = App.getInstance().appState ?: App.AppState.ST_NONE
        val params = mapOf(
            "state" to state.name,
            "init_on_spl" to App.getInstance().isAppStarted.toString()
        )
        Analytics.logEvent(AnalyticsEvents.ad_not_init, params)
    }

    override fun onSmsCount(i: Int) {
        updateCapabilityProgress(CategoryList.smsType, i.toLong(), "SMS")
    }

    override fun onMmsCount(i: Int) {
        updateCapabilityProgress(CategoryList.mmsType, i.toLong(), "MMS")
    }

    fun onError(i: Int, aData: String, z: Boolean, aError: Error) {

    }

    /**
     * Only i == 1 is acted on. It sets rewardedShown, which switches off every later ad check, and
     * raises connectedLive with value, so this callback has to arrive on the main thread.
     */
    override fun onConnectionChanged(z: Boolean, i: Int) {
        if (i == 1) {
            rewardedShown = true
            connectedLive.value = true
        }
    }

    override fun onStatusText(aName: String) {
        // Assigned with value rather than postValue, so this callback is also expected on the main
        // thread.
        messageLive.value = aName
    }

    /**
     * Chooses how time estimates are obtained for this sender. With the same OS on both sides and
     * contacts present, the location is sent at once. Otherwise a stored estimation set for this
     * OS pair is loaded, or the receiver falls back to any stored config and asks the sender for
     * capabilities.
     */
    override fun onRemoteIdReceived(senderOS: String) {
        App.getInstance().platformName = senderOS
        val receiverOS = DeviceInfo.getOsName(false)
        if (senderOS.equals(receiverOS, ignoreCase = true) && App.getInstance().hasContacts) {
            TransferManager.getInstance().sendLocation()
            return
        }
        // The cache key joins both lowercased OS names, for example "android_to_ios" for a sender
        // reporting "Android" and a receiver reporting "iOS"; Locale.ROOT keeps the lowercasing
        // independent of the device language.
        val osPair = senderOS.lowercase(Locale.ROOT) + "_to_" + receiverOS.lowercase(Locale.ROOT)
        if (PrefsStore.getInstance().contains(osPair)) {
            // The cached JSON becomes lastDetailJson, and hasContacts takes whatever
            // loadEstimations returns for it.
            App.getInstance().lastDetailJson = PrefsStore.getInstance().getOrDefault(osPair, "")
            App.getInstance().hasContacts = JsonHelper.loadEstimations(App.getInstance().lastDetailJson)
            TransferManager.getInstance().sendLocation()
        } else {
            // When no OS-pair entry exists, a non-empty stored estimated-time config is enough to
            // send the location. The capability request is made in both cases.
            val storedConfig = AppUtils.loadEstimatedTimeConfig()
            if (storedConfig != null && !TextUtils.isEmpty(storedConfig)) {
                TransferManager.getInstance().sendLocation()
            }
            App.getInstance().requestCapabilities(senderOS, CategoryList.buildCategoryJson(receiverOS == senderOS))
        }
    }

    /**
     * Adds l to the row's current value and interval count, then recomputes its estimate through
     * updateProgressTime. Only contacts rows are throttled: they publish when two seconds have
     * passed or the row is done, while every other category publishes on each call.
     */
    override fun onBytesTransferred(aCapability: String, l: Long) {
        val size = dataList.size
        if (size > 0) {
            var i = 0
            while (true) {
                val i2 = i + 1
                val infoMap = dataList[i]
                val _capability = infoMap[TransferListAdapter.nameKey] as String?
                if (_capability != null && _capability == aCapability) {
                    val current =
                        AppUtils.parseLong(AppUtils.toNullableString(infoMap[TransferListAdapter.currentValKey])) + l
                    infoMap[TransferListAdapter.currentValKey] = current.toString()
                    val intervalCount =
                        AppUtils.toLong(infoMap[TransferListAdapter.lastIntervalCountKey])
                    infoMap[TransferListAdapter.lastIntervalCountKey] = intervalCount + l
                    updateProgressTime(_capability, infoMap)
                    val sLastUITime =
                        infoMap[TransferListAdapter.lastUiTimeKey] as String?
                    val last_time = (sLastUITime ?: "0").toLong()
                    val cur_time: Long = AppUtils.currentTimeSeconds().toLong()
                    // Example: a contacts row last shown at 100 s, a call at 101 s and a row not
                    // yet done returns early with its counters updated but nothing posted.
                    if (!(cur_time - last_time >= 2.0f) && aCapability == CategoryList.contactsType
                        && !AppUtils.toBoolean(infoMap[TransferListAdapter.doneKey])
                    ) {
                        return
                    }
                    infoMap[TransferListAdapter.lastUiTimeKey] = "" + cur_time
                    publishAdapterList(i)
                    totalTimeLive.postValue(totalEstimatedTime)
                    remainingTimeLive.postValue(TransferManager.getInstance().getBytesReceived())
                    return
                } else if (i2 >= size) {
                    return
                } else {
                    i = i2
                }
            }
        }
    }

    /**
     * Handles a size report for a row. fillTransferEntry fills in the row using l and startTime,
     * and the time left it produces is sent to the peer and published. If that estimate reaches
     * the ad timeout and an ad is ready, a rewarded ad is requested with nothing visible or
     * pending yet.
     */
    override fun onFileSizeKnown(aCapability: String, l: Long) {
        val size = dataList.size
        if (size > 0) {
            var i = 0
            while (true) {
                val i2 = i + 1
                val infoMap = dataList[i]
                val _capability = infoMap[TransferListAdapter.nameKey] as String?
                if (_capability != null && _capability == aCapability) {
                    val parsedMap = AppUtils.fillTransferEntry(infoMap, l, true, startTime)
                    val time = AppUtils.toDouble(parsedMap[TransferListAdapter.timeLeftKey])
                    TransferManager.getInstance().sendTimeLeft(aCapability, time)
                    publishAdapterList(i)
                    // time is truncated to a Long before it is compared with getAdTimeoutSeconds.
                    if (shouldShowAd(time.toLong()) && adRepository.isAdReady()) {
                        setAdState(
                            AdType.REWARDED,
                            adVisible = false,
                            adPending = false
                        )
                    }
                    return
                } else if (i2 >= size) {
                    return
                } else {
                    i = i2
                }
            }
        }
    }

    /**
     * Despite its name, this handles a category the sender skipped. The row is flagged skippedKey,
     * its remaining estimate is taken off the total and the total is sent to the peer, and a
     * report with status "4" is queued. The ad and acknowledgement flow then runs as it does for a
     * finished row.
     */
    override fun onDebugMessage(aName: String) {
        logger.write("Capability Skipped: " + aName)
        val size = dataList.size
        if (size > 0) {
            var i = 0
            while (true) {
                val i2 = i + 1
                val infoMap = dataList[i]
                val _capability = infoMap[TransferListAdapter.nameKey] as String?
                if (_capability != null && _capability == aName) {
                    infoMap[TransferListAdapter.skippedKey] = "true"
                    // The row's timeLeftKey is converted with doubleToSeconds before it is
                    // subtracted, the same conversion updateProgressTime uses when it replaces a
                    // row's share.
                    val usedTime = AppUtils.parseDouble(infoMap[TransferListAdapter.timeLeftKey].toString())
                    val reducedTime = AppUtils.doubleToSeconds(usedTime)
                    totalEstimatedTime -= reducedTime
                    TransferManager.getInstance().sendEtaMillis(totalEstimatedTime)
                    var curVal = AppUtils.toNullableString(infoMap[TransferListAdapter.currentValKey])
                        ?: "0"
                    var totalVal = AppUtils.toNullableString(infoMap[TransferListAdapter.totalValKey])
                    // This local startTime hides the field of the same name. endTime falls back to
                    // the current seconds when the row has no end time yet.
                    val startTime = infoMap[TransferListAdapter.startTimeKey] as String?
                    val endTime = (infoMap[TransferListAdapter.endTimeKey] as String?
                        ?: AppUtils.currentTimeSeconds()).toString()
                    // Picture and video rows report the current value formatted as bytes and the
                    // unit appended to the total. If the current value is not a whole number,
                    // formatBytes is not reached and the raw value is reported.
                    if (aName == CategoryList.videosType || aName == CategoryList.picturesType) {
                        try {
                            val curValLong = curVal.toLong()
                            curVal = AppUtils.formatBytes(curValLong)
                            totalVal += infoMap[TransferListAdapter.unitValKey]
                        } catch (e: NumberFormatException) {
                            e.printStackTrace()
                        }
                    }
                    remainingTimeLive.postValue(TransferManager.getInstance().getBytesReceived())
                    totalTimeLive.postValue(totalEstimatedTime)
                    publishAdapterList(i)
                    // Send CAPABILITY REPORT
                    RequestQueue.getInstance()
                        .addCapabilityReport(
                            aName, curVal,
                            totalVal,
                            "4",
                            startTime, endTime, 1
                        )
                    // Duration in seconds from the row's start to its end; a missing start counts
                    // as 0.
                    val duration: Long = endTime.toLong() - (startTime?.toLong() ?: 0L)
                    // This runs before the ad decision, so if the skipped row is the last one,
                    // stopped is already true when onAdClosed checks it.
                    sendEndPacketIfReady(_capability)
                    // A long enough skipped category posts addInfoEvent with -1. Otherwise
                    // setLastReceived records -1 and goes straight to onAdClosed.
                    if (shouldShowAd(duration)) {
                        addInfoEvent.postValue(AddInfoDataModel(_capability, -1))
                    } else {
                        setLastReceived(_capability, -1, false)
                    }
                    Analytics.logEvent(AnalyticsEvents.cap_skip, Analytics.buildParams("capability", aName))
                    break
                } else if (i2 >= size) {
                    break
                } else {
                    i = i2
                }
            }
        }
    }

    override fun onMmsEnd() {
        finishCapability(CategoryList.mmsType, AnalyticsEvents.mms_trd)
    }

    /**
     * Handles the pause on this side. The pause flags, the peer id and the estimate are written
     * with commit, which is synchronous, before saveTransferState runs. That method therefore
     * reads paused-as-target true and not-via-disconnection, and pushes the saved rows to the
     * peer.
     */
    override fun onFinished() {
        logger.write("AMServerTransferPaused")
        val rPrefs = prefs.edit()
        rPrefs.putBoolean(SmartioConfig.pausedAsTargetKey, true)
        rPrefs.putBoolean(SmartioConfig.pausedViaDisconnectionKey, false)
        rPrefs.putString(
            SmartioConfig.pausedDeviceIdKey,
            TransferManager.getInstance().remoteId
        )
        rPrefs.putBoolean(
            SmartioConfig.isPausedKey,
            true
        )
        // Preferences have no double setter, so the estimate is stored as its raw bits; onResumed
        // reverses this with longBitsToDouble.
        rPrefs.putLong(
            "totalEstimatedTime",
            java.lang.Double.doubleToRawLongBits(totalEstimatedTime)
        )
        rPrefs.commit()
        val mPrefs = PrefsStore.getInstance()
        // Marks when the pause began, in milliseconds.
        mPrefs.put(
            "transferPauseStartTime",
            System.currentTimeMillis()
        ) //at pause when transfer is paused on both sides

        saveTransferState("line 1151, doPause method, viaDisconnection => false")
        // After the state is saved, the screen is switched to the paused state, the current
        // estimate and full list are published, and the pause is sent to the peer last.
        App.getInstance().appState = App.AppState.ST_PAUSED
        appStateLive.postValue(App.AppState.ST_PAUSED)
        TransferManager.getInstance().sendEtaMillis(totalEstimatedTime)
        logger.write("doPause  App.STATE.ST_PAUSED")
        publishAdapterList(-1)
        TransferManager.getInstance().sendPause()

    }

    override fun onCallLogsEnd() {
        finishCapability(CategoryList.callLogType, AnalyticsEvents.call_logs_trd)
    }

    override fun onBookmarksEnd() {
        finishCapability(CategoryList.bookmarksType, AnalyticsEvents.bookmarks_trd)
    }

    override fun onCalendarsEnd() {
        finishCapability(CategoryList.calendarsType, AnalyticsEvents.calendars_trd)
    }

    override fun onSettingsEnd() {
        finishCapability(CategoryList.settingsType, AnalyticsEvents.settings_trd)
    }

    /**
     * This start callback completes the applications row, the same as the other end callbacks do
     * for their categories.
     */
    override fun onStarted() {
        finishCapability(CategoryList.applicationsType, AnalyticsEvents.apps_trd)
    }

    override fun onContactsEnd() {
        finishCapability(CategoryList.contactsType, AnalyticsEvents.contacts_trd)
    }

    fun getRemoteDeviceId(): String{
        return TransferManager.getInstance().remoteId
    }
    fun getRemoteName(): String{
        return TransferManager.getInstance().remoteName
    }
    fun getRemoteOs(): String{
        return TransferManager.getInstance().remoteOs
    }

    /**
     * Returns the device id stored when this side paused, or "" when none was stored.
     */
    fun getSavedRemoteId(): String? {
        return prefs.getString(SmartioConfig.pausedDeviceIdKey, "")
    }

    /**
     * Ignored once the transfer has stopped. The analytics event depends on transferStarted, and
     * waitingForSms is set on every click.
     */
    fun onDisconnectClicked() {
        if (stopped) {
            return
        }
        if(transferStarted) {
            Analytics.logEvent(AnalyticsEvents.rcvr_wtng_discnt, null)
        } else {
            Analytics.logEvent(AnalyticsEvents.rcvr_data_discnt, null)
        }
        // Disconnect
        logger.write("Disconnect Clicked")
        TransferManager.getInstance().waitingForSms = true
        // The pause flag is read from PrefsStore here, not from prefs. The capability report goes
        // out only when not paused, and only if no disconnect has already sent it.
        val isPaused = PrefsStore.getInstance().getOrDefault(SmartioConfig.isPausedKey, false)
        if (!isPaused && !disconnectRequested) {
            disconnectRequested = true
            TransferManager.getInstance().sendCapabilityReport(dataList)
        }

    }

    /**
     * disconnectedLive is raised with value, so this callback has to arrive on the main thread. A
     * disconnect after the transfer stopped sends no report.
     */
    override fun onDisconnected(aHost: String) {
        logger.write("Connection Disconnected.")
        disconnectedLive.value = true
        if (!stopped) {
            if (!disconnectRequested) {
                disconnectRequested = true
                TransferManager.getInstance().sendCapabilityReport(dataList)
            }
        }
    }

    override fun onFailure(i: Int, aData: String, z: Boolean, aError: Error) {
        onError(i, aData, z, aError)
    }

    /**
     * The app record is stored in the DAO first, then counted as one applications item through
     * onFileStarted. finishCapability later marks the applications row installable when the DAO
     * holds any record.
     */
    override fun onAppReady(appModel: GRApplication) {
        App.getInstance().daoSession.grApplicationDao.insert(appModel)
        onFileStarted(CategoryList.applicationsType, true, appModel.pkgName, false)
    }

    override fun onRemoteDeviceReceived(model: String) {
        modelLive.postValue(model)
    }

    /**
     * Puts the app and the screen into the paused state, then replaces the rows with the copy
     * saved under dtArrayKey.
     */
    fun restorePausedView() {
        val state = App.AppState.ST_PAUSED
        logger.write("Client Pause $state")
        App.getInstance().appState = state
        appStateLive.postValue(state)
        restoreFromPrefs()
    }

    override fun onBookmarkCount(i: Int) {
        updateCapabilityProgress(CategoryList.bookmarksType, i.toLong(), "Items")
    }

    /**
     * Single-item form of onItemsResult, synchronized on this so it does not interleave with the
     * batch version. rId is appended to the sent list, count-based rows show the list size, and
     * the interval count grows by one. z picks scountKey or fcountKey, and z together with z1 adds
     * a duplicate.
     */
    @Synchronized
    override fun onTransferReady(
        aCapability: String,
        z: Boolean,
        rId: String,
        z1: Boolean,
        isLastTrasnfered: Boolean
    ) {
        logger.write("AMServerCapabilityReceived: " + aCapability + " Saved: " + z).toString()
        val size = dataList.size
        if (size > 0) {
            var i = 0
            while (true) {
                val i2 = i + 1
                val infoMap = dataList[i]
                val _capability = infoMap[TransferListAdapter.nameKey] as String?
                if (_capability != null && _capability == aCapability) {
                    var sentList = infoMap[TransferListAdapter.arrSentKey] as ArrayList<String>?
                    if (sentList == null) {
                        sentList = ArrayList<String>()
                        infoMap[TransferListAdapter.arrSentKey] = sentList
                    }
                    // Appended without a duplicate check, so a repeated rId still raises the shown
                    // count.
                    sentList.add(rId)
                    if (_capability == CategoryList.contactsType || _capability == CategoryList.smsType
                        || _capability == CategoryList.mmsType || _capability == CategoryList.callLogType
                        || _capability == CategoryList.bookmarksType || _capability == CategoryList.calendarsType
                        || _capability == CategoryList.applicationsType || _capability == CategoryList.settingsType
                    ) {
                        val sendCount = sentList.size.toString()
                        infoMap[TransferListAdapter.currentValKey] = sendCount
                        logger.write(
                            "AMServerCapabilityReceived: " + sendCount
                                    + " -------------------------------------------------------------------- "
                        ).toString()
                        val time =
                            AppUtils.toLong(infoMap[TransferListAdapter.lastIntervalCountKey])
                        infoMap[TransferListAdapter.lastIntervalCountKey] = time + 1L
                        updateProgressTime(_capability, infoMap)
                    }
                    if (_capability != CategoryList.applicationsType) {
                        var countKey =
                            TransferListAdapter.scountKey
                        if (!z) {
                            countKey = TransferListAdapter.fcountKey
                        }
                        var receiveCount = AppUtils.toNullableString(infoMap[countKey]) ?: "0"
                        var receivedCount = receiveCount.toInt()
                        receivedCount += 1
                        infoMap[countKey] = receivedCount.toString()
                        if (z && z1) {
                            val duplicateCountKey: String =
                                TransferListAdapter.duplicateCountKey
                            receiveCount =
                                AppUtils.toNullableString(infoMap[duplicateCountKey]) ?: "0"
                            val duplicateCount = receiveCount.toInt() + 1
                            infoMap[duplicateCountKey] = duplicateCount.toString()
                        }
                    }
                    val sLastUITime =
                        infoMap[TransferListAdapter.lastUiTimeKey] as String?
                    val last_time = (sLastUITime ?: "0").toLong()
                    val cur_time: Long = AppUtils.currentTimeSeconds().toLong()
                    // The same one-second throttle as the batch path applies, bypassed for the
                    // last item or a row already done.
                    if (cur_time - last_time >= 1.0f || isLastTrasnfered || AppUtils.toBoolean(
                            infoMap[TransferListAdapter.doneKey]
                        )
                    ) {
                        infoMap[TransferListAdapter.lastUiTimeKey] = "" + cur_time
                        remainingTimeLive.postValue(TransferManager.getInstance().getBytesReceived())
                        totalTimeLive.postValue(totalEstimatedTime)
                        publishAdapterList(i)
                    }
                    // The rows are saved on every match so a pause keeps the newest counts.
                    saveTransferState("line 1021, AMServer capability received, capability => $aCapability")
                    break
                } else if (i2 >= size) {
                    break
                } else {
                    i = i2
                }
            }
        }
    }

    /**
     * Another peer is turned away: the connection mode is switched off and that host rejected.
     */
    override fun onItemAdded(aHost: String, aName: String, aCount: Int) {
        TransferManager.getInstance().setConnectionMode(false)
        TransferManager.getInstance().rejectPeer(aHost)
    }

    /**
     * Starts a fresh transfer from the sender's capabilities JSON array. Each entry becomes a row
     * marked not done and selected, and gets an estimate that is added to totalEstimatedTime. The
     * method then starts the timer, queues a report with status "1", moves the app to ST_TRANSFER
     * and sends the estimate to the peer.
     */
    override fun onMessage(capabilitiesJSon: String) {
        transferStarted = true
        val editor = prefs.edit()
        // The paused flag is cleared with apply, which writes in the background, unlike the commit
        // calls used when pausing.
        editor.putBoolean(SmartioConfig.isPausedKey, false)
        editor.apply()

        logger.write("AMServerTransferStarted: JSON Dictionary  " + capabilitiesJSon)
        val detailLog = StringBuilder()
        val jsonArr: JSONArray
        val itemsArray =
            ArrayList<String>()
        try {
            jsonArr = JSONArray(capabilitiesJSon)
            for (ai in 0 until jsonArr.length()) {
                val storageMap = AppUtils.storageInfoFromJson(
                    jsonArr.getJSONObject(ai)
                )
                val item =
                    storageMap[TransferListAdapter.nameKey].toString()
                itemsArray.add(item)
                storageMap[TransferListAdapter.doneKey] = "false"
                storageMap[TransferListAdapter.selectedKey] = "true"
                var curCalTime = 0.0
                detailLog.append("item = $item")
                // Storage categories and audio are estimated from size_in_byte, other categories
                // from count. Each estimate adds to the total; for example, rows estimated at 30.0
                // and 12.5 leave totalEstimatedTime at 42.5 when it started from 0.
                if (AppUtils.isStorageCategory(item) || item == CategoryList.audioType) {
                    val totalSize =
                        AppUtils.toNullableString(storageMap["size_in_byte"])
                    storageMap[TransferListAdapter.sizeInBytesKey] =
                        totalSize
                    detailLog.append(", size_in_byte = $totalSize")
                    val total = AppUtils.parseDouble(totalSize)
                    curCalTime = AppUtils.estimateTime(item, 0, total, true)
                    totalEstimatedTime += curCalTime
                } else {
                    detailLog.append(", count = " + storageMap["count"])
                    val count = storageMap["count"].toString()
                    val total = AppUtils.parseDouble(count)
                    curCalTime = AppUtils.estimateTime(item, 0, total, true)
                    storageMap[TransferListAdapter.countKey] = count
                    totalEstimatedTime += curCalTime
                }
                detailLog.append(", time = " + curCalTime + "\n")
                // isInBytesKey later tells updateProgressTime to scale the total by the unit
                // multiplier. A contacts row starts loading contacts right away.
                if (isByteBasedCapability(item)) {
                    storageMap[TransferListAdapter.isInBytesKey] = "true"
                } else if (item == CategoryList.contactsType) {
                    App.getInstance().loadContacts()
                }
                dataList.add(storageMap)
            }
            logger.write("AMServerTransferStarted: Calculation detail  $detailLog")
        } catch (e: JSONException) {
            logger.write("AMServerTransferStarted: JSONException  " + e.message)
            e.printStackTrace()
        }
        logger.write("AMServerTransferStarted: Calculated total Estimated Time $totalEstimatedTime")
        AppUtils.startTransferTimer()
        RequestQueue.getInstance()
            .addCapabilitiesReport("1", itemsArray.toTypedArray())
        transferStartedLive.postValue(true)
        publishAdapterList(-1)
        readyLive.postValue(false)
        App.getInstance().appState = App.AppState.ST_TRANSFER
        appStateLive.postValue(App.AppState.ST_TRANSFER)

        // Send total estimated time to sender
        logger.write("AMServerTransferStarted: Sending total estimated time to sender $totalEstimatedTime")
        // The estimate goes out twice, as a total and as an ETA, and the stored timestamp starts
        // the ten-second cooldown that updateProgressTime checks.
        TransferManager.getInstance().sendTotalTime(totalEstimatedTime)
        TransferManager.getInstance().sendEtaMillis(totalEstimatedTime)
        val mPrefs = PrefsStore.getInstance()
        mPrefs.put(
            "lastTotalEstimatedTimeSentInMiliSec",
            System.currentTimeMillis()
        )
        // When ads are enabled and ready, an interstitial is requested without showing anything or
        // marking it pending.
        if (adRepository.isAdEnabled() && adRepository.isAdReady()) {
            setAdState(
                AdType.INTERSTITIAL,
                adVisible = false,
                adPending = false)
        }

    }

    /**
     * Sets the row's current value to l itself, where onBytesTransferred adds l to what is there.
     */
    override fun onProgress(aCapability: String, l: Long) {
        val size = dataList.size
        if (size > 0) {
            var i = 0
            while (true) {
                val i2 = i + 1
                val infoMap = dataList[i]
                val _capability = infoMap[TransferListAdapter.nameKey] as String?
                if (_capability != null && _capability == aCapability) {
                    infoMap[TransferListAdapter.currentValKey] = "" + l
                    publishAdapterList(i)
                    break
                } else if (i2 >= size) {
                    break
                } else {
                    i = i2
                }
            }
        }
    }

    /**
     * Same row setup as updateCapabilityProgress for settings with the "Items" unit, but without
     * the rewarded ad check.
     */
    override fun onSettingsCount(i: Int) {
        val size = dataList.size
        if (size > 0) {
            var i2 = 0
            while (true) {
                val i3 = i2 + 1
                val infoMap = dataList[i2]
                val _capability = infoMap[TransferListAdapter.nameKey] as String?
                if (_capability != null && _capability == CategoryList.settingsType) {
                    infoMap[TransferListAdapter.unitValKey] = "Items"
                    val parsedMap = AppUtils.initTransferEntry(infoMap, i.toLong(), startTime)
                    val time = AppUtils.toDouble(parsedMap[TransferListAdapter.timeLeftKey])
                    TransferManager.getInstance().sendTimeLeft(_capability, time)
                    publishAdapterList(i2)
                    break
                } else if (i3 >= size) {
                    break
                } else {
                    i2 = i3
                }
            }
        }
    }

    /**
     * Completes a category, mainly a byte-based one. Ignored while the paused flag is stored. The
     * row is marked done with an end time and no time left, the peer is told it has zero time
     * left, a status "2" report is queued, content is consumed, and the ad or acknowledgement flow
     * runs.
     */
    override fun onNameReceived(aCapability: String) {
        if (prefs.getBoolean(SmartioConfig.isPausedKey, false)) {
            return
        }
        val size = dataList.size
        if (size > 0) {
            var i = 0
            while (true) {
                val i2 = i + 1
                val infoMap = dataList[i]
                val _capability = infoMap[TransferListAdapter.nameKey] as String?
                if (_capability != null && _capability == aCapability) {
                    infoMap[TransferListAdapter.doneKey] = "true"
                    infoMap[TransferListAdapter.endTimeKey] =
                        AppUtils.currentTimeSeconds()
                    infoMap[TransferListAdapter.timeLeftKey] = ""
                    TransferManager.getInstance().sendTimeLeft(aCapability, 0.0)
                    // For the backup category checked here, the row becomes installable only when
                    // the scanner finds the message database.
                    if (_capability == CategoryList.whatsappBackupType && WhatsAppBackupScanner.hasMessageDatabase()) {
                        infoMap[TransferListAdapter.canInstallKey] = "true"
                    }
                    // The report carries the formatted current value and the raw total, each with
                    // the unit appended.
                    val cData: String =
                        TransferListAdapter.formatTransferredValue(infoMap)
                    val tData: String? =
                        AppUtils.toNullableString(infoMap[TransferListAdapter.totalValKey])
                    val sTime = infoMap[TransferListAdapter.startTimeKey] as String?
                    val eTime = infoMap[TransferListAdapter.endTimeKey] as String?
                    val unit = infoMap[TransferListAdapter.unitValKey] as String?
                    RequestQueue.getInstance()
                        .addCapabilityReport(
                            aCapability, cData + unit,
                            tData + unit,
                            "2",
                            sTime, eTime, 1
                        )
                    publishAdapterList(i)
                    // Consumption needs the app not to be paused. The files category consumes only
                    // when the current value is above 0; every other category consumes at 0 as
                    // well.
                    if (!App.getInstance().isPaused && (AppUtils.parseDouble(cData)) >= 0 && _capability != CategoryList.filesType
                    ) {
                        PurchaseStore.consumeContent(aCapability, AppUtils.getLoginId(true))
                    }
                    if (!App.getInstance().isPaused && AppUtils.parseDouble(cData) > 0 && _capability == CategoryList.filesType) {
                        PurchaseStore.consumeContent(aCapability, AppUtils.getLoginId(true))
                    }
                    sendEndPacketIfReady(_capability)
                    // Duration in seconds between the row's start and end times, each 0 when
                    // missing.
                    val duration: Long = (eTime?.toLong() ?: 0L) - (sTime?.toLong() ?: 0L)
                    if (shouldShowAd(duration)) {
                        addInfoEvent.postValue(AddInfoDataModel(_capability, 1))
                    } else {
                        // The acknowledgement path is moved onto the main dispatcher, so
                        // setLastReceived and onAdClosed run there.
                        viewModelScope.launch(Dispatchers.Main) {
                            setLastReceived(_capability, 1, false)
                        }
                    }

                    // Only byte-based categories have an event here; the others are logged by
                    // finishCapability.
                    makeFinishAnalyticEvent(aCapability)
                    break
                } else if (i2 >= size) {
                    break
                } else {
                    i = i2
                }
            }
        }
    }

    /**
     * Raises a row's total by d1. The shown total is first turned into a raw amount using the unit
     * multiplier, then d1 is added and the sum reformatted. For example, a multiplier of 1024 with
     * total "2.0" and d1 of 500 gives formatSize(2548).
     */
    override fun onFreeTestNotify(aCapability: String, d1: Double) {
        val size = dataList.size
        if (size > 0) {
            var i = 0
            while (true) {
                val i2 = i + 1
                val infoMap = dataList[i]
                val _capability = infoMap[TransferListAdapter.nameKey] as String?
                if (_capability != null && _capability == aCapability) {
                    val times: Long =
                        AppUtils.parseLong(AppUtils.unitMultiplier(infoMap[TransferListAdapter.unitValKey].toString()))
                    val total: Double =
                        AppUtils.parseDouble(infoMap[TransferListAdapter.totalValKey] as String?)
                    val rate = times * total
                    val value: String =
                        TransferListAdapter.formatSize((rate + d1).toLong(), infoMap)
                    infoMap[TransferListAdapter.totalValKey] = value
                    publishAdapterList(i)
                    totalTimeLive.postValue(totalEstimatedTime)
                    remainingTimeLive.postValue(TransferManager.getInstance().getBytesReceived())
                    break
                } else if (i2 >= size) {
                    break
                } else {
                    i = i2
                }
            }
        }
    }

    /**
     * Expects a JSON object with every listed field. A missing field or a wrong type throws
     * JSONException, and then no transfer report is queued.
     */
    override fun onWarning(logs: String) {
        try {
            val warningLog = JSONObject(logs)
            val capability = warningLog.getString("cap")
            val cVal = warningLog.getString("cVal")
            val tVal = warningLog.getString("tVal")
            val status = warningLog.getString("status")
            val sTime = warningLog.getString("startTime")
            val eTime = warningLog.getString("endTime")
            val isReceiver = warningLog.getInt("isReceiver")
            val reportLog = warningLog.getString("reportLog")
            RequestQueue.getInstance()
                .addTransferReport(
                    capability, cVal, tVal, status, sTime,
                    eTime, isReceiver, reportLog
                )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    // ============ AD RELATED METHODS =============

    fun setTransferStarted(transferStarted: Boolean) {
        // Only onDisconnectClicked reads this flag, to pick its analytics event.
        this.transferStarted = transferStarted
    }

    fun setSharingEnabled(sharingEnabled: Boolean) {
        this.sharingEnabled = sharingEnabled
    }

    fun isSharingEnabledFlag(): Boolean = sharingEnabled

    /**
     * Logs ad outcomes under the unit name of currentAdType. Completion logs the filled event and
     * dismissal logs the shown event, while the shown outcome itself is ignored. A click also
     * calls adRepository.release.
     */
    fun onAdEvent(state: AdOutcome) {
        val rewardedAdId = adRepository.getAdTypeName(AdUnitType.Rewarded)
        val interstitialAdId = adRepository.getAdTypeName(AdUnitType.StaticInterstitial)
        when (state) {
            AdOutcome.CompletedOutcome.INSTANCE -> {
                when (currentAdType) {
                    AdType.REWARDED-> {
                        Analytics.logEvent("$rewardedAdId${AnalyticsEvents.Rewd_ad_filled}", null)
                    }
                    AdType.INTERSTITIAL-> {
                        Analytics.logEvent("$interstitialAdId${AnalyticsEvents.Intrstl_ad_filled}", null)
                    }
                    else -> {}
                }
            }
            AdOutcome.ShownOutcome.INSTANCE -> {
                // ignore
            }
            AdOutcome.DismissedOutcome.INSTANCE -> {
                when (currentAdType) {
                    AdType.REWARDED -> {
                        Analytics.logEvent("$rewardedAdId${AnalyticsEvents.Rewd_ad_shown}", null)
                    }
                    AdType.INTERSTITIAL -> {
                        Analytics.logEvent("$interstitialAdId${AnalyticsEvents.Intrstl_ad_shown}", null)
                    }
                    else -> {}
                }
            }
            AdOutcome.ClickedOutcome.INSTANCE -> {
                when (currentAdType) {
                    AdType.REWARDED -> {
                        Analytics.logEvent("$rewardedAdId${AnalyticsEvents.Rewd_ad_click}", null)
                    }
                    AdType.INTERSTITIAL -> {
                        Analytics.logEvent("$interstitialAdId${AnalyticsEvents.Intrstl_ad_click}", null)
                    }
                    else -> {}
                }
                adRepository.release()
            }
        }
    }

    /**
     * Banner events are logged under the banner unit name, with no change to ad state.
     */
    fun handleBannerState(state: AdAction) {
        val bannerAdId = adRepository.getAdTypeName(AdUnitType.Banner)
        when (state) {
            AdAction.FirstAction.INSTANCE -> {
                Analytics.logEvent("$bannerAdId${AnalyticsEvents.banr_ad_filled}", null)
            }
            AdAction.SecondAction.INSTANCE -> {
                Analytics.logEvent("$bannerAdId${AnalyticsEvents.bnr_ad_click}", null)
            }
        }
    }

    fun getAdMetrics(): AdMetrics = adRepository.getMetrics()


    // ============ AD RELATED METHODS =============

    private fun isByteBasedCapability(a: String): Boolean =
        a == CategoryList.picturesType || a == CategoryList.videosType || a == CategoryList.whatsappBackupType ||
                a == CategoryList.lineBackupType || a == CategoryList.audioType || a == CategoryList.memosType ||
                a == CategoryList.filesType

    /**
     * Returns the current estimate as a plain Double, not a LiveData.
     */
    fun getTotalEstimatedTimeLive(): Double =
        totalEstimatedTime

    fun noopFlag(available: Boolean) {
    }

    /**
     * The repository's mediation id is divided by 1000 after toLong, so 30000 gives 30. When it is
     * null the timeout is 0 and any duration passes shouldShowAd.
     */
    fun getAdTimeoutSeconds(): Long =
        adRepository.getMediationId()?.let { it.toLong() / 1000 } ?: 0L

    /**
     * Returns false, with no side effects, when ads are disabled or rewardedShown is set.
     * Otherwise it marks the interstitial as requested and asks for it as visible and pending.
     */
    fun tryShowInterstitial(): Boolean {
        if (canShowAd()) {
            interstitialRequested = true
            setAdState(AdType.INTERSTITIAL, true, true)
        } else {
            return false
        }
        return true
    }

    fun isAdInitialized(): Boolean = adRepository.isInitialized()
    fun canShowAd(): Boolean = adRepository.isAdEnabled() && !rewardedShown
    fun showInterstitialFlag() {
        interstitialShownLive.value = true
    }

    /**
     * Needs the ads SDK initialized, ads allowed, and a duration at least as long as the timeout.
     * For example, with a timeout of 30, a 45-second category qualifies and a 20-second one does
     * not.
     */
    fun shouldShowAd(duration: Long): Boolean =
        (isAdInitialized() && canShowAd() && duration >= getAdTimeoutSeconds() && !rewardedShown)

    /**
     * Records what onAdClosed will acknowledge. Only isLast together with no rewardedShown starts
     * a visible, pending rewarded ad; every call in this class passes false, so it goes straight
     * to onAdClosed.
     */
    fun setLastReceived(lastReceivedCapability: String, i: Int, isLast: Boolean) {
        lastIndex = i
        lastCapability = lastReceivedCapability
        if (isLast && !rewardedShown) {
            setAdState(AdType.REWARDED, true, true)
        } else {
            onAdClosed()
        }
    }

    fun setAdsBlocked(adsBlocked: Boolean) {
        this.adsBlocked = adsBlocked
    }

    fun isAdsBlocked(): Boolean = adsBlocked

    fun setLoading(isLoading: Boolean) {
        this.loading = isLoading
    }

    fun isLoading(): Boolean = loading

    fun setInterstitialPending(interstitialPending: Boolean) {
        this.interstitialPending = interstitialPending
    }

    fun isInterstitialPending(): Boolean = interstitialPending

    fun setTransferEnded(transferEnd: Boolean) {
        this.transferEnded = transferEnd
    }

    fun isTransferEnded(): Boolean = transferEnded

    /**
     * With rejected set the peer is sent a disconnect first. The timer is cancelled on
     * GlobalScope, which is not tied to this ViewModel and so is not cancelled when the ViewModel
     * is cleared.
     */
    @Synchronized
    fun stopTransfer(rejected: Boolean = false) {
        if (rejected) {
            TransferManager.getInstance().sendDisconnect()
        }
        GlobalScope.launch(Dispatchers.IO) {
            TransferManager.getInstance().cancelPendingTimer()
        }
    }

    fun isPausedInPrefs(): Boolean =
        prefs.getBoolean(SmartioConfig.isPausedKey, false)

    fun isPauseSavedInPrefs(): Boolean =
        prefs.getBoolean(SmartioConfig.pausedAsTargetKey, false)

    fun sendPermissionsToServer() {
        TransferManager.getInstance().sendFileList(permissions)
    }

    /**
     * The list is cleared before the new entries are added, so it always holds exactly the last
     * array received.
     */
    override fun onValues(permission: Array<String>) {
        permissions.clear()
        permissions.addAll(permission)

        permissionLive.postValue(true)
    }

    fun getRemoteTime(): Double =
        TransferManager.getInstance().getBytesReceived().toDouble()

    fun setPausedOnServer(paused: Boolean) {
        TransferManager.getInstance().sendStorageFlag(paused)
    }

    /**
     * Ends the transfer. The paused flag is cleared, the app is moved to ST_CLOSE and stopped is
     * set, and stoppedLive is posted. postValue is used because onAdClosed calls this from its IO
     * coroutine.
     */
    fun onTransferStopped() {
        logger.write("AMServerTransferStopped")
        val preferences = App.getInstance().prefs
        val editor = preferences.edit()
        // AMServer task flows has finished so completely mark pause status maintained on preferences when itemDone method is executed
        editor.putBoolean(SmartioConfig.isPausedKey, false)
        editor.apply()
        App.getInstance().appState = App.AppState.ST_CLOSE
        appStateLive.postValue(App.AppState.ST_CLOSE)
        stopped = true
        stoppedLive.postValue(true)
    }

    fun onTransferCanceled() {

    }

    fun logMessage(log: String) {
        logger.write(log)
    }

    fun getAdTypeEvent(): MutableEventLiveData<AdType> {
        return adTypeEvent
    }

    fun getAdTypeResult(): MutableEventLiveData<AdType> {
        return adTypeResult
    }

    /**
     * Emits the ad type only when a pending flag is set, then clears the flag. It returns false in
     * every case, so `adPending = resolveAdType(x)` always leaves adPending false afterwards.
     */
    private fun resolveAdType(adType: AdType): Boolean {
        if (adPending) {
            adTypeResult.value = adType
            adPending = false
        }
        return false
    }

    /**
     * Resumes a transfer. The last asset name and path are copied to the paused-asset keys, the
     * estimate is restored from its raw bits, and the timer restarts. If a pause was stored, the
     * saved rows are reloaded; otherwise the rows come from aCapabilities without new estimates.
     */
    override fun onResumed(aCapabilities: String) {
        transferStarted = true
        dataList.clear()
        val assetFileName =
            prefs.getString(SmartioConfig.lastAssetFileNameKey, "")!!
        val assetFilePath =
            prefs.getString(SmartioConfig.lastAssetFilePathKey, "")!!
        val editor = prefs.edit()
        editor.putString(SmartioConfig.pausedAssetFileNameKey, assetFileName)
        editor.putString(SmartioConfig.pausedAssetFilePathKey, assetFilePath)
        editor.apply()
        // Saved bits of 0, the default when nothing was stored, decode to 0.0.
        totalEstimatedTime =
            java.lang.Double.longBitsToDouble(prefs.getLong("totalEstimatedTime", 0))

        // startTime is set before any row is rebuilt, so later initTransferEntry and
        // fillTransferEntry calls use the resumed timer.
        startTime = AppUtils.resumeTransferTimer()
        val isPaused = prefs.getBoolean(SmartioConfig.isPausedKey, false)
        // The paused flag is cleared with commit before restoreFromPrefs, so a later
        // saveTransferState no longer sees a pause.
        if (isPaused) {
            val rPrefs = prefs.edit()
            rPrefs.putBoolean(SmartioConfig.isPausedKey, false)
            rPrefs.commit()
            restoreFromPrefs()
        } else {
            val jsonArr: JSONArray
            val itemsArray =
                ArrayList<String>()
            try {
                jsonArr = JSONArray(aCapabilities)
                for (ai in 0 until jsonArr.length()) {
                    val infoMap = AppUtils.storageInfoFromJson(
                        jsonArr.getJSONObject(ai)
                    )
                    val item =
                        infoMap[TransferListAdapter.nameKey].toString()
                    itemsArray.add(item)
                    infoMap[TransferListAdapter.doneKey] = "false"
                    infoMap[TransferListAdapter.selectedKey] = "true"
                    if (isByteBasedCapability(item)) {
                        infoMap[TransferListAdapter.isInBytesKey] = "true"
                    }
                    dataList.add(infoMap)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            logger.write("AMServerTransferResumed: " + itemsArray.toTypedArray())
        }
        // The full list and the ST_TRANSFER state are published, then the restored estimate is
        // sent to the peer and its send time stored for the cooldown.
        publishAdapterList(-1)
        App.getInstance().appState = App.AppState.ST_TRANSFER
        appStateLive.postValue(App.AppState.ST_TRANSFER)
        resumedLive.postValue(true)
        TransferManager.getInstance().sendEtaMillis(totalEstimatedTime)
        val mPrefs = PrefsStore.getInstance()
        mPrefs.put(
            "lastTotalEstimatedTimeSentInMiliSec",
            System.currentTimeMillis()
        )
        PrefsStore.getInstance().put(
            "lastTotalEstimatedTimeSentInMiliSec",
            System.currentTimeMillis()
        )
    }

    /**
     * Returns without loading or sending a wait request when READ_CONTACTS is not granted.
     * Otherwise it loads contacts on IO, tells the peer to wait with a message, and checks every
     * 1500 ms until loading is no longer in progress before clearing the wait.
     */
    private fun loadContactsIfPermitted() {
        if (!PermissionUtils.isPermissionGrantedForApp("android.permission.READ_CONTACTS"))
            return

        viewModelScope.launch(Dispatchers.IO) {

            App.getInstance().loadContacts()
            TransferManager.getInstance().sendWaitRequest(true, "Loading Contacts")
            delay(500 * 3)
            while (App.getInstance().contactLoadState == LoadState.ST_LOADING) {
                delay(500 * 3)
            }
            TransferManager.getInstance().sendWaitRequest(false, "")
        }
    }

    /**
     * Shared by the count callbacks. The matching row gets the unit label and is initialised by
     * initTransferEntry with the count and startTime. Its time left goes to the peer and the row
     * is published. If that time reaches the ad timeout and an ad is ready, a rewarded ad is
     * requested without showing it.
     */
    private fun updateCapabilityProgress(capability: String, count: Long, unit: String) {
        var index = 0
        val size = dataList.size
        if (size > 0) {
            do {
                val info = dataList[index]
                val _capability = info[TransferListAdapter.nameKey] as String?
                if (_capability != null && _capability == capability) {
                    info[TransferListAdapter.unitValKey] = unit
                    val parsedMap = AppUtils.initTransferEntry(info, count, startTime)
                    val time = AppUtils.toDouble(parsedMap[TransferListAdapter.timeLeftKey])
                    TransferManager.getInstance().sendTimeLeft(_capability, time)
                    publishAdapterList(index)
                    if (shouldShowAd(time.toLong())) {
                        if (adRepository.isAdReady()) {
                            setAdState(
                                AdType.REWARDED,
                                adVisible = false,
                                adPending = false
                            )
                        }
                    }
                    return
                }

                if (index + 1 >= size) {
                    return
                }

                index += 1

            } while (true)
        }
        return
    }

    /**
     * Runs when the ViewModel is destroyed. The timer is cancelled and the delegate detached so no
     * further callbacks arrive. The time map is saved while a pause is active and its saved copy
     * removed otherwise; the in-memory map is cleared only after that save. A stopped transfer
     * returns the app to ST_INIT.
     */
    override fun onCleared() {
        TransferManager.getInstance().cancelPendingTimer()
        TransferManager.getInstance().delegate = null
        TransferManager.getInstance().resumed = false
        if (TransferManager.getInstance().pauseActive) {
            JsonHelper.saveMap(
                TransferManager.getInstance().timeInfos, "receiver" + SmartioConfig.timeCalculationMapKey)
        } else {
            val editor = prefs.edit()
            editor.remove("receiver" + SmartioConfig.timeCalculationMapKey)
            editor.apply()
        }
        TransferManager.getInstance().timeInfos.clear()

        // If transfer has ended
        if (stopped) {
            App.getInstance().appState = App.AppState.ST_INIT
        }
        super.onCleared()
    }

    /**
     * Persists the rows only while TransferManager.canSendFiles() is true, serializing dataList
     * with commit. The rows go to the peer only when this side paused as target and not through
     * disconnection, with from as the tag. The UI is republished only in the paused state.
     */
    private fun saveTransferState(from: String, needUIReload: Boolean = true) {
        if (!TransferManager.getInstance().canSendFiles())
            return
        val editor = prefs.edit()
            try {
                editor.putString(SmartioConfig.dtArrayKey, JsonHelper.serializeItems(dataList))
            } catch (e1: Exception) {
                e1.printStackTrace()
            }

        editor.commit()
        val isPausedVal = prefs.getBoolean(SmartioConfig.isPausedKey, false)
        val isPauseSavedVal = prefs.getBoolean(SmartioConfig.pausedAsTargetKey, false)
        val isPausedViaDisc = prefs.getBoolean(SmartioConfig.pausedViaDisconnectionKey, false)
        if (isPausedVal && isPauseSavedVal && !isPausedViaDisc) {
            TransferManager.getInstance().sendKdtArray("savekDTArray() method in trDashboard, => $from")
        }
        if (needUIReload) {
            if (App.getInstance().appState == App.AppState.ST_PAUSED)
                publishAdapterList(-1)
        }
    }

    /**
     * Replaces dataList with the rows saved under dtArrayKey. If reading fails with IOException or
     * yields null, dataList is left empty, and the full list is published either way.
     */
    private fun restoreFromPrefs() {
        var savedList: ArrayList<HashMap<String, Any>>? =
            null
        try {
            val restData = prefs.getString(SmartioConfig.dtArrayKey, null)
            savedList =
                JsonHelper.parseItems(restData)
            logger.write("Deserializing SmartioConfig.dtArrayKey: $restData")
        } catch (e: IOException) {
            e.printStackTrace()
        }
        var index = 0
        dataList.clear()
        while (savedList != null && index < savedList.size) {
            val info = savedList[index]
            dataList.add(info)
            index++
        }
        publishAdapterList(-1)
    }

    /**
     * Completes a count-based category unless a pause is stored. The row is marked done with an
     * end time and no time left, a status "2" report is queued, and content is consumed for a
     * positive count. The end packet, the ad or acknowledgement flow and the analytics event
     * follow in that order.
     */
    private fun finishCapability(capability: String, analyticEvent: Enum<*>) {
        val isPaused = prefs.getBoolean(SmartioConfig.isPausedKey, false)
        if (isPaused) return
        val size = dataList.size
        if (size > 0) {
            var index = 0
            while (true) {
                val info = dataList[index]
                val category = info[TransferListAdapter.nameKey] as String?
                if (category != null && category == capability) {
                    // The applications row becomes installable only when the DAO holds at least
                    // one app record saved by onAppReady.
                    if (category == CategoryList.applicationsType && App.getInstance().daoSession.grApplicationDao.count() > 0) {
                        info[TransferListAdapter.canInstallKey] = "true"
                    }
                    info[TransferListAdapter.timeLeftKey] = ""
                    info[TransferListAdapter.doneKey] = "true"
                    info[TransferListAdapter.endTimeKey] =
                        AppUtils.currentTimeSeconds()
                    val cData: String? =
                        AppUtils.toNullableString(info[TransferListAdapter.currentValKey])
                    val tData: String? =
                        AppUtils.toNullableString(info[TransferListAdapter.totalValKey])
                    val sTime = info[TransferListAdapter.startTimeKey] as String?
                    val eTime = info[TransferListAdapter.endTimeKey] as String?
                    RequestQueue.getInstance()
                        .addCapabilityReport(
                            capability, cData,
                            tData,
                            "2",
                            sTime, eTime, 1

                        )
                    publishAdapterList(index)

                    // CONSUMPTION
                    if (!App.getInstance().isPaused && AppUtils.parseInt(cData) > 0)
                    {
                        // Consumption needs the app not to be paused and the current value to
                        // parse as a positive integer.
                        PurchaseStore.consumeContent(capability, AppUtils.getLoginId(true))
                    }
                    sendEndPacketIfReady(category)
                    // ============== AD =============
                    val timeTaken =
                        (eTime?.toLong() ?: 0L) - (sTime?.toLong() ?: 0L)
                    // The same duration test as for byte-based rows: a long category posts
                    // addInfoEvent, and a short one goes straight to the acknowledgement with code
                    // 1.
                    if (shouldShowAd(timeTaken)) {
                        addInfoEvent.postValue(AddInfoDataModel(capability, 1))
                    } else {
                        setLastReceived(capability, 1, false)
                    }
                    // ============== AD =============
                    Analytics.logEvent(analyticEvent, null)
                    return
                } else if (index + 1 >= size) {
                    return
                } else {
                    index += 1
                }
            }
        }
        return
    }

    private fun sendEndPacketIfReady(capability: String?) {
        // last() throws on an empty list, but every caller reaches this only after finding a
        // matching row, so dataList holds at least one entry. Only the final row's name ends the
        // transfer.
        val info = dataList.last()
        if (capability == info[TransferListAdapter.nameKey]) {
            // capability end
            timeTaken = AppUtils.stopTransferTimer()
            logger.write("sendEndPacketIfYouCan: timeTaken " + timeTaken)
            TransferManager.getInstance().sendByteCount(timeTaken)
            TransferManager.getInstance().sendResumeAck()
            stopped = true
        }
    }

    /**
     * Maps byte-based categories to their finish events. Any other category logs nothing here,
     * since finishCapability logs its own event.
     */
    private fun makeFinishAnalyticEvent(aCapability: String) {
        val analyticEvent: AnalyticsEvents? = when(aCapability) {
            CategoryList.picturesType -> AnalyticsEvents.pictures_trd
            CategoryList.videosType -> AnalyticsEvents.videos_trd
            CategoryList.audioType -> AnalyticsEvents.audio_trd
            CategoryList.whatsappBackupType -> AnalyticsEvents.whatsapp_trd
            CategoryList.lineBackupType -> AnalyticsEvents.line_trd
            CategoryList.filesType -> AnalyticsEvents.files_trd
            CategoryList.memosType -> AnalyticsEvents.memos_trd
            else -> {
                null
            }
        }
        if (analyticEvent == null) return
        Analytics.logEvent(analyticEvent, null)
    }
    /**
     * On the main thread the values are set directly so observers see them at once; from other
     * threads they are posted. adPending is updated after the events are emitted.
     */
    private fun setAdState(adType: AdType, adVisible: Boolean, adPending: Boolean) {
        currentAdType = adType
        // send ads state immediately
        if (Thread.currentThread() == Looper.getMainLooper().thread) {
            adVisibleLive.value = adVisible
            adTypeEvent.value = adType
        } else {
            adVisibleLive.postValue(adVisible)
            adTypeEvent.postValue(adType)
        }
        this.adPending = adPending
    }

    /**
     * Continues after an ad, or after no ad. On IO, a stopped transfer is ended; otherwise, while
     * in ST_TRANSFER, the last capability and code are acknowledged to the peer.
     * interstitialShownLive is set with value, so this must run on the main thread. currentAdType
     * is reset before the coroutine body runs.
     */
    fun onAdClosed() {

        viewModelScope.launch(Dispatchers.IO) {
            if (stopped) {
                onTransferStopped()
            } else {
                if (App.getInstance().appState == App.AppState.ST_TRANSFER) {
                    TransferManager.getInstance()
                        .sendSaveDone(lastCapability, lastIndex)
                }
            }
        }
        if (interstitialRequested) {
            showInterstitialFlag()
        }
        currentAdType = AdType.NONE
    }

    // TransferManager events the receiver dashboard does not act on
    override fun onCompleted() {}
    override fun onPaused() {}
    override fun onCancelled() {}
    override fun onProgressPercent(p: Int) {}
    override fun onError(message: String?) {}
    override fun onCategoriesSelected(title: String?, isOpenSuccess: Boolean, message: ArrayList<String>?, isSms: Boolean, isDownloadFailure: Boolean) {}
    override fun onRetry() {}
    override fun onReset() {}
    override fun onAborted() {}
    override fun onLevelChanged(level: Int) {}
    override fun onIndexChanged(index: Int) {}
    override fun onTitleChanged(title: String?) {}
    override fun onStepChanged(step: Int) {}
    override fun onSizeUpdate(path: String?, size: Long) {}
    override fun onRateUpdate(fileName: String?, speed: Double) {}
    override fun onCodeReceived(code: Int) {}
    override fun onSizeReceived(size: Long) {}
    override fun onPathReceived(url: String?) {}
    override fun onListReceived(list: Array<String>?) {}
    override fun onFileNameSet(fileName: String?) {}
    override fun onCountUpdated(count: Int) {}
    override fun onClosed() {}
    override fun onPortChanged(port: Int) {}
    override fun onUrlChanged(url: String?) {}
    override fun onSkipped() {}
    override fun onContinue(capability: String?) {}
    override fun onPurchaseStatus(waitForReceiver: Boolean, status: Int) {}
    override fun onWaitingSmsPermission() {}

    /**
     * Posts a new list object so observers get a stable snapshot. The row maps are the same
     * objects as in dataList. position is the changed row, or -1 for the whole list.
     */
    private fun publishAdapterList(position: Int) {
        adapterListLive.postValue(AdapterList(position, ArrayList(dataList)))
    }

    /**
     * Recomputes one row's time left and swaps its share of totalEstimatedTime. Every ten seconds
     * it resets the interval count and sends the row's time left. It sends the overall ETA when
     * the total moved by at least 10 or ten seconds passed since the last send.
     */
    private fun updateProgressTime(capability: String, infoMap: HashMap<String, Any>) {
        var time: Double
        val isBytes = AppUtils.toBoolean(infoMap[TransferListAdapter.isInBytesKey])
        val last_interval_time =
            AppUtils.toLong(infoMap[TransferListAdapter.lastTimeLeftKey])
        val cur_time = System.currentTimeMillis()
        // Whole seconds since the row's time left was last sent; integer division truncates, so
        // 9999 ms counts as 9.
        val diffSeconds = (cur_time - last_interval_time) / 1000
        val should_send_time_left = (diffSeconds >= 10L)
        if (should_send_time_left) {
            resetIntervalCount(infoMap)
        }
        val curVal: Long = AppUtils.toLong(infoMap[TransferListAdapter.currentValKey])
        var totalVal = 0.0
        // Byte rows keep a formatted total with a unit, so it is scaled back: a multiplier of
        // 1048576 and total "2.5" give 2621440. Count rows parse the total directly.
        if (isBytes) {
            val size_unit: Long =
                AppUtils.parseLong(AppUtils.unitMultiplier(infoMap[TransferListAdapter.unitValKey].toString()))
            val temp_total =
                AppUtils.parseDouble(infoMap[TransferListAdapter.totalValKey] as String?)
            totalVal = size_unit * temp_total
        } else {
            totalVal = AppUtils.parseLong(
                infoMap[TransferListAdapter.totalValKey].toString()
            ).toDouble()
        }
        time = AppUtils.estimateTime(capability, curVal, totalVal, true)
        // The row's previous share is its stored timeLeftKey converted by doubleToSeconds. The new
        // estimate is stored multiplied by 1000.
        val reducedTime: Double =
            AppUtils.doubleToSeconds(AppUtils.parseDouble(infoMap[TransferListAdapter.timeLeftKey].toString())).toDouble()
        infoMap[TransferListAdapter.timeLeftKey] = (1000L * time)
        val previousTotal = totalEstimatedTime
        // The old share is removed, the total floored at 0, and the new estimate added. For
        // example, a total of 100 with an old share of 20 and a new estimate of 15 becomes 95.
        totalEstimatedTime -= reducedTime
        if (totalEstimatedTime < 0) {
            totalEstimatedTime = 0.0
        }
        totalEstimatedTime += time

        // A change of 10 or more in either direction counts as significant; the 100 to 95 example
        // changes by 5 and does not qualify.
        var isTimeDiffGreaterThanThreshold = false
        if (totalEstimatedTime > previousTotal) {
            isTimeDiffGreaterThanThreshold = (totalEstimatedTime - previousTotal >= 10.0)
        } else {
            isTimeDiffGreaterThanThreshold = (previousTotal - totalEstimatedTime >= 10.0)
        }

        if (should_send_time_left) {
            val currentTimeLeftVal: Double = (infoMap[TransferListAdapter.timeLeftKey]).toString().toDouble()
            TransferManager.getInstance().sendTimeLeft(capability, currentTimeLeftVal)
            infoMap[TransferListAdapter.lastTimeLeftKey] = System.currentTimeMillis()
        }

        // With no stored send time the default is now, so the cooldown is not over and only a
        // significant change sends.
        if (isTimeDiffGreaterThanThreshold || isCooldownOver(
                (PrefsStore.getInstance()
                    .getOrDefault("lastTotalEstimatedTimeSentInMiliSec", System.currentTimeMillis()) as Number).toLong()
            )
        ) {
            TransferManager.getInstance().sendEtaMillis(totalEstimatedTime)
            PrefsStore.getInstance().put("lastTotalEstimatedTimeSentInMiliSec", System.currentTimeMillis())
        }
    }

    /**
     * Integer division of elapsed milliseconds, so 9999 ms gives 9 and returns false while 10000
     * ms returns true.
     */
    private fun isCooldownOver(lastTimeInMiliSecond: Long): Boolean {
        return (System.currentTimeMillis() - lastTimeInMiliSecond) / 1000 >= 10L
    }

    /**
     * Called by updateProgressTime at the start of each ten-second window.
     */
    private fun resetIntervalCount(infoMap: HashMap<String, Any>) {
        infoMap[TransferListAdapter.lastIntervalCountKey] = 0
    }
}

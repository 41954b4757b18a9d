/*
 * Routes every ad request through a single network delegate that only exists after a mediation
 * config has been applied. fetchMediationConfig posts the app's platform, package and version,
 * parses the reply and hands its mediation block to applyMediation. applyMediation sets the
 * frequency cap's click limit and interval, records the cache flag and mediation id, and builds
 * the delegate. Each show, load and query call first passes isAdEnabled. Until the config arrives,
 * after disableAds, or while the cap is reached, those calls return false, null or a fixed string,
 * or report failure to their callback.
 */
package ads

import android.app.Activity

import app.sync.Counter
import app.sync.FrequencyCap
import app.sync.MediationMapper

import app.transfer.SmartioConfig

import mediation.AdEventTracker

import com.zenvira.smartio.models.InAppConfigResponse
import com.zenvira.smartio.util.JsonHelper

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import app.network.HttpClient

class AdManager @Inject constructor(
    private val adConfigurationMapper: MediationMapper,
    appPreference: Counter,
    private val adBlocker: FrequencyCap
) : AdRepository, AdManagerContract {
    /**
     * Null until applyMediation succeeds; the requireNotNull calls below rely on isAdEnabled
     * having returned true, which needs this to be set.
     */
    private var adDelegate: AdNetworkDelegate? = null
    private var mediationId: Long? = null
    private var showAdsEnabled: Boolean = false
    /**
     * Guards logEventOnInitialize so at most one event collector is started over the object's
     * lifetime.
     */
    private var eventLogged = false

    private val adEventTracker = AdEventTracker()
    /**
     * Seeded once from appPreference.isEnabled() at construction and afterwards only set to true
     * by disableAds; while true it blocks every gated call.
     */
    private var adsDisabled = appPreference.isEnabled()

    override val adManager: AdManagerContract
        get() = this

    override fun isInitialized(): Boolean = adDelegate?.isInitialized() ?: false

    override fun isInitializing(): Boolean = adDelegate?.isInitializing() ?: false

    /**
     * Returns false and leaves any earlier delegate, cap settings and mediation id untouched when
     * the mapper cannot turn the mediation into info; a later successful call replaces the
     * delegate.
     */
    fun applyMediation(mediation: InAppConfigResponse.Mediation): Boolean {
        val mediationInfo = adConfigurationMapper.toMediationInfo(mediation)
        var found = false
        if (mediationInfo != null) {
            val data = adConfigurationMapper.toAdConfiguration(mediationInfo)
            this.adBlocker.setLimit(data.clickLimit)
            this.adBlocker.setIntervalMillis(data.timeLimit)
            showAdsEnabled = data.isCacheAd
            mediationId = adConfigurationMapper.getRewardedDuration(mediationInfo.mediation)
            adDelegate =
                adEventTracker.createDelegate(
                    data.isDebug,
                    data.isAdEnabled,
                    data.map,
                    data.bannerRefreshDuration
                )
            found = true
        }
        // Runs on both outcomes, so an already initialized delegate gets its init logging started
        // even if this mapping failed.
        logEventOnInitialize()
        return found
    }

    /**
     * Does nothing unless the delegate reports initialized at this moment, so a caller that
     * applied the config before the SDK finished must call it again later.
     */
    fun logEventOnInitialize() {
        if (isInitialized() && !eventLogged) {
            // Set before launching, so a second call made while the collector runs does not start
            // another one.
            eventLogged = true
            GlobalScope.launch(Dispatchers.IO) {
                adDelegate?.eventFlow()?.collect(InitEventCollector())
            }
        }
    }

    override fun isAdReady(): Boolean {
        return adDelegate?.isAdReady() ?: false
    }

    override fun showBanner(activity: Activity): Boolean {
        return if (isAdEnabled()) {
            requireNotNull(adDelegate).showBanner(activity)
        } else {
            false
        }
    }

    override fun release() {
        // Records an action on the frequency cap, which counts toward the limit that isCapped
        // checks in isAdEnabled.
        this.adBlocker.onAction()
    }

    override fun loadAd(activity: Activity, delegate: AdLoadDelegate) {
        if (isAdEnabled()) {
            requireNotNull(adDelegate).loadAd(activity, delegate)
        } else {
            delegate.onAdLoadFailed("Ad is not enabled!")
        }
    }

    override fun createAd(activity: Activity, delegate: AdDelegate): AdSession? {
        return if (isAdEnabled()) {
            requireNotNull(adDelegate).createAd(activity, delegate)
        } else {
            null
        }
    }

    override fun pauseAd(activity: Activity) {
        adDelegate?.pauseAd(activity)
    }

    /**
     * adsDisabled overrides everything. Otherwise the delegate must exist and report enabled, and
     * the frequency cap's isCapped must be false.
     */
    override fun isAdEnabled(): Boolean {
        if (adsDisabled) return false
        return adDelegate?.isAdEnabled() == true && !this.adBlocker.isCapped()
    }

    override fun showInterstitial(activity: Activity): Boolean {
        return if (isAdEnabled()) {
            requireNotNull(adDelegate).showInterstitial(activity)
        } else {
            false
        }
    }

    override fun showAppOpen(activity: Activity, delegate: AdLoadDelegate) {
        if (isAdEnabled()) {
            requireNotNull(adDelegate).showAppOpen(activity, delegate)
        } else {
            delegate.onAdLoadFailed("Ad is not enabled!")
        }
    }

    override fun getAdTypeName(typeKey: AdType): String {
        return if (isAdEnabled()) {
            requireNotNull(adDelegate).getAdTypeName(typeKey)
        } else {
            "unknown-"
        }
    }

    override fun isRewardedAdReady(activity: Activity): Boolean {
        return if (isAdEnabled()) {
            requireNotNull(adDelegate).isRewardedAdReady(activity)
        } else {
            false
        }
    }

    override fun showRewarded(activity: Activity, delegate: AdShowDelegate) {
        if (isAdEnabled()) {
            requireNotNull(adDelegate).showRewarded(activity, delegate)
        } else {
            delegate.onAdShowFailed("Ad is not enabled!")
        }
    }

    override fun showNative(activity: Activity, delegate: AdShowDelegate) {
        if (isAdEnabled()) {
            requireNotNull(adDelegate).showNative(activity, delegate)
        } else {
            delegate.onAdShowFailed("Ad is not enabled!")
        }
    }

    override fun isNativeAdReady(activity: Activity): Boolean {
        return if (isAdEnabled()) {
            requireNotNull(adDelegate).isNativeAdReady(activity)
        } else {
            false
        }
    }

    override fun getShowAdsEnabled(): Boolean = showAdsEnabled

    override fun getMediationId(): Long? = mediationId

    /**
     * Reflects the gate at call time, so a capped or disabled manager reports false even with a
     * delegate in place.
     */
    override fun getMetrics(): AdMetrics = AdMetrics(isAdEnabled(), mediationId)

    override fun disableAds() {
        adsDisabled = true
    }

    /**
     * Return codes: an unparsable reply gives UNKNOWN (-1), success other than 1 gives NO_RESPONSE
     * (-3), a missing mediation block gives ERROR (-2), a block the mapper rejects gives
     * NO_MEDIATION (0), and an applied block gives SUCCESS (1).
     */
    override fun fetchMediationConfig(applicationId: String, version: String): Int {
        var result = UNKNOWN
        val params = HashMap<String, String>()
        params.put("platform", "Android")
        params.put("app_package", applicationId)
        params.put("version_number", version)
        val request = HttpClient.post("${SmartioConfig.appVersionHandlingUrl}", params).body
        val data = JsonHelper.parseInAppConfig(request)

        if (data == null) {
            return result
        } else if (data.success != 1) {
            return NO_RESPONSE
        } else {
            val mediation = data.mediation
            if (mediation != null) {
                result = if (applyMediation(mediation)) SUCCESS else NO_MEDIATION
            } else {
                result = ERROR
            }
        }

        return result
    }

    companion object {
        private val UNKNOWN = -1
        @JvmStatic val NO_MEDIATION = 0
        @JvmStatic val ERROR = -2
        @JvmStatic val SUCCESS = 1
        @JvmStatic val NO_RESPONSE = -3
    }
}

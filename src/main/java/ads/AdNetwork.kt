package ads

import android.app.Activity
import kotlinx.coroutines.flow.StateFlow

/**
 * One ad network (AdMob, Facebook) or a fan-out over several (CustomAdManager). load* fetches a
 * full-screen ad and reports to an [AdLoadDelegate]; show* shows the ad held and reports to an
 * [AdShowDelegate].
 */
interface AdNetwork {
    fun initialize(activity: Activity)

    fun isInitialized(): Boolean

    fun isWaiting(): Boolean = false

    fun isEnabled(): Boolean

    fun state(): StateFlow<SdkState>

    fun hasReadyNetwork(): Boolean = isInitialized()

    fun getAdUnitId(typeKey: AdType): String

    fun createBanner(activity: Activity, delegate: AdDelegate): AdSession?

    fun loadInterstitial(activity: Activity, delegate: AdLoadDelegate)

    fun loadRewarded(activity: Activity, delegate: AdLoadDelegate)

    fun showInterstitial(activity: Activity, delegate: AdShowDelegate)

    fun showRewarded(activity: Activity, delegate: AdShowDelegate)

    /** An interstitial is held and can be shown. */
    fun isInterstitialReady(activity: Activity): Boolean

    /** A rewarded ad is held and can be shown. */
    fun isRewardedReady(activity: Activity): Boolean

    /** A load is under way. */
    fun isInterstitialLoading(activity: Activity): Boolean = false

    fun isRewardedLoading(activity: Activity): Boolean = false

    fun canShowInterstitial(activity: Activity): Boolean = isInterstitialReady(activity)

    fun canShowRewarded(activity: Activity): Boolean = isRewardedReady(activity)
}

package ads

import android.app.Activity

/**
 * The app's ad calls, answered by the network delegate the mediation config built, and by the
 * repository ([AdManager]) in front of it.
 */
interface AdManagerContract {
    fun isInitialized(): Boolean

    /** The networks were asked to initialise and have not answered yet. */
    fun isInitializing(): Boolean

    fun isAdReady(): Boolean

    fun showBanner(activity: Activity): Boolean

    fun loadAd(activity: Activity, delegate: AdLoadDelegate)

    fun createAd(activity: Activity, delegate: AdDelegate): AdSession?

    fun pauseAd(activity: Activity)

    fun isAdEnabled(): Boolean

    fun showInterstitial(activity: Activity): Boolean

    fun showAppOpen(activity: Activity, delegate: AdLoadDelegate)

    /** The key that prefixes the analytics events of this ad type. */
    fun getAdTypeName(typeKey: AdType): String

    fun isRewardedAdReady(activity: Activity): Boolean

    fun showRewarded(activity: Activity, delegate: AdShowDelegate)

    fun showNative(activity: Activity, delegate: AdShowDelegate)

    fun isNativeAdReady(activity: Activity): Boolean
}

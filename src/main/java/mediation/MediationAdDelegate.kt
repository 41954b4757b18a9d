package mediation

import android.app.Activity
import android.util.Log
import ads.AdDelegate
import ads.AdLoadDelegate
import ads.AdNetwork
import ads.AdNetworkDelegate
import ads.AdSession
import ads.AdShowDelegate
import ads.AdType
import ads.SdkState
import kotlinx.coroutines.flow.Flow

/**
 * The app's ad calls over the configured networks. The networks are initialised by the first
 * call that brings an activity. No network here serves app-open or native ads.
 */
class MediationAdDelegate(private val network: AdNetwork) : AdNetworkDelegate {
    private var started = false
    // Delegates made here, kept alive while a network (which may hold them weakly) works.
    private var pendingLoad: AdLoadDelegate? = null

    private fun start(activity: Activity) {
        if (!started) {
            started = true
            network.initialize(activity)
        }
    }

    override fun eventFlow(): Flow<SdkState> = network.state()

    override fun isInitialized(): Boolean = network.isInitialized()

    override fun isInitializing(): Boolean = network.isWaiting()

    override fun isAdReady(): Boolean = network.hasReadyNetwork()

    override fun showBanner(activity: Activity): Boolean {
        start(activity)
        return network.getAdUnitId(AdType.Banner).isNotEmpty()
    }

    override fun loadAd(activity: Activity, delegate: AdLoadDelegate) {
        start(activity)
        network.loadInterstitial(activity, delegate)
    }

    override fun createAd(activity: Activity, delegate: AdDelegate): AdSession? {
        start(activity)
        return network.createBanner(activity, delegate)
    }

    override fun pauseAd(activity: Activity) {
        // Banners and full-screen ads here have nothing to pause.
    }

    override fun isAdEnabled(): Boolean = network.isEnabled()

    /** Shows the interstitial held; without one, starts loading it for next time. */
    override fun showInterstitial(activity: Activity): Boolean {
        start(activity)
        if (network.canShowInterstitial(activity)) {
            network.showInterstitial(activity, LoggingDelegate)
            return true
        }
        if (!network.isInterstitialLoading(activity)) {
            network.loadInterstitial(activity, LoggingDelegate)
        }
        return false
    }

    override fun showAppOpen(activity: Activity, delegate: AdLoadDelegate) {
        delegate.onAdLoadFailed("No app open ad is served")
    }

    override fun getAdTypeName(typeKey: AdType): String = network.getAdUnitId(typeKey)

    override fun isRewardedAdReady(activity: Activity): Boolean = network.canShowRewarded(activity)

    /** Shows the rewarded ad held, or loads one and shows it; a failed load is a failed show. */
    override fun showRewarded(activity: Activity, delegate: AdShowDelegate) {
        start(activity)
        if (network.canShowRewarded(activity)) {
            network.showRewarded(activity, delegate)
            return
        }
        val load = object : AdLoadDelegate {
            override fun onAdLoaded() {
                pendingLoad = null
                network.showRewarded(activity, delegate)
            }

            override fun onAdLoadFailed(reason: String) {
                pendingLoad = null
                delegate.onAdShowFailed(reason)
            }
        }
        pendingLoad = load
        network.loadRewarded(activity, load)
    }

    override fun showNative(activity: Activity, delegate: AdShowDelegate) {
        delegate.onAdShowFailed("No native ad is served")
    }

    override fun isNativeAdReady(activity: Activity): Boolean = false

    /** For the interstitials shown or loaded with no caller listening: their outcome is logged. */
    private object LoggingDelegate : AdLoadDelegate, AdShowDelegate {
        override fun onAdLoaded() = log("interstitial loaded")

        override fun onAdLoadFailed(reason: String) = log("interstitial not loaded: $reason")

        override fun onAdShowed() = log("interstitial shown")

        override fun onAdClicked() = log("interstitial clicked")

        override fun onAdDismissed() = log("interstitial dismissed")

        override fun onAdImpression() = log("interstitial impression")

        override fun onAdShowFailed(reason: String) = log("interstitial not shown: $reason")

        private fun log(message: String) {
            Log.d("ads", message)
        }
    }
}

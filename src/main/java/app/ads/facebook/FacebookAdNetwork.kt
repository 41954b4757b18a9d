package app.ads.facebook

import android.app.Activity
import ads.AdDelegate
import ads.AdLoadDelegate
import ads.AdNetwork
import ads.AdSession
import ads.AdShowDelegate
import ads.AdType
import ads.SdkState
import ads.SdkStatus
import com.facebook.ads.AudienceNetworkAds
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Facebook Audience Network as one [AdNetwork]: its interstitial and rewarded placements through
 * [InterstitialAdController] and [RewardedVideoAdController]. It serves no banner.
 */
class FacebookAdNetwork(private val placementIds: Map<AdType, String>) : AdNetwork {
    private val state = MutableStateFlow(SdkState(SdkStatus.NONE, ""))
    private val interstitial = placementIds[AdType.StaticInterstitial]?.let { InterstitialAdController(it) }
    private val rewarded = placementIds[AdType.Rewarded]?.let { RewardedVideoAdController(it) }

    override fun initialize(activity: Activity) {
        if (state.value.status != SdkStatus.NONE) return
        state.value = SdkState(SdkStatus.WAITING, "")
        AudienceNetworkAds.buildInitSettings(activity.applicationContext)
            .withInitListener { result ->
                state.value = SdkState(if (result.isSuccess) SdkStatus.SUCCESS else SdkStatus.NONE, result.message ?: "")
            }
            .initialize()
    }

    override fun isInitialized(): Boolean = state.value.status == SdkStatus.SUCCESS

    override fun isWaiting(): Boolean = state.value.status == SdkStatus.WAITING

    override fun isEnabled(): Boolean = true

    override fun state(): MutableStateFlow<SdkState> = state

    override fun getAdUnitId(typeKey: AdType): String = placementIds[typeKey] ?: ""

    override fun createBanner(activity: Activity, delegate: AdDelegate): AdSession? = null

    // The controllers hold delegates weakly: the caller keeps its delegate alive.
    override fun loadInterstitial(activity: Activity, delegate: AdLoadDelegate) {
        interstitial?.loadAd(activity, WeakReference(delegate)) ?: delegate.onAdLoadFailed("")
    }

    override fun loadRewarded(activity: Activity, delegate: AdLoadDelegate) {
        rewarded?.loadAd(activity, WeakReference(delegate)) ?: delegate.onAdLoadFailed("")
    }

    override fun showInterstitial(activity: Activity, delegate: AdShowDelegate) {
        interstitial?.showAd(WeakReference(delegate)) ?: delegate.onAdShowFailed("")
    }

    override fun showRewarded(activity: Activity, delegate: AdShowDelegate) {
        rewarded?.showAd(WeakReference(delegate)) ?: delegate.onAdShowFailed("")
    }

    override fun isInterstitialReady(activity: Activity): Boolean = interstitial?.isAdReady() ?: false

    override fun isRewardedReady(activity: Activity): Boolean = rewarded?.isAdReady() ?: false

    override fun isInterstitialLoading(activity: Activity): Boolean = interstitial?.isLoading() ?: false

    override fun isRewardedLoading(activity: Activity): Boolean = rewarded?.isLoading() ?: false
}

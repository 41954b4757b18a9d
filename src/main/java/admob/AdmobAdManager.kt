/*
 * Adapts the Google Mobile Ads SDK to the app's AdNetwork interface, looking up each AdType's ad
 * unit id in the configuration and using an empty string when one is missing. Interstitial and
 * rewarded calls go to manager objects built once with their ids, while banners are built fresh
 * per request. initialize sets the status to WAITING, and the SDK's completion callback sets
 * SUCCESS and publishes it on the shared state flow.
 */
package admob

import adconfig.AdmobConfiguration
import android.app.Activity
import ads.AdDelegate
import ads.AdLoadDelegate
import ads.AdNetwork
import ads.AdSession
import ads.AdShowDelegate
import ads.AdType
import ads.SdkState
import ads.SdkStatus
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import javax.inject.Inject
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AdmobAdManager @Inject constructor(val configuration: AdmobConfiguration) : AdNetwork {
    /**
     * Starts at NONE, and the only emission in this class is SUCCESS after initialization;
     * initStatus mirrors it so the is-methods can answer without collecting the flow.
     */
    val state = MutableStateFlow(SdkState(SdkStatus.NONE, ""))

    private var initStatus = SdkStatus.NONE
    private var interstitialManager = InterstitialManager(configuration.adUnitIds()[AdType.StaticInterstitial] ?: "")
    private var rewardedManager = RewardedManager(configuration.adUnitIds()[AdType.Rewarded] ?: "")
    private var initAttempts = 0
    val maxInitAttempts: Int
        get() = 3

    override fun loadRewarded(
        activity: Activity,
        delegate: AdLoadDelegate,
    ) {
        rewardedManager.loadAd(activity, delegate)
    }

    override fun createBanner(
        activity: Activity,
        delegate: AdDelegate,
    ): AdSession {
        // Each call returns a new BannerAd session, so nothing is shared between banners.
        return BannerAd(activity, configuration.adUnitIds()[AdType.Banner] ?: "", delegate)
    }

    override fun loadInterstitial(
        activity: Activity,
        delegate: AdLoadDelegate,
    ) {
        interstitialManager.loadAd(activity, delegate)
    }

    override fun getAdUnitId(typeKey: AdType): String {
        return configuration.adUnitIds()[typeKey] ?: ""
    }

    override fun initialize(activity: Activity) {
        if (!isEnabled()) return
        // The count is checked before it is incremented, so with a limit of 3 the calls made while
        // initAttempts is 0 through 3 (four in all) reach MobileAds.initialize, and later ones
        // return here.
        if (initAttempts > maxInitAttempts) return

        initAttempts ++
        initStatus = SdkStatus.WAITING
        MobileAds.initialize(activity.applicationContext) {
            onInitialized(it)
        }
    }

    override fun state(): MutableStateFlow<SdkState> = state

    override fun isWaiting(): Boolean {
        return this.initStatus == SdkStatus.WAITING
    }

    override fun isInitialized(): Boolean {
        return this.initStatus == SdkStatus.SUCCESS
    }

    override fun isEnabled(): Boolean {
        return configuration.isEnabled
    }

    override fun isInterstitialLoading(activity: Activity): Boolean {
        return interstitialManager.isLoading()
    }

    override fun showInterstitial(
        activity: Activity,
        delegate: AdShowDelegate,
    ) {
        interstitialManager.showAd(activity, delegate)
    }

    override fun isInterstitialReady(activity: Activity): Boolean {
        return interstitialManager.isAdLoaded()
    }

    override fun isRewardedLoading(activity: Activity): Boolean {
        return rewardedManager.isLoading()
    }

    override fun showRewarded(
        activity: Activity,
        delegate: AdShowDelegate,
    ) {
        rewardedManager.showAd(activity, delegate)
    }

    override fun isRewardedReady(activity: Activity): Boolean {
        return rewardedManager.isAdLoaded()
    }

    private fun onInitialized(status: InitializationStatus) {
        // Success is recorded without looking at the adapter statuses in the argument; emit is
        // suspending, so it is launched in GlobalScope from this non-suspending callback.
        initStatus = SdkStatus.SUCCESS

        GlobalScope.launch {
            state.emit(SdkState(SdkStatus.SUCCESS, ""))
        }
    }
}

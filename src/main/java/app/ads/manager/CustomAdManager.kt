/*
 * Acts as one AdNetwork in front of the networks listed in the configuration, passing each call to
 * the first network that handles the matching ad type. Initialization starts every adapter, then
 * merges their state flows. SuccessListener collects the merged flow and calls
 * sendResultIfPossible on each success, which publishes SUCCESS into the shared state flow. If not
 * every network is ready within the timeout, one initialized network is enough to report SUCCESS.
 */
package app.ads.manager

import android.app.Activity
import ads.AdConfiguration
import ads.AdDelegate
import ads.AdLoadDelegate
import ads.AdNetwork
import ads.AdSession
import ads.AdShowDelegate
import ads.AdType
import ads.SdkState
import ads.SdkStatus
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class CustomAdManager @Inject constructor(
    private val configuration: AdConfiguration
) : AdNetwork {

    /**
     * 60 000 ms, one minute, is how long initialize waits for every network before settling for at
     * least one.
     */
    private val timeoutMillis = 60000L
    /**
     * Starts at NONE and only ever moves to SUCCESS through sendResultIfPossible; state() returns
     * this same instance.
     */
    private val state = MutableStateFlow(SdkState(SdkStatus.NONE, ""))
    /**
     * Cancelled by sendResultIfPossible once all networks are initialized; after that, launches in
     * this scope no longer run.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    override fun isEnabled() = configuration.mediationEnabled

    override fun hasReadyNetwork(): Boolean {
        return configuration.networks.any { it.adapter.hasReadyNetwork() }
    }

    override fun canShowInterstitial(activity: Activity): Boolean {
        return findAdapter(AdType.StaticInterstitial)?.canShowInterstitial(activity) ?: false
    }

    override fun canShowRewarded(activity: Activity): Boolean {
        return findAdapter(AdType.Rewarded)?.canShowRewarded(activity) ?: false
    }

    override fun initialize(activity: Activity) {
        // With mediation off no adapter is started and the state stays NONE.
        if (!isEnabled()) return

        configuration.networks.forEach { it.adapter.initialize(activity) }
        val listeners = configuration.networks.map { it.adapter.state() }
        // State flows never complete, so this collection ends only by timeout or when the scope is
        // cancelled.
        scope.launch {
            // Returns null only when the minute runs out; passing true then allows a partial
            // SUCCESS.
            val result = withTimeoutOrNull(timeoutMillis) {
                listeners.merge().collect(SuccessListener(this@CustomAdManager))
                true
            }
            // On timeout, report success if at least one network is initialized
            if (result == null) sendResultIfPossible(true)
        }
    }

    override fun isInitialized(): Boolean {
        return configuration.networks.any { it.adapter.isInitialized() }
    }

    override fun isWaiting(): Boolean = configuration.networks.any { it.adapter.isWaiting() }

    /**
     * Empty when no configured network lists this type.
     */
    override fun getAdUnitId(typeKey: AdType): String {
        return findAdapter(typeKey)?.getAdUnitId(typeKey) ?: ""
    }

    override fun isInterstitialReady(activity: Activity): Boolean {
        return findAdapter(AdType.StaticInterstitial)?.isInterstitialReady(activity) ?: false
    }

    /**
     * With no network for the type, the delegate still gets a failure callback rather than no call
     * at all.
     */
    override fun showInterstitial(activity: Activity, delegate: AdShowDelegate) {
        findAdapter(AdType.StaticInterstitial)?.showInterstitial(activity, delegate)
            ?: delegate.onAdShowFailed("")
    }

    override fun isRewardedReady(activity: Activity): Boolean {
        return findAdapter(AdType.Rewarded)?.isRewardedReady(activity) ?: false
    }

    override fun isInterstitialLoading(activity: Activity): Boolean =
        findAdapter(AdType.StaticInterstitial)?.isInterstitialLoading(activity) ?: false

    override fun isRewardedLoading(activity: Activity): Boolean =
        findAdapter(AdType.Rewarded)?.isRewardedLoading(activity) ?: false

    override fun showRewarded(activity: Activity, delegate: AdShowDelegate) {
        findAdapter(AdType.Rewarded)?.showRewarded(activity, delegate)
            ?: delegate.onAdShowFailed("")
    }

    override fun loadRewarded(activity: Activity, delegate: AdLoadDelegate) {
        findAdapter(AdType.Rewarded)?.loadRewarded(activity, delegate)
            ?: delegate.onAdLoadFailed("")
    }

    override fun loadInterstitial(activity: Activity, delegate: AdLoadDelegate) {
        findAdapter(AdType.StaticInterstitial)?.loadInterstitial(activity, delegate)
            ?: delegate.onAdLoadFailed("")
    }

    /**
     * Null when no network lists Banner.
     */
    override fun createBanner(activity: Activity, delegate: AdDelegate): AdSession? {
        return findAdapter(AdType.Banner)?.createBanner(activity, delegate)
    }

    override fun state(): MutableStateFlow<SdkState> = state

    /**
     * Picks the first match in configuration order, so later networks with the same type are never
     * used.
     */
    private fun findAdapter(type: AdType): AdNetwork? {
        return configuration.networks.find { type in it.types }?.adapter
    }

    /**
     * With 3 networks and 2 initialized, false emits nothing and true emits the at-least-one
     * SUCCESS; with 3 of 3 either flag emits the all-networks message and stops the scope.
     */
    internal fun sendResultIfPossible(onlyIfAny: Boolean) {
        scope.launch {
            val initializedAdapters = configuration.networks
                .filter { it.adapter.isInitialized() }
            val state = SdkState(SdkStatus.SUCCESS, "At least once network Initialized")
            // If onlyIfAny holds but none are initialized, control falls through to the
            // all-networks check; with zero networks that check passes, since 0 equals 0.
            if (onlyIfAny && initializedAdapters.isNotEmpty()) {
                state.run { this@CustomAdManager.state.emit(state) }
            } else if (initializedAdapters.size == configuration.networks.size) {
                state.copy(message = "All networks Initialized").also {
                    this@CustomAdManager.state.emit(it)
                    // Ends the collection in initialize and its timeout, so no fallback emission
                    // follows.
                    scope.cancel()
                }
            }
        }
    }

}

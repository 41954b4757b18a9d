/*
 * Collects the merged adapter state flows that CustomAdManager.initialize builds.
 */
package app.ads.manager

import ads.SdkState
import ads.SdkStatus
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each successful network state to [CustomAdManager.sendResultIfPossible].
 */
internal class SuccessListener(private val manager: CustomAdManager) : FlowCollector<SdkState> {

    /**
     * False means only the all-networks check can emit.
     */
    override suspend fun emit(value: SdkState) {
        if (value.status == SdkStatus.SUCCESS)
            manager.sendResultIfPossible(false)
    }
}

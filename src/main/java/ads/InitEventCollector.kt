package ads


import kotlinx.coroutines.flow.FlowCollector

import analytics.Analytics

import analytics.events.AnalyticsEvents

/**
 * Logs ad_init once for every successful event; events in any other state are ignored.
 */
class InitEventCollector : FlowCollector<SdkState> {
    override suspend fun emit(value: SdkState) {
        if (value.status == SdkStatus.SUCCESS) {
            Analytics.Companion.instance.logEvent(AnalyticsEvents.ad_init, null)
        }
    }
}

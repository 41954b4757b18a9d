package ads

import adnetwork.AdEvent
import adnetwork.AdEventState

import kotlinx.coroutines.flow.FlowCollector

import analytics.Analytics

import analytics.events.AnalyticsEvents

/**
 * Logs ad_init once for every successful event; events in any other state are ignored.
 */
class InitEventCollector : FlowCollector<AdEvent> {
    override suspend fun emit(value: AdEvent) {
        if (value.state() == AdEventState.SUCCESS) {
            Analytics.Companion.instance.logEvent(AnalyticsEvents.ad_init, null)
        }
    }
}

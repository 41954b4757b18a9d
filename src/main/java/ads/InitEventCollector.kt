/*
 * Logs the ad_init analytics event for each SDK state with SUCCESS status; other states are
 * ignored.
 */
package ads

import kotlinx.coroutines.flow.FlowCollector

import app.analytics.Analytics

import app.events.AnalyticsEvents

class InitEventCollector : FlowCollector<SdkState> {
    override suspend fun emit(value: SdkState) {
        if (value.status == SdkStatus.SUCCESS) {
            Analytics.logEvent(AnalyticsEvents.ad_init, null)
        }
    }
}

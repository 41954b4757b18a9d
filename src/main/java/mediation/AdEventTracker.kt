package mediation

import adconfig.AdmobConfiguration
import admob.AdmobAdManager
import ads.AdConfiguration
import ads.AdNetworkDelegate
import ads.AdType
import ads.NetworkName
import app.ads.facebook.FacebookAdNetwork
import app.ads.manager.CustomAdManager

/** Builds the ad networks the server's mediation config names. */
class AdEventTracker {
    /**
     * One adapter per network, holding that network's unit ids; ad types go to the first network
     * in the config's order that serves them.
     */
    fun createDelegate(
        isDebug: Boolean,
        isAdEnabled: Boolean,
        networkMap: Map<NetworkName, Map<AdType, String>>,
        bannerRefreshDuration: Long?
    ): AdNetworkDelegate {
        val networks = networkMap.map { (name, unitIds) ->
            val adapter = when (name) {
                NetworkName.Admob -> AdmobAdManager(AdmobConfiguration(unitIds, isAdEnabled))
                NetworkName.Facebook -> FacebookAdNetwork(unitIds)
            }
            AdConfiguration.Network(adapter, unitIds.keys)
        }
        return MediationAdDelegate(CustomAdManager(AdConfiguration(isAdEnabled, networks)))
    }
}

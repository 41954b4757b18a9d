package adconfig

import ads.AdType

/** The AdMob ad unit ids the server's mediation config gives, per ad type. */
class AdmobConfiguration(private val adUnitIds: Map<AdType, String>, val isEnabled: Boolean) {
    fun adUnitIds(): Map<AdType, String> = adUnitIds
}

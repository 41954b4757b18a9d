package ads

/** The app's ads (App.transferService): the mediation config from the server and the ad calls. */
interface AdRepository : AdManagerContract {
    val adManager: AdManagerContract

    /** Records a click with the frequency cap. */
    fun release()

    fun getShowAdsEnabled(): Boolean

    /** The rewarded ad's duration (ms) from the mediation config. */
    fun getMediationId(): Long?

    fun disableAds()

    fun fetchMediationConfig(applicationId: String, version: String): Int

    /** What the repository shows of its ads now. */
    fun getMetrics(): AdMetrics
}

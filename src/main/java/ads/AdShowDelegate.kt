package ads

/** The events of showing a full-screen ad. */
interface AdShowDelegate {
    fun onAdShowed()

    fun onAdClicked()

    fun onAdDismissed()

    fun onAdImpression()

    fun onAdShowFailed(reason: String)
}

package ads

/** The outcome of loading a full-screen ad. */
interface AdLoadDelegate {
    fun onAdLoaded()

    fun onAdLoadFailed(reason: String)
}

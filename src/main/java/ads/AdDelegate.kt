package ads

/** Receives a banner's events: filled, and clicked. */
interface AdDelegate {
    fun onBannerFilled()

    fun onBannerClick()
}

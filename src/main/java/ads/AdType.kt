package ads

/** The ad formats a network serves; the server's mediation config names one unit id per type. */
enum class AdType {
    Banner,
    StaticInterstitial,
    Rewarded
}

package ads

/** The repository's ad state: whether ads show, and the rewarded ad's duration (ms) from the mediation config. */
data class AdMetrics(val adsEnabled: Boolean, val rewardedDurationMillis: Long?)

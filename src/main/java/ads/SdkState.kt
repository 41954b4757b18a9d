package ads

/** Where an ad network's initialisation stands. */
enum class SdkStatus {
    NONE,
    WAITING,
    SUCCESS
}

/** An ad network's initialisation state, as its state flow emits it. */
data class SdkState(val status: SdkStatus, val message: String)

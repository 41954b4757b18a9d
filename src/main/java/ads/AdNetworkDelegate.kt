package ads

import kotlinx.coroutines.flow.Flow

/** The ad calls served by the configured networks, and their initialisation states. */
interface AdNetworkDelegate : AdManagerContract {
    fun eventFlow(): Flow<SdkState>
}

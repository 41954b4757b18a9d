package ads

/** What CustomAdManager fans out over: each network with the ad types it serves, in order. */
class AdConfiguration(val mediationEnabled: Boolean, val networks: List<Network>) {
    class Network(val adapter: AdNetwork, val types: Set<AdType>)
}

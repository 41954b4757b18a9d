package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.zenvira.smartio.models.InAppConfigResponse;

import org.junit.Test;

import java.util.Map;

import ads.AdType;
import ads.NetworkName;

public class DefaultMediationMapperTest {
    private final DefaultMediationMapper mapper = new DefaultMediationMapper();

    private static InAppConfigResponse.Mediation mediation(String json) {
        return new Gson().fromJson("{\"success\":1,\"description\":\"\",\"mediation\":" + json + "}",
                InAppConfigResponse.class).getMediation();
    }

    @Test
    public void serverConfigMapsToUnitIdsPerNetworkWithItsLimits() {
        InAppConfigResponse.Mediation m = mediation("{\"mediation_network\":\"custom\",\"custom\":{"
                + "\"banner\":{\"id\":\"b1\",\"network\":\"admob\",\"duration\":30000},"
                + "\"static_interstitial\":{\"id\":\"i1\",\"network\":\"facebook\"},"
                + "\"rewarded\":{\"id\":\"r1\",\"network\":\"admob\",\"duration\":15000}},"
                + "\"click_limit\":3,\"time_limit\":60000,\"cache_ad\":false}");

        MediationInfo info = mapper.toMediationInfo(m);
        AdConfiguration config = mapper.toAdConfiguration(info);

        Map<NetworkName, Map<AdType, String>> map = config.getMap();
        assertEquals(2, map.size());
        assertEquals("b1", map.get(NetworkName.Admob).get(AdType.Banner));
        assertEquals("r1", map.get(NetworkName.Admob).get(AdType.Rewarded));
        assertEquals("i1", map.get(NetworkName.Facebook).get(AdType.StaticInterstitial));
        assertEquals(3, config.getClickLimit());
        assertEquals(60000L, config.getTimeLimit());
        assertFalse(config.isCacheAd());
        assertTrue(config.isAdEnabled());
        assertNull(config.getBannerRefreshDuration());
        assertEquals(Long.valueOf(15000L), mapper.getRewardedDuration(info.getMediation()));
    }

    @Test
    public void missingLimitsTakeTheDefaultsAndUnknownNetworksAreDropped() {
        MediationInfo info = mapper.toMediationInfo(mediation("{\"mediation_network\":\"custom\",\"custom\":{"
                + "\"banner\":{\"id\":\"b1\",\"network\":\"other\"}}}"));

        AdConfiguration config = mapper.toAdConfiguration(info);
        assertTrue(config.getMap().isEmpty());
        assertEquals(5, config.getClickLimit());
        assertEquals(86400000L, config.getTimeLimit());
        assertTrue(config.isCacheAd());
    }

    @Test
    public void onlyTheCustomMediationIsMapped() {
        assertNull(mapper.toMediationInfo(mediation("{\"mediation_network\":\"admob\"}")));
    }
}

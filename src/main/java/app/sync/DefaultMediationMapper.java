/*
 * Turns a server mediation config into ad settings in two steps. toMediationInfo keeps only a
 * "custom" mediation and fills defaults for missing limits. toAdConfiguration groups the custom
 * banner, static interstitial and rewarded ids by network string, then keeps only the entries
 * whose string is one of two recognised keys. getRewardedDuration reads the rewarded ad's duration
 * on its own and gives null if either level is missing.
 */
package app.sync;

import ads.AdType;
import ads.NetworkName;

import com.zenvira.smartio.models.InAppConfigResponse;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class DefaultMediationMapper implements MediationMapper {
    @Inject
    public DefaultMediationMapper() {
    }

    @Override
    public AdConfiguration toAdConfiguration(MediationInfo mediationInfo) {
        Long duration;
        Intrinsics.checkNotNullParameter(mediationInfo, "mediationInfo");
        // Stays empty when there is no custom block, so the result then has no networks but still
        // carries the limits and cache flag.
        Map networkConfigurations = new LinkedHashMap();
        InAppConfigResponse.Mediation.Custom custom = mediationInfo.getMediation();
        if (custom != null) {
            // Keyed by the raw network string from the config. Each value is a mutable map from ad
            // type to unit id, so later ad types can join an earlier network's entry.
            Map mediationInfoMap = new LinkedHashMap();
            if (custom.getBanner() != null) {
                mediationInfoMap.put(custom.getBanner().getNetwork(), MapsKt.mutableMapOf(TuplesKt.to(AdType.Banner, custom.getBanner().getId())));
            }
            if (custom.getStaticInterstitial() != null) {
                // If the banner used the same network, the interstitial id is added to that
                // network's existing map instead of replacing it. For example, a banner and an
                // interstitial on one network give one entry holding two ids.
                if (mediationInfoMap.containsKey(custom.getStaticInterstitial().getNetwork())) {
                    Object currentIds = mediationInfoMap.get(custom.getStaticInterstitial().getNetwork());
                    Intrinsics.checkNotNull(currentIds);
                    Map mutableMap = (Map) currentIds;
                    mutableMap.put(AdType.StaticInterstitial, custom.getStaticInterstitial().getId());
                    mediationInfoMap.put(custom.getStaticInterstitial().getNetwork(), mutableMap);
                } else {
                    mediationInfoMap.put(custom.getStaticInterstitial().getNetwork(), MapsKt.mutableMapOf(TuplesKt.to(AdType.StaticInterstitial, custom.getStaticInterstitial().getId())));
                }
            }
            if (custom.getRewardedAd() != null) {
                // The same merge applies to the rewarded id, so one network can end up with up to
                // three ad types.
                if (mediationInfoMap.containsKey(custom.getRewardedAd().getNetwork())) {
                    Object currentIds = mediationInfoMap.get(custom.getRewardedAd().getNetwork());
                    Intrinsics.checkNotNull(currentIds);
                    Map mutableMap = (Map) currentIds;
                    mutableMap.put(AdType.Rewarded, custom.getRewardedAd().getId());
                    mediationInfoMap.put(custom.getRewardedAd().getNetwork(), mutableMap);
                } else {
                    mediationInfoMap.put(custom.getRewardedAd().getNetwork(), MapsKt.mutableMapOf(TuplesKt.to(AdType.Rewarded, custom.getRewardedAd().getId())));
                }
            }
            // The banner refresh duration is only taken over for the Facebook network
            duration = null;
            // Network strings other than the two recognised keys are dropped here, so their ids
            // never reach the configuration.
            for (Object item : mediationInfoMap.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                String key = (String) entry.getKey();
                if (Intrinsics.areEqual(key, "admob")) {
                    networkConfigurations.put(NetworkName.Admob, entry.getValue());
                } else if (Intrinsics.areEqual(key, "facebook")) {
                    networkConfigurations.put(NetworkName.Facebook, entry.getValue());
                    // The duration comes from the banner only when the banner belongs to this
                    // network.
                    if (custom.getBanner() == null || !Intrinsics.areEqual(custom.getBanner().getNetwork(), "facebook")) continue;
                    // Set only when the banner's network is the second key. A banner on the first
                    // key leaves the duration null.
                    duration = custom.getBanner().getDuration();
                }
            }
        } else {
            duration = null;
        }
        // Configs built here always have debug off and ads enabled.
        return new AdConfiguration(false, true, networkConfigurations, duration, mediationInfo.getClickLimit(), mediationInfo.getTimeLimit(), mediationInfo.isCacheAd());
    }

    @Override
    public Long getRewardedDuration(InAppConfigResponse.Mediation.Custom custom) {
        Object duration;
        if (custom != null) {
            duration = custom.getRewardedAd();
        } else {
            duration = null;
        }
        // This is a two-level null check. A null custom block or a null rewarded ad both give
        // null; otherwise the rewarded ad's own duration, which may itself be null, is returned.
        if (duration != null) {
            duration = custom.getRewardedAd().getDuration();
        } else {
            duration = null;
        }
        return (Long) duration;
    }

    @Override
    public MediationInfo toMediationInfo(InAppConfigResponse.Mediation mediation) {
        Intrinsics.checkNotNullParameter(mediation, "mediation");
        MediationInfo mediationInfo = null;
        // Any mediation network other than "custom" yields null, so callers must handle a null
        // MediationInfo.
        if (Intrinsics.areEqual(mediation.getMediationNetwork(), "custom")) {
            Integer clickLimit = mediation.getClickLimit();
            // When the server omits a value, the defaults are 5 clicks, a time limit of 86400000
            // and caching on.
            int intClickLimit = clickLimit != null ? clickLimit.intValue() : 5;
            Long timeLimit = mediation.getTimeLimit();
            long longTimeLimit = timeLimit != null ? timeLimit.longValue() : 86400000;
            Boolean cacheAd = mediation.getCacheAd();
            boolean isCacheAd = cacheAd != null ? cacheAd.booleanValue() : true;
            mediationInfo = new MediationInfo(mediation.getCustom(), intClickLimit, longTimeLimit, isCacheAd);
        }
        return mediationInfo;
    }
}

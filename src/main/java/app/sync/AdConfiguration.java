/*
 * Holds one ad setup: debug and enable flags, per-network ad unit ids keyed by ad type, an
 * optional banner refresh duration, a click limit, a time limit and a cache flag.
 * DefaultMediationMapper builds it from mediation info. Instances compare by value: equals and
 * hashCode both cover all seven fields.
 */
package app.sync;

import ads.AdType;
import ads.NetworkName;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class AdConfiguration {
    /**
     * Null means no refresh duration was set. Equals and hashCode treat null as a distinct value,
     * and hashCode adds 0 for it.
     */
    public final Long bannerRefreshDuration;
    public final boolean cacheAd;
    public final int clickLimit;
    /**
     * The outer key is the network, and the inner map takes an ad type to its unit id string. The
     * map is stored by reference, exactly as the constructor received it.
     */
    public final Map<NetworkName, Map<AdType, String>> map;
    public final boolean isAdEnabled;
    public final boolean isDebug;
    public final long timeLimit;

    public AdConfiguration(
        boolean isDebug,
        boolean isAdEnabled,
        Map<NetworkName, ? extends Map<AdType, String>> map,
        Long bannerRefreshDuration,
        int clickLimit,
        long timeLimit,
        boolean cacheAd
    ) {
        Intrinsics.checkNotNullParameter(map, "map");
        this.isDebug = isDebug;
        this.isAdEnabled = isAdEnabled;
        // The double cast only drops the wildcard from the type so the map can be stored. No entry
        // is checked or copied.
        this.map = (Map<NetworkName, Map<AdType, String>>) (Map) map;
        this.bannerRefreshDuration = bannerRefreshDuration;
        this.clickLimit = clickLimit;
        this.timeLimit = timeLimit;
        this.cacheAd = cacheAd;
    }

    public final Long getBannerRefreshDuration() {
        return bannerRefreshDuration;
    }

    public final boolean isCacheAd() {
        return cacheAd;
    }

    public final int getClickLimit() {
        return clickLimit;
    }

    public final Map<NetworkName, Map<AdType, String>> getMap() {
        return map;
    }

    public final long getTimeLimit() {
        return timeLimit;
    }

    public final boolean isAdEnabled() {
        return isAdEnabled;
    }

    public final boolean isDebug() {
        return isDebug;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AdConfiguration)) return false;
        AdConfiguration ad = (AdConfiguration) other;
        if (isDebug != ad.isDebug) return false;
        if (isAdEnabled != ad.isAdEnabled) return false;
        // Map equality compares contents, so two configs whose network maps were built separately
        // but hold the same ids are equal.
        if (!Intrinsics.areEqual(this.map, ad.map)) return false;
        if (!Intrinsics.areEqual(this.bannerRefreshDuration, ad.bannerRefreshDuration)) return false;
        if (this.clickLimit != ad.clickLimit) return false;
        if (this.timeLimit != ad.timeLimit) return false;
        return this.cacheAd == ad.cacheAd;
    }

    public int hashCode() {
        // This is a 31-multiplier fold in constructor order. For example, isDebug true and
        // isAdEnabled false give (1*31+0)*31 before the map hash is added, and a null duration
        // adds 0 at its step.
        return ((((((((((((isDebug ? 1 : 0) * 31) + (isAdEnabled ? 1 : 0)) * 31)
                + this.map.hashCode()) * 31)
                + (bannerRefreshDuration == null ? 0 : bannerRefreshDuration.hashCode())) * 31)
                + Integer.hashCode(clickLimit)) * 31)
                + Long.hashCode(timeLimit)) * 31)
                + (cacheAd ? 1 : 0);
    }

    public String toString() {
        return "AdConfiguration(isDebug=" + isDebug + ", isAdEnabled=" + isAdEnabled
                + ", map=" + this.map + ", bannerRefreshDuration=" + bannerRefreshDuration
                + ", clickLimit=" + clickLimit + ", timeLimit=" + timeLimit
                + ", cacheAd=" + cacheAd + ")";
    }
}

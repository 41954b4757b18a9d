/*
 * Immutable value that holds a custom mediation entry with its click limit, time limit and cache
 * flag. equals, hashCode and toString are value-based over all four fields.
 */
package app.sync;

import com.zenvira.smartio.models.InAppConfigResponse;

import kotlin.jvm.internal.Intrinsics;

public final class MediationInfo {
    /**
     * May be null, and equals, hashCode and toString each handle that case.
     */
    public final InAppConfigResponse.Mediation.Custom mediation;
    public final int clickLimit;
    public final long timeLimit;
    public final boolean cacheAd;

    public MediationInfo(InAppConfigResponse.Mediation.Custom mediation, int clickLimit, long timeLimit, boolean cacheAd) {
        this.mediation = mediation;
        this.clickLimit = clickLimit;
        this.timeLimit = timeLimit;
        this.cacheAd = cacheAd;
    }

    public final boolean isCacheAd() {
        return cacheAd;
    }

    public final int getClickLimit() {
        return clickLimit;
    }

    public final InAppConfigResponse.Mediation.Custom getMediation() {
        return mediation;
    }

    public final long getTimeLimit() {
        return timeLimit;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MediationInfo)) {
            return false;
        }
        MediationInfo mediationInfo = (MediationInfo) obj;
        // Equal only when mediation matches under Intrinsics.areEqual, which treats two nulls as
        // equal, and the click limit, time limit and cache flag all match.
        return Intrinsics.areEqual(this.mediation, mediationInfo.mediation) ? this.clickLimit != mediationInfo.clickLimit ? false : this.timeLimit != mediationInfo.timeLimit ? false : this.cacheAd == mediationInfo.cacheAd : false;
    }

    public int hashCode() {
        InAppConfigResponse.Mediation.Custom custom = this.mediation;
        // Combines the fields in declaration order with multiplier 31; a null mediation
        // contributes 0, which agrees with equals treating two nulls as equal.
        return ((((((custom == null ? 0 : custom.hashCode()) * 31) + this.clickLimit) * 31) + Long.hashCode(this.timeLimit)) * 31) + (this.cacheAd ? 1 : 0);
    }

    public String toString() {
        InAppConfigResponse.Mediation.Custom custom = this.mediation;
        int clickLimit = this.clickLimit;
        return "MediationInfo(mediation=" + custom + ", clickLimit=" + clickLimit + ", timeLimit=" + this.timeLimit + ", cacheAd=" + this.cacheAd + ")";
    }
}

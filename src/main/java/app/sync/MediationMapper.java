/*
 * Converts server mediation config into mediation info and ad configuration, and reads the
 * rewarded duration.
 */
package app.sync;

import com.zenvira.smartio.models.InAppConfigResponse;

public interface MediationMapper {
    Long getRewardedDuration(InAppConfigResponse.Mediation.Custom custom);

    MediationInfo toMediationInfo(InAppConfigResponse.Mediation mediate);

    AdConfiguration toAdConfiguration(MediationInfo info);
}

/*
 * Models a JSON response as Gson-mapped data classes nested three levels deep. The top level
 * carries an integer success value, a description and an optional mediation block. Mediation names
 * a network and has an optional click limit, time limit, caching flag and custom block. The custom
 * block's banner, interstitial and rewarded entries each give an id and a network.
 */
package com.zenvira.smartio.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class InAppConfigResponse(

    @SerializedName("success")
    @Expose
    val success: Int,

    @SerializedName("description")
    @Expose
    val description: String,

    @SerializedName("mediation")
    @Expose
    val mediation: Mediation? = null

) {
    /**
     * SerializedName maps snake_case keys such as click_limit and time_limit to camelCase
     * properties. Every field except mediationNetwork is nullable.
     */
    data class Mediation(
        @SerializedName("mediation_network")
        @Expose
        val mediationNetwork: String,

        @SerializedName("custom")
        @Expose
        val custom: Custom? = null,

        @SerializedName("click_limit")
        @Expose
        val clickLimit: Int? = null,

        @SerializedName("time_limit")
        @Expose
        val timeLimit: Long? = null,

        @SerializedName("cache_ad")
        @Expose
        val cacheAd: Boolean? = null
    ) {
        /**
         * Each slot is nullable, so any ad type may be absent. The rewarded key fills rewardedAd.
         */
        data class Custom(
            @SerializedName("banner")
            @Expose
            val banner: BannerAd?,

            @SerializedName("static_interstitial")
            @Expose
            val staticInterstitial: Ad?,

            @SerializedName("rewarded")
            @Expose
            val rewardedAd: RewardedAd?


        ) {
            data class BannerAd(
                @SerializedName("id")
                @Expose
                val id: String,

                @SerializedName("network")
                @Expose
                val network: String,

                @SerializedName("duration")
                @Expose
                val duration: Long?
            )

            /**
             * Unlike the banner and rewarded entries, it carries no duration.
             */
            data class Ad(
                @SerializedName("id")
                @Expose
                val id: String,

                @SerializedName("network")
                @Expose
                val network: String,
            )

            data class RewardedAd(
                @SerializedName("id")
                @Expose
                val id: String,

                @SerializedName("network")
                @Expose
                val network: String,

                @SerializedName("duration")
                @Expose
                val duration: Long?
            )
        }
    }
}

/*
 * Pairs a capability string with an integer status, both required.
 */
package com.zenvira.smartio.models

data class AddInfoDataModel(
    val lastReceivedCapability: String,
    val lastReceivedCapabilityStatus: Int,
)

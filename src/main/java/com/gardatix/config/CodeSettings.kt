/*
 * Serializable settings defaulting to five codes per day and fifteen validity minutes.
 */
package com.gardatix.config

import kotlinx.serialization.Serializable

@Serializable
data class CodeSettings(
    val recipientPhone: String = "",
    val pgpPublicKey: String = "",
    val maxCodesPerDay: Int = 5,
    val validityMinutes: Int = 15
)

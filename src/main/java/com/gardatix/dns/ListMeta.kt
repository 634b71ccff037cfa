/*
 * Serializable record of a list's entry count, source, update time, app version and last error.
 */
package com.gardatix.dns

import kotlinx.serialization.Serializable

@Serializable
data class ListMeta(
    val count: Int,
    val source: String,
    val updatedAt: Long,
    val appVersion: Int = 0,
    val lastError: String? = null,
)

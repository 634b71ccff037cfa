/*
 * Serializable blocklist source record; url defaults to empty and enabled to true.
 */
package com.gardatix.config

import kotlinx.serialization.Serializable

@Serializable
data class BlocklistSource(
    val id: String,
    val name: String,
    val url: String = "",
    val enabled: Boolean = true
)

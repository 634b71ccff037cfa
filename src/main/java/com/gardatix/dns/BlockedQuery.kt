package com.gardatix.dns

import kotlinx.serialization.Serializable

/** One blocked DNS question, the listed entry it matched, and the app it came from.
 *  [app] is null when no app was recorded. */
@Serializable
data class BlockedQuery(
    val time: Long,
    val name: String,
    val reason: String,
    val entry: String,
    val app: String? = null,
)

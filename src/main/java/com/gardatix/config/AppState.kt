/*
 * Gives each app one of three rule states, serialized under lowercase names.
 */
package com.gardatix.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Per-app rule state. */
@Serializable
enum class AppState {
    @SerialName("allowed") ALLOWED,
    @SerialName("gated") GATED,
    @SerialName("blocked") BLOCKED,
}

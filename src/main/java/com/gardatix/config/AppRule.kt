package com.gardatix.config

import kotlinx.serialization.Serializable

/** Rule for one app. */
@Serializable
data class AppRule(
    val state: AppState = AppState.BLOCKED,
    val dailyLimitMinutes: Int? = null,
    val gate: GateSettings = GateSettings(),
)

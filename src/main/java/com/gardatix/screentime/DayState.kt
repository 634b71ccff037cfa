package com.gardatix.screentime

import kotlinx.serialization.Serializable

// --- per-day state -----------------------------------------------------------------

/** State kept for a single date; fields other than [date] fall back to empty defaults when absent. */
@Serializable
data class DayState(
    val date: String,
    val usage: Map<String, AppUsage> = emptyMap(),
    val reached: Set<String> = emptySet(),
    val overLimit: Set<String> = emptySet(),
    val warned: Set<String> = emptySet(),
    val extension: Extension? = null,
    val blockedDns: Int = 0,
)

/*
 * Serializable record of running sessions and per-day open counts, with helpers to read one day's
 * count and the sessions still running.
 */
package com.gardatix.gateway

import kotlinx.serialization.Serializable

/** Persisted gateway state: live sessions plus the per-day open counters. */
@Serializable
data class GatewayState(
    val sessions: Map<String, GateSession> = emptyMap(),
    val opensDay: String = "",
    val opens: Map<String, Int> = emptyMap(),
) {
    fun opensOn(day: String, pkg: String): Int =
        if (opensDay == day) opens[pkg] ?: 0 else 0

    fun active(now: Long): Map<String, GateSession> =
        sessions.filterValues { it.endsAt > now }
}

package com.gardatix.launcher

import com.gardatix.config.GateSettings
import com.gardatix.gateway.GatewayState
import com.gardatix.screentime.LimitStatus
import java.time.Instant
import java.time.ZoneId

/** A short text label, optionally emphasised. */
internal data class Tag(val text: String, val strong: Boolean = false)

/**
 * The tag beside one home row, or null for none. A spent limit comes first, as in
 * HomeActivity.open; a gated app then shows its running session's time left (strong) or its opens
 * left today; a limited app shows its minutes left.
 */
internal fun tagFor(
    decision: Decision,
    limit: LimitStatus?,
    gateway: GatewayState,
    gate: GateSettings?,
    now: Long,
): Tag? {
    if (decision.limitReached) return Tag("limit reached")
    if (decision.category == Category.GATED) {
        gateway.active(now)[decision.packageName]?.let {
            return Tag("${shortDuration(it.endsAt - now)} left", strong = true)
        }
        // The same ISO day key that Gateway counts opens under, taken from now.
        val day = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate().toString()
        // Apps without their own gate settings fall back to the GateSettings defaults.
        val left = (gate ?: GateSettings()).maxOpensPerDay - gateway.opensOn(day, decision.packageName)
        return Tag(
            when {
                left <= 0 -> "no opens left"
                left == 1 -> "1 open left"
                else -> "$left opens left"
            },
        )
    }
    return limit?.let { Tag(if (it.reached) "limit reached" else "${shortDuration(it.remainingMs)} left") }
}

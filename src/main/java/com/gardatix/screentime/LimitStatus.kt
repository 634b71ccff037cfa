/*
 * One package's quota compared with its use; remaining time never goes below zero, and a zero
 * limit counts as fully used.
 */
package com.gardatix.screentime

data class LimitStatus(
    val pkg: String,
    val limitMs: Long,
    val usedMs: Long,
    val extended: Boolean,
) {
    val remainingMs: Long get() = (limitMs - usedMs).coerceAtLeast(0)
    val reached: Boolean get() = usedMs >= limitMs
    val fraction: Double get() = if (limitMs == 0L) 1.0 else usedMs.toDouble() / limitMs
}

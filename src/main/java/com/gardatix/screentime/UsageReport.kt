/*
 * Holds a screen-time report: per-day totals, today's 24 hourly buckets and per-app maps, from
 * which today's total and an average are derived.
 */
package com.gardatix.screentime

/** Day-by-day totals plus today's hourly breakdown. */
data class UsageReport(
    val days: List<DayTotal>,            // oldest -> newest, last = today
    val hourly: List<Long>,              // today's foreground ms per hour of day, 0..23
    val todayByApp: Map<String, Long>,   // today's per-app foreground time
    val weekByApp: Map<String, Long>,    // per-app foreground time over the report's days
) {
    /**
     * Falls back to 0 when days is empty.
     */
    val today: Long get() = days.lastOrNull()?.totalMs ?: 0L
    /** Average daily foreground time excluding today and days without usage. */
    val averageMs: Long
        get() = days.dropLast(1).filter { it.totalMs > 0 }.map { it.totalMs }.average().takeIf { !it.isNaN() }?.toLong() ?: 0L

    companion object {
        /**
         * Keeps 24 zero hourly buckets even when empty, matching the 0..23 layout.
         */
        val EMPTY = UsageReport(emptyList(), List(24) { 0L }, emptyMap(), emptyMap())
    }
}

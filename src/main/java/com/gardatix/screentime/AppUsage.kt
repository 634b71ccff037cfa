/*
 * Serializable usage totals for one app: foreground milliseconds and open count.
 */
package com.gardatix.screentime

import kotlinx.serialization.Serializable

/**
 * The zero defaults let input without these fields decode as zero.
 */
@Serializable
data class AppUsage(val foregroundMs: Long = 0, val opens: Int = 0)

/*
 * A single app resume, pause or screen-off, stamped with its time.
 */
package com.gardatix.screentime

/** One transition, ordered by [time]. */
data class UsageEvent(val pkg: String, val kind: Kind, val time: Long) {
    enum class Kind { RESUMED, PAUSED, SCREEN_OFF }
}

/*
 * Refreshes the state with wall-clock millis every second, looping until the calling coroutine is
 * cancelled.
 */
package com.gardatix.admin

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

/** once-a-second ticker that keeps the now state current. */
internal suspend fun tickNow(now: MutableLongState) {
    while (true) { now.longValue = System.currentTimeMillis(); delay(1_000) }
}

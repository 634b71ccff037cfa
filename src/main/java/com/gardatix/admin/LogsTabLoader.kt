/*
 * Fetches the last 500 log entries on Dispatchers.IO, away from the caller's context, then writes
 * them into the state.
 */
package com.gardatix.admin

import androidx.compose.runtime.MutableState
import com.gardatix.FocusLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AdminActivity.loadLogLines(lines: MutableState<List<String>>) {
    val tail = withContext(Dispatchers.IO) { FocusLog.tail(500) }
    // shown in reverse order
    lines.value = tail.reversed()
}

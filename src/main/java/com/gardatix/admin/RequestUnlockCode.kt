/*
 * Requests an unlock code off the main thread, then writes a Sent or Refused summary into message.
 * Only after that does it clear busy, so the caller's flag covers the whole request.
 */
package com.gardatix.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import com.gardatix.codes.CodeManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Ask the keyholder for a code and report the outcome; clears the busy flag when done. */
internal suspend fun requestUnlockCode(
    context: Context,
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val out = withContext(Dispatchers.IO) { CodeManager.requestCode(context) }
    message.value = when (out) {
        is CodeManager.RequestOutcome.Sent -> "Encrypted code sent to the keyholder (${out.parts} SMS)."
        is CodeManager.RequestOutcome.Refused -> "No code sent: ${out.reason}"
    }
    // This line is reached only after requestCode returns; if that call throws, busy keeps its
    // value.
    busy.value = false
}

/*
 * Gathers release failures on the IO dispatcher, then, back on the caller's context, clears the
 * running flag, dismisses the dialog and toasts the outcome.
 */
package com.gardatix.admin

import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Collects the release failures off the main thread, then closes the dialog and reports the outcome.
suspend fun finishRelease(
    onDismiss: () -> Unit,
    activity: AdminActivity,
    running: MutableState<Boolean>,
) {
    val failed =
        withContext(Dispatchers.IO) {
            activity.releaseFailures()
        }
    // The flag is cleared only after collection returns, so it stays true for the whole IO step;
    // an empty failure list means full success.
    running.value = false
    onDismiss()
    Toast.makeText(
        activity,
        if (failed.isEmpty()) {
            "Device released."
        } else {
            "Released with errors: ${failed.joinToString()}. See logs."
        },
        Toast.LENGTH_LONG,
    ).show()
}

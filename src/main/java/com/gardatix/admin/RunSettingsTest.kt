/*
 * Runs the CodeManager test send on the IO dispatcher and turns its outcome into the text held in
 * testMessage.
 */
package com.gardatix.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import com.gardatix.codes.CodeManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runSettingsTest(context: Context, testMessage: MutableState<String?>) {
    val out = withContext(Dispatchers.IO) { CodeManager.sendTest(context) }
    // Sent reports its part count, so 3 gives "(3 SMS)"; Refused shows its reason unchanged.
    testMessage.value = when (out) {
        is CodeManager.RequestOutcome.Sent ->
            "Test message handed to the radio (${out.parts} SMS). Ask the keyholder to decrypt it."
        is CodeManager.RequestOutcome.Refused -> out.reason
    }
}

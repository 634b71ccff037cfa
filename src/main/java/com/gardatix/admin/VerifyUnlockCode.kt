/*
 * Checks the typed code through CodeManager on the IO dispatcher and shows a message for a wrong
 * code or a lockout.
 */
package com.gardatix.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import com.gardatix.codes.CodeManager
import com.gardatix.codes.VerifyResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Verify what was typed. */
internal suspend fun verifyUnlockCode(
    context: Context,
    input: MutableState<String>,
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val result = withContext(Dispatchers.IO) { CodeManager.verify(context, input.value) }
    message.value = when (result) {
        is VerifyResult.Ok -> null
        is VerifyResult.Wrong -> "Wrong or expired code (${result.failures} in a row)."
        is VerifyResult.LockedOut -> "Locked out."
    }
    // Input is cleared only on Ok, so a wrong attempt stays editable. Ok also sets message to
    // null.
    if (result is VerifyResult.Ok) input.value = ""
    busy.value = false
}

/*
 * Stores the new admin password off the main thread, then clears both entry fields and sets the UI
 * flags to show that the save finished.
 */
package com.gardatix.setup

import androidx.compose.runtime.MutableState

import com.gardatix.codes.AdminPassword

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun savePassword(
    activity: SetupActivity,
    pw: MutableState<String>,
    confirm: MutableState<String>,
    saving: MutableState<Boolean>,
    saved: MutableState<Boolean>,
    changing: MutableState<Boolean>,
) {
    withContext(Dispatchers.IO) {
        AdminPassword.set(activity, pw.value)
    }
    // The fields are cleared only after AdminPassword.set returns, so if it throws, the typed
    // password stays in place.
    pw.value = ""
    confirm.value = ""
    saving.value = false
    saved.value = true
    changing.value = false
    activity.resumes++
}

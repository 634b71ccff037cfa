/*
 * Stores the master code off the main thread, then calls onDone only after that write has
 * returned.
 */
package com.gardatix.admin

import android.content.Context
import com.gardatix.codes.CodeManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveMasterCode(
    context: Context,
    code: String,
    onDone: () -> Unit,
) {
    withContext(Dispatchers.IO) { CodeManager.setMasterCode(context, code) }
    onDone()
}

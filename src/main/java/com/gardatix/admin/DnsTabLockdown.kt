/*
 * Re-applies device policies; the flag only appears in the logged reason.
 */
package com.gardatix.admin

import android.content.Context

internal suspend fun applyDnsLockdown(context: Context, on: Boolean) {
    Policies.apply(context, "admin: dns lockdown=$on")
}

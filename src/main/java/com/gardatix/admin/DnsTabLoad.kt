/*
 * Loads blocklist metadata and then the filter's recent data, both using the given context.
 */
package com.gardatix.admin

import android.content.Context
import com.gardatix.dns.Blocklists
import com.gardatix.dns.DnsFilter

internal suspend fun loadDnsMetaAndRecent(context: Context) {
    Blocklists.loadMeta(context)
    DnsFilter.loadRecent(context)
}

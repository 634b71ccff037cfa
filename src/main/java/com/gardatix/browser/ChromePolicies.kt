/*
 * Builds Chrome's managed configuration from the focus config and pushes it through
 * DevicePolicyManager. build merges always-blocked names, the user's block domains, key domains of
 * enabled categories and any bundled entries into an ordered set, then removes allowed domains and
 * caps the result. toBundle converts the policy map for DevicePolicyManager. apply either writes
 * the policies or clears them, depending on the enforcing flag. applied reads back the current
 * state for display, and isInstalled checks for Chrome's package.
 */
package com.gardatix.browser

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.os.Bundle
import com.gardatix.FocusAdminReceiver
import com.gardatix.FocusLog
import com.gardatix.config.ConfigStore
import com.gardatix.config.FocusConfig
import com.gardatix.dns.BlocklistParser
import com.gardatix.dns.FilterRules

/**
 * Build and apply Chrome's managed configuration.
 */
object ChromePolicies {

    /**
     * Package whose application restrictions are set, read and cleared throughout.
     */
    const val CHROME = "com.android.chrome"

    /** Cap on URLBlocklist entries, suppressed Chrome pages included. */
    const val MAX_URL_BLOCKLIST = 1000

    private const val TAG = "chrome"

    /** Pages we suppress outright. */
    val CHROME_PAGES = listOf(
        "chrome://flags",
        "chrome://net-internals",
    )

    /** A few well-known domains per blocklist category, added to URLBlocklist
     *  whenever that category is enabled. */
    val KEY_DOMAINS: Map<String, List<String>> = mapOf(
        "adult" to listOf(
            "pornhub.com", "xvideos.com", "xnxx.com", "xhamster.com", "youporn.com",
            "redtube.com", "onlyfans.com", "chaturbate.com", "stripchat.com",
            "spankbang.com", "eporner.com", "fansly.com",
        ),
        "social" to listOf(
            "facebook.com", "instagram.com", "tiktok.com", "twitter.com", "x.com",
            "reddit.com", "snapchat.com", "pinterest.com", "tumblr.com",
            "threads.net", "bsky.app",
        ),
        "gambling" to listOf(
            "bet365.com", "pokerstars.com", "betway.com", "888.com", "unibet.com",
            "williamhill.com", "stake.com",
        ),
    )

    /**
     * Compute the full policy map. `bundledLists` holds extra entries per
     * blocklist id; those of enabled lists go into URLBlocklist, which is
     * capped at MAX_URL_BLOCKLIST entries including the Chrome pages.
     */
    fun build(cfg: FocusConfig, bundledLists: Map<String, List<String>> = emptyMap()): LinkedHashMap<String, Any> {
        // Only ids of enabled lists count. An enabled id absent from both KEY_DOMAINS and
        // bundledLists adds nothing.
        val enabledLists = cfg.dns.lists.filter { it.enabled }.map { it.id }.toSet()
        // Insertion order is kept and duplicates are dropped, so always-blocked names come first
        // and are the last to be cut by the cap.
        val blocked = linkedSetOf<String>()
        blocked += FilterRules.ALWAYS_BLOCKED_NAMES
        // User entries for which normalize returns null are left out.
        blocked += cfg.dns.blockDomains.mapNotNull { BlocklistParser.normalize(it) }

        for (listId in enabledLists) {
            KEY_DOMAINS[listId]?.let { blocked += it }
            // Use whatever compiled bundle we already have for this category.
            bundledLists[listId]?.let { blocked += it }
        }

        val allow = cfg.dns.allowDomains.toSet()
        // Allowed domains remove only exact matching strings. With a cap of 1000 and two Chrome
        // pages, 998 filtered entries are kept: 1200 candidates lose their last 202, giving 1000
        // in total.
        val filtered = blocked.filterNot { it in allow }
        // Reserve room for the suppressed Chrome pages.
        val capped = (CHROME_PAGES + filtered.take(MAX_URL_BLOCKLIST - CHROME_PAGES.size))

        // Every value is a Boolean, Int, String or List, which are exactly the types toBundle
        // accepts.
        return linkedMapOf(
            // --- DNS-over-HTTPS off, so lookups go through our filter.
            "DnsOverHttpsMode" to "off",
            // --- No Incognito.
            "IncognitoModeAvailability" to 1,   // 1 = disallowed
            // --- SafeSearch / safe browsing.
            "ForceGoogleSafeSearch" to true,
            "ForceYouTubeRestrict" to 2,        // 2 = strict
            "SafeSitesFilterBehavior" to 1,     // 1 = filter adult sites
            // --- URL blocking.
            "URLBlocklist" to capped,
            // --- Developer surfaces.
            "DeveloperToolsAvailability" to 2,  // 2 = disallowed
            "BrowserSignin" to 0,               // 0 = sign-in disabled
            "ProxyMode" to "direct",            // never use a proxy
        )
    }

    /**
     * Convert to the Bundle that setApplicationRestrictions expects. Lists
     * become string arrays; any other unsupported type throws.
     */
    fun toBundle(policies: Map<String, Any>): Bundle {
        val b = Bundle()
        // Each list element is stored through toString, so a null element becomes the text "null".
        for ((key, value) in policies) {
            // The else branch throws IllegalStateException, which apply's catch block logs.
            when (value) {
                is Boolean -> b.putBoolean(key, value)
                is Int -> b.putInt(key, value)
                is String -> b.putString(key, value)
                is List<*> -> b.putStringArray(key, value.map { it.toString() }.toTypedArray())
                else -> error("unsupported policy type for $key")
            }
        }
        return b
    }

    /** Load compiled per-category lists from the bundled assets (if present). */
    private fun smallBundledLists(context: Context): Map<String, List<String>> {
        // Every id gets an entry, an empty list when its asset is missing or unreadable.
        val out = mutableMapOf<String, List<String>>()
        for (id in listOf("video", "extensions")) {
            val domains = try {
                // toList materialises the parsed sequence before useLines closes the reader.
                context.assets.open("blocklists/$id.txt").bufferedReader().useLines { lines ->
                    BlocklistParser.parse(lines).toList()
                }
            } catch (e: Exception) {
                emptyList()
            }
            out[id] = domains
        }
        return out
    }

    /** Apply the computed policies. Only possible as device owner. */
    fun apply(context: Context, reason: String) {
        val dpm = context.getSystemService(DevicePolicyManager::class.java)
        // Returns silently when the app is not device owner, writing no log line.
        if (!dpm.isDeviceOwnerApp(context.packageName)) return
        val admin = FocusAdminReceiver.component(context)
        val cfg = ConfigStore.get(context)

        try {
            // If not enforcing, the stored restrictions are read first, so a write happens only
            // when there is something to clear.
            if (cfg.enforcing) {
                val policies = build(cfg, smallBundledLists(context))
                dpm.setApplicationRestrictions(admin, CHROME, toBundle(policies))
                // build always stores a List under this key, so this is the entry count after the
                // cap.
                val urlCount = (policies["URLBlocklist"] as List<*>).size
                FocusLog.i(TAG, "policies applied", "reason" to reason, "urlBlocklist" to urlCount)
            } else if (!dpm.getApplicationRestrictions(admin, CHROME).isEmpty) {
                // Only clear if something is currently set.
                dpm.setApplicationRestrictions(admin, CHROME, Bundle())
                FocusLog.i(TAG, "policies cleared (not enforcing)", "reason" to reason)
            }
        } catch (e: Exception) {
            // Failures from building, converting or writing are logged and not rethrown, so
            // callers never see them.
            FocusLog.e(TAG, "could not apply Chrome policies", e, "reason" to reason)
        }
    }

    /** What is currently applied, keyed by policy name. */
    fun applied(context: Context): Map<String, String> {
        // Any exception, including missing admin rights, turns into a one-entry map keyed "error".
        return try {
            val dpm = context.getSystemService(DevicePolicyManager::class.java)
            val admin = FocusAdminReceiver.component(context)
            val b = dpm.getApplicationRestrictions(admin, CHROME)
            // Keys are sorted for stable display. Arrays such as URLBlocklist show only their
            // size.
            b.keySet().sorted().associateWith {
                when (val v = b.get(it)) {
                    is Array<*> -> "${v.size} entries"
                    else -> v.toString()
                }
            }
        } catch (e: Exception) {
            mapOf("error" to (e.message ?: e.javaClass.simpleName))
        }
    }

    /**
     * getPackageInfo throws when the package is absent, and runCatching turns that into false.
     */
    fun isInstalled(context: Context): Boolean =
        runCatching { context.packageManager.getPackageInfo(CHROME, 0) }.isSuccess
}

/*
 * Checks how ChromePolicies.build forms the URLBlocklist from a config. The two CHROME_PAGES
 * entries come first, then the always-blocked names, minus any the config allows. Manual block
 * entries are normalized and invalid ones dropped. Allowed domains and disabled lists are left
 * out. With large bundled list data, the result is cut to MAX_URL_BLOCKLIST with no duplicates.
 */
package com.gardatix.browser

import com.gardatix.config.BlocklistSource
import com.gardatix.config.DnsSettings
import com.gardatix.config.FocusConfig
import com.gardatix.dns.FilterRules
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ChromePoliciesTest {
    @Test
    fun urlBlocklistKeepsAlwaysBlockedFirstDropsAllowedAndIsCapped() {
        val cfg = FocusConfig(dns = DnsSettings(
            lists = listOf(BlocklistSource("social", "Social"), BlocklistSource("adult", "Adult", enabled = false),
                BlocklistSource("video", "Video")),
            blockDomains = listOf("Games.Example.", "not a domain"),
            allowDomains = listOf("reddit.com", FilterRules.ALWAYS_BLOCKED_NAMES[0]),
        ))
        val small = ChromePolicies.build(cfg)["URLBlocklist"] as List<*>
        // Allowing ALWAYS_BLOCKED_NAMES[0] drops it from the prefix. With n always-blocked names
        // the prefix is 2 + (n − 1) = n + 1 entries, which is why the take uses size + 1.
        assertEquals(ChromePolicies.CHROME_PAGES + FilterRules.ALWAYS_BLOCKED_NAMES.drop(1), small.take(FilterRules.ALWAYS_BLOCKED_NAMES.size + 1))
        // "Games.Example." comes out lowercased and without its trailing dot, while "not a domain"
        // is rejected.
        assertTrue("games.example" in small && "facebook.com" in small)
        assertFalse("reddit.com" in small || "pornhub.com" in small || "not a domain" in small)

        // The video list is given 1200 bundled names. The adult list's bundled name must still be
        // skipped because that list is disabled.
        val bundled = mapOf("video" to List(1200) { "v$it.example" }, "adult" to listOf("adult.example"))
        val big = ChromePolicies.build(cfg, bundled)["URLBlocklist"] as List<*>
        assertEquals(ChromePolicies.MAX_URL_BLOCKLIST, big.size)
        // Converting to a set loses nothing, so the capped list holds no duplicates. The manual
        // domain survives the cap.
        assertEquals(big.size, big.toSet().size)
        assertTrue("games.example" in big && "v0.example" in big && "adult.example" !in big)
    }
}

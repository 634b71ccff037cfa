/*
 * Decides, for each DNS query name, whether to forward, block or rewrite it, using fixed sets
 * built once in the companion plus the manual lists and blocklists given to the constructor.
 * decide normalizes the name and then checks in a fixed order: always-blocked set, safe-search
 * rewrites, manual allow, manual block, then each list in map iteration order; the first hit
 * returns. Manual names go through BlocklistParser.normalize, and any it maps to null are dropped
 * before DomainSet.of builds the sets.
 */
package com.gardatix.dns

/**
 * The loaded ruleset the DNS filter consults for every query. Immutable.
 */
class FilterRules(
    /** Blocklist domain sets, keyed by list id. */
    val lists: Map<String, DomainSet> = emptyMap(),
    manualBlock: Collection<String> = emptyList(),
    manualAllow: Collection<String> = emptyList(),
) {
    /**
     * Built once per instance, so every query reuses the same sorted sets.
     */
    private val block = DomainSet.of(manualBlock.mapNotNull(BlocklistParser::normalize))
    private val allow = DomainSet.of(manualAllow.mapNotNull(BlocklistParser::normalize))

    fun decide(rawName: String): Verdict {
        val name = rawName.trimEnd('.').lowercase()
        // A name that is empty after trimming, such as the root ".", is forwarded without checking
        // any rule.
        if (name.isEmpty()) return Verdict.Forward

        // Non-overridable denylist, checked before every other rule.
        ALWAYS_BLOCKED.matchingEntry(name)?.let { return Verdict.Block("always", it) }

        // Safe-search rewrites.
        safeSearchTarget(name)?.let { return Verdict.Rewrite(it) }

        // Manual allow wins over the manual block and every block list.
        if (allow.matches(name)) return Verdict.Forward

        // Manual block first, then the lists.
        block.matchingEntry(name)?.let { return Verdict.Block("manual", it) }
        // The first list whose set matches wins, and its id plus the matched entry go into the
        // verdict.
        for ((listId, list) in lists) {
            list.matchingEntry(name)?.let { return Verdict.Block("list:$listId", it) }
        }
        // No rule matched, so the query passes through unchanged.
        return Verdict.Forward
    }

    companion object {
        /**
         * Domains blocked unconditionally, regardless of the allow list:
         *  - browser translate proxies (translate.goog)
         *  - web archives / page caches (archive.org, archive.ph, webcache)
         *  - the DNS-over-HTTPS canary (use-application-dns.net)
         *  - public web proxies & unblockers
         */
        val ALWAYS_BLOCKED_NAMES = listOf(
            "translate.goog",
            "webcache.googleusercontent.com",
            "archive.org", "archive.ph", "archive.is", "archive.today", "archive.li",
            "archive.vn", "archive.md",
            "use-application-dns.net",
            "croxyproxy.com", "croxyproxy.rocks", "croxyproxy.net", "croxy.network",
            "croxy.org", "proxysite.com", "proxyium.com", "blockaway.net",
            "kproxy.com", "hidester.com", "hide.me", "hidemyass.com",
            "4everproxy.com", "proxfree.com", "genmirror.com", "proxyscrape.com",
            "whoer.net", "hide.mn", "megaproxy.com", "zalmos.com",
            "unblock-websites.com",
        )
        /**
         * Built once at class load from the public name list.
         */
        private val ALWAYS_BLOCKED = DomainSet.of(ALWAYS_BLOCKED_NAMES)

        private val GOOGLE = Regex("""^(www\.)?google\.([a-z]{2,3}|co\.[a-z]{2}|com\.[a-z]{2})$""")
        /**
         * These sets match exact host names only, with no parent-domain walk, unlike DomainSet.
         */
        private val YOUTUBE = setOf(
            "youtube.com", "www.youtube.com", "m.youtube.com", "youtubei.googleapis.com",
            "youtube.googleapis.com", "www.youtube-nocookie.com",
        )
        private val BING = setOf("bing.com", "www.bing.com")
        private val DUCKDUCKGO = setOf("duckduckgo.com", "www.duckduckgo.com", "start.duckduckgo.com",
            "html.duckduckgo.com", "lite.duckduckgo.com")

        /** Returns the safe-search CNAME target for an engine domain, or null if unaffected. */
        fun safeSearchTarget(name: String): String? = when {
            // Checks run in this order and the first match picks the target.
            GOOGLE.matches(name) -> "forcesafesearch.google.com"
            name in YOUTUBE -> "restrict.youtube.com"
            name in BING -> "strict.bing.com"
            name in DUCKDUCKGO -> "safe.duckduckgo.com"
            else -> null
        }
    }
}

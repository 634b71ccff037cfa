package com.gardatix.dns

/** Turns the raw lines of a blocklist into bare domains. Handles hosts-file lines
 *  (`<ip> <domain>`), plain one-domain-per-line lists, and adblock-style entries
 *  (`||domain^`). Comments, blank lines, and IP/loopback entries are dropped;
 *  everything is lowercased and each label is checked against [label]. */
object BlocklistParser {
    private val label = Regex("[a-z0-9_]([a-z0-9_-]{0,61}[a-z0-9_])?")
    private val skip = setOf(
        "localhost", "localhost.localdomain", "local",
        "broadcasthost", "ip6-localhost", "ip6-loopback", "0.0.0.0",
    )

    fun parse(lines: Sequence<String>): Sequence<String> = lines.mapNotNull { parseLine(it) }

    fun parseLine(raw: String): String? {
        val stripped = raw.substringBefore('#').trim()
        if (stripped.isEmpty()) return null
        if (stripped.startsWith("!") || stripped.startsWith("[")) return null // ABP metadata/comments

        val candidate = when {
            stripped.startsWith("||") -> // adblock-style "||domain^$flags"
                stripped.removePrefix("||").substringBefore('^').substringBefore('$')
            else -> {
                // hosts file: "<ip>  <domain>" — take the second token.
                val parts = stripped.split(Regex("\\s+"))
                if (parts.size >= 2 && looksLikeIp(parts[0])) parts[1] else parts[0]
            }
        }
        return normalize(candidate.removePrefix("*."))
    }

    fun normalize(name: String): String? {
        val d = name.trim().trimEnd('.').lowercase()
        if (d.isEmpty() || d.length > 253 || d in skip || looksLikeIp(d)) return null
        val labels = d.split('.')
        if (labels.size < 2) return null
        if (labels.any { !label.matches(it) }) return null
        return d
    }

    private fun looksLikeIp(s: String): Boolean {
        if (s.contains(':')) return true // IPv6
        return s.all { it.isDigit() || it == '.' }
    }
}

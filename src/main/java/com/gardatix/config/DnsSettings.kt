/*
 * Serializable settings of the DNS filter: on/off and lockdown, the blocklists, the manual block
 * and allow lists, the apps left outside the tunnel, the upstream servers, the resolver addresses
 * whose traffic the tunnel drops, and the length of the recent-blocked list. Every field has a
 * default, so a config without a dns section still loads.
 */
package com.gardatix.config

import kotlinx.serialization.Serializable

@Serializable
data class DnsSettings(
    val enabled: Boolean = false,
    val lockdown: Boolean = false,
    val lists: List<BlocklistSource> = emptyList(),
    /** Manual block list; subdomains are blocked too. */
    val blockDomains: List<String> = emptyList(),
    /** Manual allow list; wins over the block lists. */
    val allowDomains: List<String> = emptyList(),
    /** Packages whose traffic bypasses the tunnel. */
    val excludedApps: List<String> = emptyList(),
    /** Upstream DNS server addresses, tried in order. */
    val upstreams: List<String> = emptyList(),
    /** Resolver addresses or CIDR ranges routed into the tunnel and dropped there. */
    val resolverIps: List<String> = emptyList(),
    /** How many recently blocked queries are kept. */
    val recentBlockedMax: Int = 200,
)

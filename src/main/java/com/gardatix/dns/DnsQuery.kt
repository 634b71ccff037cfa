package com.gardatix.dns

/** The question section of one query. [name] is lowercase, no trailing dot. */
data class DnsQuery(
    val id: Int,
    val flags: Int,
    val name: String,
    val type: Int,
    val qclass: Int,
)

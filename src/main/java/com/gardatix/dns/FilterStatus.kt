package com.gardatix.dns

/** Status and counters of the DNS filter. */
data class FilterStatus(
    val state: String = "stopped",
    val since: Long = 0L,
    val queries: Int = 0,
    val blocked: Int = 0,
    val rewritten: Int = 0,
    val failed: Int = 0,
    val droppedResolver: Int = 0,
)

/*
 * Serializable code-issuing state: the pending code, a per-day issue count, the failure count, the
 * lock deadline and an optional hashed master secret.
 */
package com.gardatix.codes

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing fields decode to a fresh, empty state.
 */
@Serializable
data class CodeState(
    val pending: PendingCode? = null,
    val issuedDay: String = "", // day that issuedToday counts for
    val issuedToday: Int = 0,
    val failures: Int = 0,
    val lockedUntil: Long = 0L,
    // Master secret, kept only as a hash; null when none is set.
    val master: HashedSecret? = null,
    val masterUses: Int = 0,
) {
    /** Number of codes issued on [day]; 0 when [day] is not the recorded issue day. */
    fun issuedOn(day: String): Int = if (issuedDay == day) issuedToday else 0
}

package com.gardatix.codes

import kotlinx.serialization.Serializable

/** Stored password hash and its anti-guessing counters. */
@Serializable
data class PasswordState(
    val hash: HashedSecret? = null,
    val failures: Int = 0,
    val lockedUntil: Long = 0L,
)

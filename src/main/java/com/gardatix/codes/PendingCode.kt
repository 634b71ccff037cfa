/*
 * Serializable record pairing a hashed secret with its issue and expiry times.
 */
package com.gardatix.codes

import kotlinx.serialization.Serializable

@Serializable
data class PendingCode(
    val secret: HashedSecret,
    val issuedAt: Long,
    val expiresAt: Long,
)

/*
 * Keeps a secret's hash together with its salt and iteration count.
 */
package com.gardatix.codes

import kotlinx.serialization.Serializable

@Serializable
data class HashedSecret(val hash: String, val salt: String, val iterations: Int)

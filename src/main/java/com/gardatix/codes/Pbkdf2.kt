/*
 * Hashes secrets with PBKDF2-HMAC-SHA256 into Base64 fields with a random salt, and checks a
 * secret by re-deriving it with the stored salt and iteration count.
 */
package com.gardatix.codes

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** PBKDF2-HMAC-SHA256 credential derivation. */
object Pbkdf2 {
    const val DEFAULT_ITERATIONS = 100_000

    private val random = SecureRandom()
    private val b64 = Base64.getEncoder()
    private val unb64 = Base64.getDecoder()

    /** Derives a fresh salted credential from [secret]. */
    fun hash(secret: String, iterations: Int = DEFAULT_ITERATIONS): HashedSecret {
        // A fresh 16-byte salt per call gives different hashes for the same secret.
        val salt = ByteArray(16).also(random::nextBytes)
        return HashedSecret(
            hash = b64.encodeToString(derive(secret, salt, iterations)),
            salt = b64.encodeToString(salt),
            iterations = iterations,
        )
    }

    /** True when [secret] derives the same credential, in constant time. */
    fun matches(secret: String, h: HashedSecret): Boolean {
        // Uses the stored salt and iteration count, so credentials hashed with another count still
        // verify.
        val salt = unb64.decode(h.salt)
        // isEqual compares without stopping at the first differing byte.
        return MessageDigest.isEqual(derive(secret, salt, h.iterations), unb64.decode(h.hash))
    }

    private fun derive(secret: String, salt: ByteArray, iterations: Int): ByteArray {
        // A 256-bit output gives 32 bytes, which is 44 Base64 characters.
        val spec = PBEKeySpec(secret.toCharArray(), salt, iterations, 256)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec).encoded
        } finally {
            // Wipes the spec's password copy even when derivation throws.
            spec.clearPassword()
        }
    }
}

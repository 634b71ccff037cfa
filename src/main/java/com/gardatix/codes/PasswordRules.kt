/*
 * Validates a new password pair and computes how long to block input after repeated wrong
 * attempts.
 */
package com.gardatix.codes

/** Rules for the password and its anti-guessing lockout. */
object PasswordRules {
    const val MIN_LENGTH = 6

    /** Allowed failed attempts before punitive delays start. */
    const val FREE_TRIES = 5

    private const val FIRST_LOCK_MS = 30_000L
    private const val MAX_LOCK_MS = 30 * 60_000L

    /**
     * Returns a human-readable reason the password is invalid, or null when
     * it is acceptable.
     */
    fun problem(password: String, confirm: String): String? = when {
        // Order matters: three spaces fail the length rule, so the blank rule only catches six or
        // more whitespace characters.
        password.length < MIN_LENGTH -> "At least $MIN_LENGTH characters."
        password.isBlank() -> "Not only spaces."
        password != confirm -> "The two passwords differ."
        else -> null
    }

    /**
     * Punitive lockout after [failures] consecutive wrong attempts: none for
     * the first [FREE_TRIES], then an exponentially growing delay (30s, 60s,
     * 2min, ... capped at 30 minutes).
     */
    fun lockoutMs(failures: Int): Long {
        if (failures < FREE_TRIES) return 0
        // Capping the shift at 10 keeps the product far from Long overflow.
        val steps = (failures - FREE_TRIES).coerceAtMost(10)
        // E.g. 7 failures give 2 steps, 30s shl 2 = 120s; 11 failures give 6 steps, 1,920,000 ms,
        // capped to 1,800,000.
        return (FIRST_LOCK_MS shl steps).coerceAtMost(MAX_LOCK_MS)
    }
}

/*
 * A password check ends in success, a wrong attempt carrying the failure count and lock end, or a
 * lockout.
 */
package com.gardatix.codes

/** Outcomes of verifying the password. */
sealed interface PasswordResult {
    data object Ok : PasswordResult

    data class Wrong(val failures: Int, val lockedUntil: Long) : PasswordResult

    /** Too many failures; refused until [until]. */
    data class LockedOut(val until: Long) : PasswordResult
}

package com.gardatix.codes

/** Outcome of verifying a code entry. */
sealed interface VerifyResult {
    /** The code was accepted. */
    data class Ok(val kind: CodeKind, val state: CodeState) : VerifyResult

    /** Wrong code, with the failure count and the lockout end time. */
    data class Wrong(val failures: Int, val lockedUntil: Long, val state: CodeState) : VerifyResult

    /** Code entry is locked out until [until]. */
    data class LockedOut(val until: Long) : VerifyResult
}

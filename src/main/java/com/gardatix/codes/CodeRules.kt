/*
 * Decides code issuance and verification as pure functions from a CodeState and inputs to a result
 * carrying the next state, which the caller must persist. Issuance enforces a per-day quota and
 * replaces any pending code. Verification drops expired codes, tries the one-time code and then
 * the master code, and otherwise escalates a failure count into lockouts.
 */
package com.gardatix.codes

/**
 * Pure code bookkeeping — no clock, no Android, no PBKDF2; time and hashing
 * are passed in.
 *
 * Persisted state never holds a plaintext secret, only salted hashes.
 */
object CodeRules {
    /** Failure count at which lockouts start. */
    const val FREE_FAILURES = 3
    /**
     * Worked lockouts: 3 failures give 60 s, 4 give 120 s, 5 give 240 s; the shift is capped at
     * 20, so it cannot overflow a Long before the cap applies.
     */
    const val BASE_LOCKOUT_MS = 60_000L
    /**
     * 24 hours, first reached at 14 failures, since 60,000 shifted left by 11 exceeds it.
     */
    const val MAX_LOCKOUT_MS = 24 * 60 * 60_000L

    /**
     * Normalized lengths; verify compares only input of the matching length, so length alone
     * decides which secret is tried.
     */
    const val CODE_LENGTH = 10
    const val MASTER_LENGTH = 20

    /**
     * Lockout after [failures] consecutive failures: none below
     * [FREE_FAILURES], then doubling from [BASE_LOCKOUT_MS] up to
     * [MAX_LOCKOUT_MS].
     */
    fun lockoutFor(failures: Int): Long =
        if (failures < FREE_FAILURES) 0
        else (BASE_LOCKOUT_MS shl (failures - FREE_FAILURES).coerceAtMost(20))
            .coerceAtMost(MAX_LOCKOUT_MS)

    /**
     * Issues a fresh one-time code. A new code always supersedes an unused
     * pending one: the older then fails even if [now] is still before its
     * expiry.
     */
    fun issue(
        state: CodeState,
        now: Long,
        today: String,
        maxPerDay: Int,
        validityMs: Long,
        newCode: () -> String,
        hash: (String) -> HashedSecret,
    ): IssueResult {
        // With a limit of 3, the fourth request of the day is refused, whether or not earlier
        // codes were used.
        if (state.issuedOn(today) >= maxPerDay) {
            return IssueResult.Refused("daily limit reached ($maxPerDay codes)")
        }
        val code = newCode()
        // Only the hash goes into state; the plaintext leaves once, in Issued, for sending.
        val pending = PendingCode(hash(code), issuedAt = now, expiresAt = now + validityMs)
        return IssueResult.Issued(
            code = code,
            expiresAt = pending.expiresAt,
            state = state.copy(
                pending = pending,
                issuedDay = today,
                issuedToday = state.issuedOn(today) + 1,
            ),
        )
    }

    /**
     * Checks entered text. A successful one-time code is consumed (pending is
     * cleared); the master code is never consumed. Any non-empty wrong entry —
     * including with no code outstanding — increments the failure count and
     * may lock out.
     *
     * During a lockout the attempt is not evaluated at all and consumes
     * nothing.
     */
    fun verify(state: CodeState, input: String, now: Long, matches: (String, HashedSecret) -> Boolean): VerifyResult {
        // Returns the original state, so the lockout end is not extended.
        if (now < state.lockedUntil) return VerifyResult.LockedOut(state.lockedUntil)

        // Drop an expired pending code so it can never match.
        val live = state.pending?.takeIf { now < it.expiresAt }
        // cleaned is carried into every later result, so an expired code leaves persisted state on
        // the next save.
        val cleaned = state.copy(pending = live)
        val code = Base32Code.normalize(input)

        // Empty input is rejected without counting as a failure.
        if (code.isEmpty()) {
            // Reports the unchanged failure count and no lockout, yet still returns cleaned so an
            // expired code is dropped.
            return VerifyResult.Wrong(state.failures, 0, cleaned)
        }

        // Length guards skip the costly comparison for input that cannot match, e.g. 20 characters
        // are never compared to the one-time hash.
        if (live != null && code.length == CODE_LENGTH && matches(code, live.secret)) {
            return VerifyResult.Ok(CodeKind.ONE_TIME, cleaned.copy(pending = null, failures = 0, lockedUntil = 0))
        }
        if (state.master != null && code.length == MASTER_LENGTH && matches(code, state.master)) {
            return VerifyResult.Ok(CodeKind.MASTER, cleaned.copy(failures = 0, lockedUntil = 0, masterUses = state.masterUses + 1))
        }

        val failures = state.failures + 1
        // With this the third consecutive failure at time t, lockedUntil becomes t + 60,000; below
        // three, lockoutFor gives 0 and no lockout is set.
        val lock = lockoutFor(failures).takeIf { it > 0 }?.let { now + it } ?: 0L
        return VerifyResult.Wrong(failures, lock, cleaned.copy(failures = failures, lockedUntil = lock))
    }
}

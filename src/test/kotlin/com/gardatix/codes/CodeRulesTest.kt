/*
 * Unit tests for the pure code rules. CodeRules covers issuing and verifying one-time and master
 * codes, with a daily quota, expiry and growing lockouts. PasswordRules covers the order of its
 * checks and its lockout curve. Base32Code covers forgiving normalization and formatting, and
 * Pbkdf2 covers salted hashing. The CodeRules tests swap hashing for plain and same, so states can
 * be compared directly without PBKDF2.
 */
package com.gardatix.codes

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CodeRulesTest {
    /**
     * plain keeps the secret itself as the hash and same compares input to that hash directly.
     */
    private val plain: (String) -> HashedSecret = { HashedSecret(it, "", 0) }
    private val same: (String, HashedSecret) -> Boolean = { s, h -> s == h.hash }
    /**
     * Fixes the issue parameters at 2 and 1000. The tests below show these act as a daily quota of
     * two codes and a code lifetime of 1000 ms counted from now.
     */
    private fun issue(s: CodeState, code: String, now: Long = 0, day: String = "2026-01-01") =
        CodeRules.issue(s, now, day, 2, 1000, { code }, plain)

    @Test
    fun issueKeepsTheDailyQuotaAndTheNewestCodeOnly() {
        val first = issue(CodeState(), "AAAAABBBBB") as IssueResult.Issued
        val second = issue(first.state, "CCCCCDDDDD") as IssueResult.Issued
        assertEquals(2, second.state.issuedToday)
        // A third code on the same day is refused.
        assertTrue(issue(second.state, "EEEEEFFFFF") is IssueResult.Refused)
        // A new day string resets the quota.
        assertTrue(issue(second.state, "EEEEEFFFFF", day = "2026-01-02") is IssueResult.Issued)
        // The first code no longer verifies because issuing the second replaced it; only the
        // newest code stays pending.
        assertTrue(CodeRules.verify(second.state, "AAAAABBBBB", 10, same) is VerifyResult.Wrong)
        // Lowercase input with a dash is accepted, and a successful use clears the pending code.
        val ok = CodeRules.verify(second.state, "ccccc-ddddd", 10, same) as VerifyResult.Ok
        assertEquals(CodeKind.ONE_TIME, ok.kind)
        assertNull(ok.state.pending)
    }

    @Test
    fun verifyDropsExpiredCodesAcceptsMasterRepeatedlyAndLocksOut() {
        val s = (issue(CodeState(master = plain("M".repeat(20))), "AAAAABBBBB") as IssueResult.Issued).state
        // Issued at 0 with a 1000 ms lifetime, the code is expired at 1000. The result is Wrong,
        // and the expired code is dropped from the state.
        val late = CodeRules.verify(s, "AAAAABBBBB", 1000, same) as VerifyResult.Wrong
        assertNull(late.state.pending)
        val empty = CodeRules.verify(s, "  - ", 10, same) as VerifyResult.Wrong
        // Input with nothing left after normalization is rejected without counting as a failure.
        assertEquals(0, empty.failures)
        // The master code is accepted both dashed and plain. Each use increments masterUses and
        // leaves the pending one-time code in place.
        val m1 = CodeRules.verify(s, "MMMMM-MMMMM-MMMMM-MMMMM", 10, same) as VerifyResult.Ok
        val m2 = CodeRules.verify(m1.state, "M".repeat(20), 10, same) as VerifyResult.Ok
        assertEquals(CodeKind.MASTER, m2.kind)
        assertEquals(2, m2.state.masterUses)
        assertTrue(m2.state.pending != null)

        var st = s
        repeat(2) { st = (CodeRules.verify(st, "ZZZZZZZZZZ", 10, same) as VerifyResult.Wrong).state }
        assertEquals(0L, st.lockedUntil)
        val third = CodeRules.verify(st, "ZZZZZZZZZZ", 10, same) as VerifyResult.Wrong
        // Two failures bring no lockout. The third locks until now + 60_000, that is 10 + 60_000 =
        // 60_010.
        assertEquals(60_010L, third.lockedUntil)
        // One millisecond before 60_010 the result is LockedOut. At 60_010 the code is checked
        // again. It has expired by then, so this is a fourth failure, locked until 60_010 +
        // 120_000.
        assertEquals(VerifyResult.LockedOut(60_010L), CodeRules.verify(third.state, "AAAAABBBBB", 60_009, same))
        val after = CodeRules.verify(third.state, "AAAAABBBBB", 60_010, same)
        assertTrue(after is VerifyResult.Wrong && after.lockedUntil == 60_010L + 120_000)
        assertEquals(listOf(0L, 60_000L, 240_000L, CodeRules.MAX_LOCKOUT_MS, CodeRules.MAX_LOCKOUT_MS),
            listOf(2, 3, 5, 14, 1000).map(CodeRules::lockoutFor))
    }

    @Test
    fun passwordRulesCheckOrderAndLockoutGrowth() {
        // The length check runs before the spaces check, so three spaces fail on length. Six
        // spaces pass the length check but fail as spaces only. The mismatch is checked last.
        assertEquals("At least 6 characters.", PasswordRules.problem("   ", "   "))
        assertEquals("Not only spaces.", PasswordRules.problem("      ", "      "))
        assertEquals("The two passwords differ.", PasswordRules.problem("secret1", "secret2"))
        assertNull(PasswordRules.problem("secret1", "secret1"))
        assertEquals(listOf(0L, 30_000L, 120_000L, 1_800_000L, 1_800_000L),
            listOf(4, 5, 7, 11, 1000).map(PasswordRules::lockoutMs))
    }

    @Test
    fun base32FormatsAndForgivesMisreads() {
        // normalize drops spaces and dashes, uppercases, and reads misread digits as letters: 0 →
        // O, 1 → I, 8 → B.
        assertEquals("AF23HOKXIPB", Base32Code.normalize(" af23h-0kx1p 8"))
        // Groups of five are joined with dashes, and the last group may be shorter.
        assertEquals("ABCDE-FGHIJ-KL", Base32Code.format("ABCDEFGHIJKL"))
        val code = Base32Code.random(CodeRules.MASTER_LENGTH)
        assertEquals(20, code.length)
        assertTrue(code.all { it in Base32Code.ALPHABET })
        // Formatting and then lowercasing round-trips back to the original code through normalize.
        assertEquals(code, Base32Code.normalize(Base32Code.format(code).lowercase()))
    }

    @Test
    fun pbkdf2MatchesOnlyTheSecretWithItsOwnSaltAndIterations() {
        val a = Pbkdf2.hash("ABCDE", iterations = 1000)
        val b = Pbkdf2.hash("ABCDE", iterations = 2000)
        // Each hash gets its own salt, so the same secret hashed twice gives different hashes.
        // Each hash still matches with its own salt and iteration count.
        assertTrue(a.hash != b.hash && a.salt != b.salt)
        assertTrue(Pbkdf2.matches("ABCDE", a) && Pbkdf2.matches("ABCDE", b))
        assertFalse(Pbkdf2.matches("ABCDF", a))
        // Changing only the stored iteration count breaks the match.
        assertFalse(Pbkdf2.matches("ABCDE", a.copy(iterations = 1001)))
    }
}

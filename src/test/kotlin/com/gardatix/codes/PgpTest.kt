/*
 * Tests Pgp.describe and Pgp.encrypt with keys from TestKey. describe reports the user ID, a
 * fingerprint of ten groups of four hex digits, an ECDH encryption algorithm and no expiry.
 * encrypt uses the first subkey that is valid at the given time. Unusable input makes describe
 * throw IllegalArgumentException, and the message states the reason.
 */
package com.gardatix.codes

import java.util.Date
import org.bouncycastle.bcpg.ArmoredOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PgpTest {
    /**
     * Expects describe to throw and returns its message. If nothing is thrown, or the exception
     * has another type, the test fails.
     */
    private fun reason(armored: String, now: Date = Date()) =
        runCatching { Pgp.describe(armored, now) }.exceptionOrNull()!!.let { it as IllegalArgumentException }.message!!

    /**
     * Two days ahead, past any expiry of one day (86_400 seconds).
     */
    private val inTwoDays = Date(System.currentTimeMillis() + 2 * 86_400_000L)

    @Test
    fun describesTheKeyAndEncryptsToTheFirstValidSubkey() {
        // The first subkey expires after one day and the second is made with expiry 0.
        val key = TestKey.make(subkeyExpiry = listOf(86_400, 0))
        // drop(1) skips the primary key, leaving the key IDs of the two subkeys in order.
        val (first, second) = key.pub.publicKeys.asSequence().drop(1).map { it.keyID }.toList()
        val info = Pgp.describe(key.armored)
        assertEquals(listOf("Keyholder <keyholder@example.org>"), info.userIds)
        assertTrue(info.fingerprint, info.fingerprint.matches(Regex("[0-9A-F]{4}( [0-9A-F]{4}){9}")))
        assertTrue(info.encryptionAlgorithm, info.encryptionAlgorithm.startsWith("ECDH "))
        assertNull(info.expires)
        assertEquals(first, key.recipient(Pgp.encrypt(key.armored, "x")))
        val later = Pgp.encrypt(key.armored, "héllo", inTwoDays)
        // Two days on, the first subkey has expired, so encryption falls through to the second
        // one. Non-ASCII text survives the round trip.
        assertEquals(second, key.recipient(later))
        assertEquals("héllo", key.decrypt(later))
    }

    @Test
    fun unusableKeysAreRefusedWithTheirReason() {
        assertTrue(reason(TestKey.make(expiresSec = 86_400).armored, inTwoDays).startsWith("This key expired on"))
        val key = TestKey.make()
        assertEquals("This key is revoked", reason(key.revoked().armored))
        // An RSA primary with no subkeys, and a key whose only subkey has expired, both give the
        // same refusal.
        assertEquals("This key has no valid encryption subkey", reason(TestKey.make(subkeyExpiry = emptyList(), primary = TestKey.rsa()).armored))
        assertEquals("This key has no valid encryption subkey", reason(TestKey.make(subkeyExpiry = listOf(86_400)).armored, inTwoDays))
        val other = TestKey.make()
        assertEquals("Expected one public key, found 2", reason(key.armored + "\n" + other.armored))
        val both = java.io.ByteArrayOutputStream().also { b -> ArmoredOutputStream(b).use { key.pub.encode(it); other.pub.encode(it) } }
        // Two keys are counted whether they come as two separate armor blocks or encoded together
        // in one block.
        assertEquals("Expected one public key, found 2", reason(both.toString()))
        // Whitespace alone gives "No public key". Text that is not a key gives a message that
        // starts with "Not an OpenPGP public key (".
        assertEquals("No public key", reason(" \n"))
        assertTrue(reason("hello").startsWith("Not an OpenPGP public key ("))
    }
}

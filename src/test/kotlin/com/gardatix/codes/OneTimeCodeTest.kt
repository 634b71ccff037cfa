/*
 * Runs a one-time code end to end through CodeManager, with Robolectric's SMS shadow. Config sets
 * the keyholder phone, the test PGP key and a quota of two codes a day. request() sends a code,
 * decrypts the multipart SMS with the test key and pulls out the code. The test checks that the
 * state file never holds the plain code. A lowercase entry opens an admin session, and a used code
 * is refused afterwards. A third request hits the daily limit. Continued wrong entries lock out
 * even a valid unused code.
 */
package com.gardatix.codes

import android.telephony.SmsManager
import androidx.test.core.app.ApplicationProvider
import com.gardatix.FocusApp
import com.gardatix.config.ConfigStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OneTimeCodeTest {
    private val app = ApplicationProvider.getApplicationContext<FocusApp>()
    private val key = TestKey.make()

    private fun request(): String {
        // Any outcome other than Sent fails the test, with the outcome in the message.
        val out = CodeManager.requestCode(app).let { it as? CodeManager.RequestOutcome.Sent ?: error("$it") }
        val sms = shadowOf(app.getSystemService(SmsManager::class.java)).lastSentMultipartTextMessageParams
        assertEquals("+15551234567", sms.destinationAddress)
        assertEquals(out.parts, sms.parts.size)
        // The encrypted text is split across SMS parts, so they are joined in order before
        // decrypting.
        val text = key.decrypt(sms.parts.joinToString(""))
        return Regex("GardaTix code: ([A-Z2-7]{5}-[A-Z2-7]{5})\n").find(text)!!.groupValues[1]
    }

    @Test
    fun requestedCodeArrivesEncryptedAndOpensSessionOnceWithinQuotaAndLockout() {
        installSmsService()
        ConfigStore.update(app, "test") {
            it.copy(codes = it.codes.copy(recipientPhone = "+15551234567", pgpPublicKey = key.armored, maxCodesPerDay = 2))
        }
        val code = request()
        // The saved state must not contain the code, even with its dash removed.
        assertFalse(File(app.filesDir, "codes_state.json").readText().contains(code.replace("-", "")))
        assertFalse(AdminSession.isActive())

        assertTrue(CodeManager.verify(app, code.lowercase()) is VerifyResult.Ok)
        assertTrue(AdminSession.isActive())
        AdminSession.end("test")
        assertTrue(CodeManager.verify(app, code) is VerifyResult.Wrong)

        val second = request()
        // Two codes have now been requested, which reaches maxCodesPerDay = 2.
        val refused = CodeManager.requestCode(app) as CodeManager.RequestOutcome.Refused
        assertTrue(refused.reason, refused.reason.contains("daily limit"))

        val wrong = List(2) { CodeManager.verify(app, "AAAAA-AAAAA") as VerifyResult.Wrong }
        // The reuse attempt before the second request already counted as failure 1, so these two
        // become failures 2 and 3. Only the third sets a lockout.
        assertEquals(listOf(2, 3), wrong.map { it.failures })
        assertTrue(wrong[0].lockedUntil == 0L && wrong[1].lockedUntil > 0)
        // During the lockout the valid, unused second code is rejected as LockedOut and no session
        // opens.
        assertTrue(CodeManager.verify(app, second) is VerifyResult.LockedOut)
        assertFalse(AdminSession.isActive())
    }
}

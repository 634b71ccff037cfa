/*
 * Sends text as SMS through the platform SmsManager, splitting it into segments and attaching one
 * broadcast PendingIntent per segment. Each intent targets SmsSentReceiver and carries the
 * caller's tag, the part number and the part count; when the radio reports on a part, the receiver
 * calls onResult, which logs it and may update lastStatus. lastStatus is the only state that send
 * and onResult share, so the UI first sees "sending" and then a failure or the final part's
 * outcome.
 */
package com.gardatix.codes

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telephony.SmsManager
import com.gardatix.FocusLog
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Sends SMS locally via SmsManager, chunking long replies into real multipart SMS and
 * tracking each part via its send-result intent.
 */
object SmsSender {

    private const val TAG = "sms"

    // Unique request codes so each part's pending intent is distinct and its result
    // can be correlated back to the right outbound reply.
    private val requestCodes = AtomicInteger((System.currentTimeMillis() % 100_000).toInt())

    /** Surfaced in the UI so the owner can tell a message actually left the phone. */
    private val _lastStatus = MutableStateFlow<String?>(null)
    /**
     * This is a read-only view of the status; it stays null until the first send, and only send
     * and onResult write to it.
     */
    val lastStatus: StateFlow<String?> = _lastStatus

    /**
     * From Android 12 (API 31) the manager comes from the context as a system service; older
     * versions use the deprecated default instance.
     */
    private fun manager(context: Context): SmsManager =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(SmsManager::class.java)
        } else {
            @Suppress("DEPRECATION") SmsManager.getDefault()
        }

    /** How many SMS segments [text] will occupy (so the UI can warn before sending). */
    fun segments(context: Context, text: String): Int =
        manager(context).divideMessage(text).size

    /**
     * Send [text] to [to]. Returns the number of parts dispatched.
     * Does NOT guarantee delivery — only that the radio accepted each part.
     */
    fun send(context: Context, to: String, text: String, tag: String): Int {
        val sm = manager(context)
        // The same split as segments, so the part count returned matches what the UI warned about;
        // short text yields one part.
        val parts = sm.divideMessage(text)

        // There is one PendingIntent per part, in the same order as parts, and part numbers are
        // 1-based so the last has part == parts. Each intent gets its own request code, because
        // intents differing only in extras would otherwise match the same PendingIntent.
        val sentIntents = ArrayList(parts.indices.map { i ->
            val intent = Intent(context, SmsSentReceiver::class.java)
                .putExtra("tag", tag)
                .putExtra("part", i + 1)
                .putExtra("parts", parts.size)
            PendingIntent.getBroadcast(
                context,
                requestCodes.incrementAndGet(),
                intent,
                PendingIntent.FLAG_IMMUTABLE,
            )
        })

        // mask keeps four leading and two trailing characters, so "0123456789" is logged as
        // "0123****89".
        FocusLog.i(TAG, "sending",
            "tag" to tag, "to" to mask(to), "parts" to parts.size, "chars" to text.length)
        _lastStatus.value = "$tag: sending ${parts.size} part(s)…"

        // All parts go out as a single multipart message.
        sm.sendMultipartTextMessage(to, null, parts, sentIntents, null)
        // This returns once the parts are handed to SmsManager; their results arrive later through
        // the receiver.
        return parts.size
    }

    /** Called from [SmsSentReceiver] once per part. */
    internal fun onResult(tag: String, part: Int, parts: Int, resultCode: Int) {
        // Nothing records which parts of a tag have already reported; only the status shown is read.
        val ok = resultCode == Activity.RESULT_OK
        val outcome = if (ok) "sent" else "FAILED (${errorName(resultCode)})"
        if (ok) FocusLog.i(TAG, "part sent", "tag" to tag, "part" to "$part/$parts")
        else FocusLog.w(TAG, "part failed",
            "tag" to tag, "part" to "$part/$parts", "error" to errorName(resultCode))
        // Only surface failures and the final part; a final "sent" leaves a failure already shown
        // for the same tag in place.
        val failedBefore = _lastStatus.value.orEmpty().let { it.startsWith("$tag: part") && "FAILED" in it }
        if (!ok || (part == parts && !failedBefore)) {
            // For example, in a 3-part send the status changes on any failed part and on part 3/3,
            // while successful parts 1/3 and 2/3 leave the "sending" text in place.
            _lastStatus.value = "$tag: part $part/$parts $outcome"
        }
    }

    /** Redact a phone number for logs: keep first 4 and last 2 digits. */
    fun mask(number: String): String =
        if (number.length <= 6) "***" else number.take(4) + "*".repeat(number.length - 6) + number.takeLast(2)

    /**
     * Codes not listed here are shown by their number.
     */
    private fun errorName(code: Int): String = when (code) {
        SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "generic failure"
        SmsManager.RESULT_ERROR_RADIO_OFF -> "radio off"
        SmsManager.RESULT_ERROR_NULL_PDU -> "null PDU"
        SmsManager.RESULT_ERROR_NO_SERVICE -> "no service"
        else -> "code $code"
    }
}

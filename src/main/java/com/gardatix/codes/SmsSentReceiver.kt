/*
 * Forwards each per-part send result to SmsSender.onResult, with the tag and part numbers that
 * SmsSender.send put into the intent and the broadcast's result code.
 */
package com.gardatix.codes

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the result of each outbound-SMS part we asked SmsManager to send.
 *
 * SmsManager reports the outcome of each part through a result code rather than by throwing.
 */
class SmsSentReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Missing extras fall back to "?" for the tag and 0 for both part numbers.
        SmsSender.onResult(
            tag = intent.getStringExtra("tag") ?: "?",
            part = intent.getIntExtra("part", 0),
            parts = intent.getIntExtra("parts", 0),
            resultCode = resultCode,
        )
    }
}

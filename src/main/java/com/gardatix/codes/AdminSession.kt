/*
 * Tracks one admin session as an end time held in a flow. start sets it fifteen minutes past now
 * and overwrites any earlier end, end resets it to zero, and isActive compares a clock value
 * against it.
 */
package com.gardatix.codes

import com.gardatix.FocusLog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * How long an accepted code keeps the admin door open: fifteen minutes from
 * the last [start].
 */
object AdminSession {

    const val DURATION_MS: Long = 15 * 60 * 1000L

    private val _until = MutableStateFlow(0L)

    /** Wall-clock millis at which the session ends; 0 = closed. */
    val until: StateFlow<Long> = _until

    /**
     * The comparison is strict, so the session is already over at exactly until, and with until at
     * 0 any positive time gives false.
     */
    fun isActive(now: Long = System.currentTimeMillis()): Boolean = now < _until.value

    /** Start a fresh [DURATION_MS] window. */
    fun start(kind: CodeKind) {
        _until.value = System.currentTimeMillis() + DURATION_MS
        FocusLog.i("session", "admin session started", "via" to kind.name.lowercase())
    }

    /** Close immediately. */
    fun end(reason: String) {
        if (_until.value == 0L) return
        _until.value = 0
        FocusLog.i("session", "admin session ended", "reason" to reason)
    }
}

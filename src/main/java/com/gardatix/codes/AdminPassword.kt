/*
 * Gates admin access behind one hashed password kept as JSON in the app's files directory, with
 * every read and write going through an in-memory copy under one lock. verify compares the input
 * with the stored hash or the master recovery code. On success it clears the failure count; on
 * failure it counts up and may store a lockout time from PasswordRules. The open flow records that
 * the gate was passed and stays true until close.
 */
package com.gardatix.codes

import android.content.Context
import com.gardatix.FocusLog
import com.gardatix.config.configJson
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The separate admin-access password.
 *
 * Stored as a PBKDF2 record (see [Pbkdf2]); the master recovery code also
 * opens it.
 */
object AdminPassword {

    private const val TAG = "password"
    private val lock = Any()
    private fun file(context: Context) = File(context.filesDir, "admin_password.json")

    /**
     * Loaded once by state and replaced by every save, so the file is read only while nothing is
     * cached.
     */
    private var cached: PasswordState? = null

    private val _open = MutableStateFlow(false)
    val open: StateFlow<Boolean> = _open

    private fun state(context: Context): PasswordState = synchronized(lock) {
        cached ?: (try {
            val file = file(context)
            // A missing file means no password. An unreadable one is logged and also treated as
            // empty, which leaves the gate unset.
            if (file.exists()) configJson.decodeFromString(PasswordState.serializer(), file.readText())
            else PasswordState()
        } catch (e: Exception) {
            FocusLog.e(TAG, "password file unreadable", e); PasswordState()
        }).also { cached = it }
    }

    private fun save(context: Context, s: PasswordState) = synchronized(lock) {
        val tmp = File(context.filesDir, "admin_password.json.tmp")
        tmp.writeText(configJson.encodeToString(PasswordState.serializer(), s))
        tmp.renameTo(file(context))
        cached = s
    }

    /** Whether a password has been set. If not, there's no gate to pass. */
    fun isSet(context: Context): Boolean = state(context).hash != null

    /** True when no password is set or it has been passed since the last close. */
    fun isOpen(context: Context): Boolean = !isSet(context) || _open.value

    fun set(context: Context, password: String) {
        val hash = Pbkdf2.hash(password)
        synchronized(lock) { save(context, PasswordState(hash = hash)) }
        _open.value = true
        FocusLog.w(TAG, "admin password set")
    }

    fun verify(context: Context, input: String, now: Long = System.currentTimeMillis()): PasswordResult = synchronized(lock) {
        val s = state(context)
        // The lockout check comes before any hash comparison, so even the right password is
        // refused until lockedUntil has passed.
        if (s.lockedUntil > now) return PasswordResult.LockedOut(s.lockedUntil)

        val hash = s.hash
        if (hash == null) {
            _open.value = true
            return PasswordResult.Ok
        }

        // The master code is tried only when the password itself does not match.
        val matches = Pbkdf2.matches(input, hash) || masterMatches(context, input)
        if (matches) {
            save(context, s.copy(failures = 0, lockedUntil = 0))
            _open.value = true
            FocusLog.i(TAG, "admin opened")
            return PasswordResult.Ok
        }

        val failures = s.failures + 1
        val backoff = PasswordRules.lockoutMs(failures)
        // For example, if lockoutMs returned 30000 at now 1000, lockedUntil becomes 31000. A zero
        // backoff stores 0, meaning no lockout.
        val lockedUntil = if (backoff > 0) now + backoff else 0L
        save(context, s.copy(failures = failures, lockedUntil = lockedUntil))
        FocusLog.w(TAG, "wrong admin password", "failures" to failures, "lockedUntil" to lockedUntil)
        return PasswordResult.Wrong(failures, lockedUntil)
    }

    /**
     * The master recovery code works here too: the input is normalized and
     * must be exactly 20 Base32 characters before it is checked.
     */
    private fun masterMatches(context: Context, input: String): Boolean {
        val master = CodeManager.state(context).master ?: return false
        val candidate = Base32Code.normalize(input)
        // normalize drops the dashes, so four dash-joined groups of five pass this check. Any
        // other length is rejected before hashing.
        if (candidate.length != CodeRules.MASTER_LENGTH) return false
        val hit = Pbkdf2.matches(candidate, master)
        if (hit) FocusLog.w(TAG, "admin opened with the MASTER RECOVERY CODE")
        return hit
    }

    /** Leave admin mode: the password has to be entered again to reopen. */
    fun close(reason: String) {
        if (!_open.value) return
        _open.value = false
        FocusLog.i(TAG, "admin closed", "reason" to reason)
    }
}

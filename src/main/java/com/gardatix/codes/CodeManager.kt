/*
 * Keeps the persisted one-time-code and master-code state in a JSON file in app storage and caches
 * it in a state flow. It wraps the pure decisions of CodeRules with the clock, PBKDF2 hashing, PGP
 * encryption and SMS delivery. A code request is checked for delivery readiness, then issued,
 * encrypted, saved and texted to the keyholder. Typed input is verified, its outcome is saved, and
 * a match starts an admin session. Every read-modify-write runs under one monitor, and the flow
 * changes only after a successful write to disk.
 */
package com.gardatix.codes

import android.content.Context
import com.gardatix.FocusLog
import com.gardatix.config.ConfigStore
import com.gardatix.config.configJson
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The single authority for code state: loads it, persists it atomically
 * (only ever the hashed form), and turns [CodeRules] decisions into SMS
 * deliveries. All mutation is synchronized.
 */
object CodeManager {
    private const val TAG = "codes"
    /**
     * Single monitor guarding the cache and the file; JVM monitors are reentrant, so requestCode
     * and verify can call state and save while already holding it.
     */
    private val lock = Any()

    /**
     * Null until the first state call loads the file; after that it mirrors the last saved state.
     */
    private val _state = MutableStateFlow<CodeState?>(null)
    fun observe(context: Context): StateFlow<CodeState?> {
        // Forces the lazy load first, so a new observer gets loaded state rather than the initial
        // null.
        state(context)
        return _state
    }

    fun state(context: Context): CodeState = synchronized(lock) {
        // Disk is read only while the cache is null; afterwards the cached value is returned, so
        // every write must go through save to keep the two in step.
        _state.value ?: load(context).also { _state.value = it }
    }

    private fun file(context: Context) = File(context.filesDir, "codes_state.json")

    private fun load(context: Context): CodeState {
        val f = file(context)
        // A missing file means nothing was ever saved, so empty default state is returned without
        // logging.
        if (!f.exists()) return CodeState()
        return try {
            configJson.decodeFromString(CodeState.serializer(), f.readText())
        } catch (e: Exception) {
            // Keep the unreadable file aside and start over with empty state, loudly.
            FocusLog.e(TAG, "codes state unreadable, starting empty", e)
            // The millisecond suffix keeps repeated corruptions from sharing a name, and overwrite
            // is allowed in case the name exists; the corrupt original stays until the next save
            // replaces it.
            f.copyTo(File(context.filesDir, "codes_state.json.corrupt-${System.currentTimeMillis()}"), true)
            CodeState()
        }
    }

    private fun save(context: Context, s: CodeState) = synchronized(lock) {
        val tmp = File(context.filesDir, "codes_state.json.tmp")
        // Writing a temporary file and renaming it over the real one means a crash mid-write
        // leaves the previous file intact rather than a truncated one.
        tmp.writeText(configJson.encodeToString(CodeState.serializer(), s))
        // If the rename fails, check throws IllegalStateException before the cache is updated, so
        // memory never runs ahead of disk.
        check(tmp.renameTo(file(context))) { "could not save codes state" }
        _state.value = s
    }

    /**
     * Local calendar date in ISO form, passed to CodeRules and issuedOn as the day key for the
     * daily quota.
     */
    fun today(): String = LocalDate.now().toString()

    /** Why the keyholder cannot be sent to securely; empty when ready. */
    fun deliveryProblems(context: Context): List<String> {
        val c = ConfigStore.get(context).codes
        val problems = mutableListOf<String>()
        if (!isValidPhone(c.recipientPhone)) {
            problems += "keyholder phone number not set"
        }
        if (c.pgpPublicKey.isBlank()) {
            problems += "keyholder PGP key not set"
        } else {
            try {
                // Called only for its exception: an IllegalArgumentException marks the key
                // unusable and its message is shown.
                Pgp.describe(c.pgpPublicKey)
            } catch (e: IllegalArgumentException) {
                problems += "PGP key unusable: ${e.message}"
            }
        }
        return problems
    }

    /**
     * Accepts an optional leading plus followed by 6 to 15 digits only, e.g. "+441234567890"
     * passes while "12345" or numbers with spaces or dashes fail.
     */
    fun isValidPhone(s: String): Boolean = Regex("\\+?[0-9]{6,15}").matches(s)

    // --- Issuance ---------------------------------------------------------

    sealed interface RequestOutcome {
        /** Code created and sent; [parts] is how many SMS segments it took. */
        data class Sent(val expiresAt: Long, val parts: Int, val leftToday: Int) : RequestOutcome
        data class Refused(val reason: String) : RequestOutcome
    }

    fun requestCode(context: Context): RequestOutcome = synchronized(lock) {
        val cfg = ConfigStore.get(context).codes
        // Only the first problem is reported; nothing is issued or counted while any remains.
        deliveryProblems(context).firstOrNull()?.let { return RequestOutcome.Refused(it) }

        val now = System.currentTimeMillis()
        // Minutes become milliseconds, e.g. 15 gives 900,000 ms; the generator and hasher are
        // passed in so CodeRules stays free of randomness and PBKDF2.
        val result = CodeRules.issue(
            state = state(context),
            now = now,
            today = today(),
            maxPerDay = cfg.maxCodesPerDay,
            validityMs = cfg.validityMinutes * 60_000L,
            newCode = { Base32Code.random(CodeRules.CODE_LENGTH) },
            hash = { Pbkdf2.hash(it) },
        )

        return when (result) {
            is IssueResult.Refused -> {
                FocusLog.w(TAG, "code refused", "reason" to result.reason)
                RequestOutcome.Refused(result.reason)
            }
            is IssueResult.Issued -> {
                val expiresText = Instant.ofEpochMilli(result.expiresAt)
                    .atZone(ZoneId.systemDefault()).format(timeFmt)
                val body = "GardaTix code: ${Base32Code.format(result.code)}\n" +
                    "Valid until $expiresText, single use."
                // Encrypt before persisting, so an encryption failure leaves
                // the state untouched.
                val encrypted = Pgp.encrypt(cfg.pgpPublicKey, body)
                // Saving before sending means the quota count and the replacement of any older
                // pending code take effect even if the SMS then fails.
                save(context, result.state)
                val parts = try {
                    SmsSender.send(context, cfg.recipientPhone, encrypted, "code")
                } catch (e: Exception) {
                    // The code is issued but undelivered; it expires on its
                    // own and still counts against the daily quota.
                    FocusLog.e(TAG, "SMS send failed", e)
                    // This return leaves both synchronized and the function with a refusal,
                    // although the saved state already holds the new code.
                    return RequestOutcome.Refused("SMS could not be sent: ${e.message}")
                }
                // Read from the new state, e.g. a limit of 3 with this being the second code today
                // gives 1.
                val left = cfg.maxCodesPerDay - result.state.issuedOn(today())
                FocusLog.i(TAG, "code issued", "expires" to expiresText, "leftToday" to left)
                RequestOutcome.Sent(result.expiresAt, parts, left)
            }
        }
    }

    // --- Verification -----------------------------------------------------

    fun verify(context: Context, input: String): VerifyResult = synchronized(lock) {
        val result = CodeRules.verify(state(context), input, System.currentTimeMillis()) { secret, hash ->
            Pbkdf2.matches(secret, hash)
        }
        // Every outcome except LockedOut is persisted; empty input also comes back as Wrong and is
        // saved, which drops an expired pending code.
        when (result) {
            is VerifyResult.Ok -> {
                // Saved before the admin session starts, so a one-time code is consumed on disk
                // before it grants access.
                save(context, result.state)
                if (result.kind == CodeKind.MASTER) {
                    FocusLog.w(TAG, "MASTER RECOVERY CODE USED", "uses" to result.state.masterUses)
                } else {
                    FocusLog.i(TAG, "one-time code accepted")
                }
                AdminSession.start(result.kind)
            }
            is VerifyResult.Wrong -> {
                // Persist the failure count and lockout.
                save(context, result.state)
                FocusLog.w(TAG, "wrong code", "failures" to result.failures,
                    "lockedUntil" to result.lockedUntil)
            }
            is VerifyResult.LockedOut -> FocusLog.w(TAG, "code entry while locked out")
        }
        result
    }

    // --- Master recovery code ---------------------------------------------

    /** Generates a fresh code for display; it is not stored until
     *  [setMasterCode] is called with it. */
    fun newMasterCode(): String = Base32Code.random(CodeRules.MASTER_LENGTH)

    fun setMasterCode(context: Context, code: String) = synchronized(lock) {
        val s = state(context)
        val replacing = s.master != null
        // Normalized the same way verify normalizes input, so a differently formatted entry later
        // still matches; the use counter restarts at zero.
        save(context, s.copy(master = Pbkdf2.hash(Base32Code.normalize(code)), masterUses = 0))
        FocusLog.w(TAG, if (replacing) "master recovery code replaced" else "master recovery code set")
    }

    // --- Test message ------------------------------------------------------

    /** Encrypts and sends a clearly-marked test message. Uses no quota and
     *  leaves the code machinery untouched. */
    fun sendTest(context: Context): RequestOutcome {
        val problems = deliveryProblems(context)
        // Runs without the lock and never reads or saves code state, so quota and lockout are
        // unaffected.
        if (problems.isNotEmpty()) return RequestOutcome.Refused(problems.first())
        val cfg = ConfigStore.get(context).codes
        return try {
            val stamp = Instant.now().atZone(ZoneId.systemDefault()).format(timeFmt)
            val encrypted = Pgp.encrypt(
                cfg.pgpPublicKey,
                "GardaTix test message, $stamp.",
            )
            val parts = SmsSender.send(context, cfg.recipientPhone, encrypted, "test")
            // An expiry of 0 and leftToday of -1 mark that no code exists and no quota applies.
            RequestOutcome.Sent(0, parts, -1)
        } catch (e: Exception) {
            FocusLog.e(TAG, "test message failed", e)
            // Encryption and send failures alike become a refusal carrying the exception message.
            RequestOutcome.Refused("failed: ${e.message}")
        }
    }

    /**
     * Minute-precision local time used in both message bodies.
     */
    private val timeFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
}

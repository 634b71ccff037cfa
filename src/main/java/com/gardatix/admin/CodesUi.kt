/*
 * Compose admin screens for GardaTix: a locked card that requests and checks one-time codes, a
 * settings tab that edits the keyholder phone, the PGP key, code limits, the intention line, the
 * extension sentence and the master recovery code, and a list of activation blockers. Every
 * settings edit goes straight through ConfigStore.update as a copy of the nested config. The
 * caller then passes the new FocusConfig back in, and the remembered input fields reset because
 * they are keyed on the stored values. Code requests, unlocks and master-code saves go through
 * CodeManager in coroutines. Both screens show the shared SmsSender.lastStatus flow.
 */
package com.gardatix.admin

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.gardatix.FocusLog
import com.gardatix.codes.Base32Code
import com.gardatix.codes.CodeManager
import com.gardatix.codes.CodeState
import com.gardatix.codes.Pgp
import com.gardatix.codes.SmsSender
import com.gardatix.config.ConfigStore
import com.gardatix.config.FocusConfig
import kotlinx.coroutines.launch
import java.text.DateFormat

/**
 * Formats the time remaining as minutes and zero-padded seconds, with negative spans clamped to
 * zero; for example, 125 400 ms left gives 125 s and "2:05", and minutes are not capped, so 3 700
 * s gives "61:40".
 */
private fun minutesLeft(until: Long, now: Long): String {
    val seconds = ((until - now) / 1000).coerceAtLeast(0)
    return "%d:%02d".format(seconds / 60, seconds % 60)
}

/** Asks for a one-time code from the keyholder to unlock admin actions. */
@Composable
fun UnlockCard(cfg: FocusConfig, codes: CodeState?, now: Long) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    val messageState = remember { mutableStateOf<String?>(null) }
    val message by messageState
    // One busy flag covers both buttons, so neither a request nor an unlock can start while the
    // other is running.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val sendStatus = SmsSender.lastStatus.collectAsStateWithLifecycle()

    // The daily allowance minus the codes issued today, where a null CodeState counts as none
    // issued; with a maximum of 3 and 1 issued this gives 2, and it goes negative if the maximum
    // was lowered below today's count.
    val left = cfg.codes.maxCodesPerDay - (codes?.issuedOn(CodeManager.today()) ?: 0)
    // A pending code counts only until it expires; because `now` comes from the caller, the
    // countdown moves only when the caller recomposes with a fresh time.
    val pending = codes?.pending?.takeIf { it.expiresAt > now }
    // A lockout whose end time has already passed is treated as no lockout at all.
    val lockedUntil = codes?.lockedUntil?.takeIf { it > now }

    Section("Locked") {
        Text("Admin actions need a one-time code from the keyholder.", fontSize = 13.sp)
        // The suffix stays empty when there is no unexpired pending code.
        val valid = pending?.let { " · current code valid ${minutesLeft(it.expiresAt, now)}" } ?: ""
        Text("Codes left today: $left / ${cfg.codes.maxCodesPerDay}$valid", fontSize = 13.sp)

        OutlinedButton(
            enabled = !busy && left > 0,
            onClick = {
                busy = true
                // The outcome stays on screen until the next request or unlock replaces it.
                scope.launch { requestUnlockCode(context, messageState, busyState) }
            },
        ) { Text("Text me a code") }
        sendStatus.value?.let {
            Text(it, style = MaterialTheme.typography.bodySmall)
        }

        // Upper-case capitalization and no autocorrect keep the entered code close to what the
        // keyholder received.
        OutlinedTextField(
            value = code, onValueChange = { code = it },
            label = { Text("10-character code") }, singleLine = true,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
                autoCorrectEnabled = false,
            ),
            modifier = Modifier.fillMaxWidth(),
        )
        // Shown only while the lockout is still in the future; the Unlock button below is disabled
        // for the same span.
        if (lockedUntil != null) {
            Text(
                "Too many wrong codes. Try again in ${minutesLeft(lockedUntil, now)}.",
                color = MaterialTheme.colorScheme.error,
            )
        }
        Button(
            enabled = !busy && code.isNotBlank() && lockedUntil == null,
            onClick = {
                busy = true
                // The field is cleared only on success, so a mistyped code stays in place for
                // correction.
                scope.launch { verifyUnlockCode(context, codeState, messageState, busyState) }
            },
        ) { Text(if (busy) "Checking…" else "Unlock") }
        message?.let { Text(it, fontSize = 13.sp) }
    }
}

/**
 * Each section writes its change immediately; nothing is batched or saved by a shared Save.
 */
@Composable
fun SettingsTab(cfg: FocusConfig, codes: CodeState?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Keyed on the stored number, so after a save or any outside change the field resets to what
    // is stored.
    var phone by remember(cfg.codes.recipientPhone) { mutableStateOf(cfg.codes.recipientPhone) }

    var keyNote by remember { mutableStateOf<String?>(null) }
    val testNoteState = remember { mutableStateOf<String?>(null) }
    val testNote by testNoteState
    var newMaster by remember { mutableStateOf<String?>(null) }
    val sendStatus = SmsSender.lastStatus.collectAsStateWithLifecycle()

    // Permission is read only on first composition; after that it changes only through the
    // launcher result below.
    var hasSms by remember { mutableStateOf(
        ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS)
            == PackageManager.PERMISSION_GRANTED,
    ) }
    val smsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        hasSms = it
    }

    // Parsed again only when the key text changes; on failure the Result holds the exception whose
    // message the key section shows.
    val pgp = remember(cfg.codes.pgpPublicKey) {
        runCatching { Pgp.describe(cfg.codes.pgpPublicKey) }
    }
    // Number of SMS a real code message takes when encrypted with this key.
    val smsParts = remember(cfg.codes.pgpPublicKey) {
        // Encrypting is attempted only for a key that parses; any failure while encrypting or
        // counting parts yields null, which hides the SMS-count line.
        if (pgp.isSuccess) {
            runCatching {
                val sample = Pgp.encrypt(cfg.codes.pgpPublicKey,
                    "GardaTix code: ABCDE-FGHIJ\nValid until 2026-01-01 00:00, single use.")
                // The part count depends on the length of the ciphertext, which grows with the key
                // type.
                SmsSender.segments(context, sample)
            }.getOrNull()
        } else null
    }

    // Stores the key only if it parses as a usable PGP public key.
    fun saveKey(text: String) {
        // Pgp.describe rejects unusable keys with IllegalArgumentException, the only exception
        // caught here, so the config write and the log happen only for a key that parsed; the
        // stored text is trimmed.
        try {
            val info = Pgp.describe(text)
            ConfigStore.update(context, reason = "admin: pgp key ${info.fingerprint}") {
                it.copy(codes = it.codes.copy(pgpPublicKey = text.trim()))
            }
            FocusLog.w("admin", "keyholder PGP key changed", "fingerprint" to info.fingerprint)
            keyNote = "Key saved. Send a test message to check it."
        } catch (e: IllegalArgumentException) {
            keyNote = "Not saved: ${e.message}"
        }
    }

    val keyFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        try {
            // The whole stream is read, then only the first 65 536 bytes (64 × 1024) are kept and
            // decoded as UTF-8; any exception, including a null stream, ends in the note below.
            val text = context.contentResolver.openInputStream(uri)!!
                .use { it.readBytes().take(64 * 1024).toByteArray().decodeToString() }
            saveKey(text)
        } catch (e: Exception) {
            keyNote = "Could not read the file: ${e.message}"
        }
    }

    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Section("Keyholder phone") {
            // Only digits and '+' survive the filter; for example, "+44 (0)12-34" becomes
            // "+4401234".
            OutlinedTextField(
                value = phone, onValueChange = { phone = it.filter { c -> c.isDigit() || c == '+' } },
                label = { Text("Phone number (E.164, e.g. +441234567890)") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.fillMaxWidth(),
            )
            // Enabled only when the number differs from the stored one and CodeManager accepts its
            // format.
            Button(
                enabled = phone != cfg.codes.recipientPhone && CodeManager.isValidPhone(phone),
                onClick = {
                    ConfigStore.update(context, reason = "admin: recipient phone") {
                        it.copy(codes = it.codes.copy(recipientPhone = phone))
                    }
                    FocusLog.w("admin", "keyholder phone changed",
                        "to" to SmsSender.mask(phone))
                },
            ) { Text("Save") }
        }

        Section("Keyholder PGP public key") {
            pgp.fold(
                onSuccess = { k ->
                    Line("Fingerprint", k.fingerprint)
                    Line("User", k.userIds.joinToString())
                    Line("Encrypts with", k.encryptionAlgorithm)
                    Line("Expires", k.expires?.let { DateFormat.getDateInstance().format(it) } ?: "never")
                    val n = smsParts ?: 0
                    if (smsParts != null) Line("A code needs", "$n SMS")
                    if (n > 6) {
                        // Shown when a code needs more than 6 SMS; when the count is unknown, n is
                        // 0 and no warning appears.
                        Text("That is many SMS per code. A Curve25519 key (gpg default) needs about 3.",
                            style = MaterialTheme.typography.bodySmall)
                    }
                },
                onFailure = { Text(if (cfg.codes.pgpPublicKey.isBlank()) "Not set."
                    else "Unusable: ${it.message}") },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Takes the first clipboard item coerced to text; a missing or blank clip sets a
                // note instead of calling saveKey.
                OutlinedButton(onClick = {
                    val clip = context.getSystemService(ClipboardManager::class.java)
                        .primaryClip?.takeIf { it.itemCount > 0 }
                        ?.getItemAt(0)?.coerceToText(context)?.toString()
                    if (clip.isNullOrBlank()) keyNote = "Clipboard is empty."
                    else saveKey(clip)
                }) { Text("Paste from clipboard") }
                // Any file type may be picked, because the content itself is checked by saveKey.
                OutlinedButton(onClick = { keyFile.launch(arrayOf("*/*")) }) { Text("Import file") }
            }
            keyNote?.let { Text(it, fontSize = 13.sp) }
        }

        Section("Codes") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Max codes per day: ${cfg.codes.maxCodesPerDay}", fontSize = 13.sp,
                    modifier = Modifier.weight(1f).padding(top = 12.dp))
                // The enabled checks keep the daily maximum between 1 and 20; each press writes
                // the config at once.
                OutlinedButton(
                    enabled = cfg.codes.maxCodesPerDay > 1,
                    onClick = { ConfigStore.update(context, reason = "admin: max codes -1") {
                        it.copy(codes = it.codes.copy(maxCodesPerDay = it.codes.maxCodesPerDay - 1))
                    } },
                ) { Text("−") }
                OutlinedButton(
                    enabled = cfg.codes.maxCodesPerDay < 20,
                    onClick = { ConfigStore.update(context, reason = "admin: max codes +1") {
                        it.copy(codes = it.codes.copy(maxCodesPerDay = it.codes.maxCodesPerDay + 1))
                    } },
                ) { Text("+") }
            }
            Line("SMS permission", hasSms)
            if (!hasSms) OutlinedButton(onClick = { smsLauncher.launch(Manifest.permission.SEND_SMS) }) {
                Text("Grant") }
            // Sends a marked test message: no quota is used and no code is issued. There is no
            // busy guard, so repeated taps each send one.
            OutlinedButton(onClick = {
                scope.launch { runSettingsTest(context, testNoteState) }
            }) { Text("Send a test unlock code now") }
            testNote?.let { Text(it, fontSize = 13.sp) }
            sendStatus.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }

        Section("Intention line") {
            // Keyed on the stored intention, so the draft resets once a save comes back through
            // cfg.
            val pending = remember(cfg.intention) { mutableStateOf(cfg.intention) }
            Text("Shown in green under the clock on the home screen. Leave empty to hide it.",
                style = MaterialTheme.typography.bodySmall)
            // Input is capped at 90 characters as it is typed.
            OutlinedTextField(
                value = pending.value, onValueChange = { pending.value = it.take(90) },
                placeholder = { Text("Intention") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            // The trimmed draft is compared with the stored value, matching the trimmed value the
            // save writes.
            Button(
                enabled = pending.value.trim() != cfg.intention,
                onClick = {
                    ConfigStore.update(context, reason = "admin: intention") {
                        it.copy(intention = pending.value.trim())
                    }
                },
            ) { Text("Save") }
        }

        Section("Extension sentence") {
            val pending = remember(cfg.commitmentSentence) { mutableStateOf(cfg.commitmentSentence) }
            Text("Typed exactly to get the daily +5 minutes.", style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(
                value = pending.value, onValueChange = { pending.value = it },
                modifier = Modifier.fillMaxWidth(),
            )
            Button(
                enabled = pending.value.isNotBlank() && pending.value != cfg.commitmentSentence,
                onClick = {
                    ConfigStore.update(context, reason = "admin: commitment sentence") {
                        it.copy(commitmentSentence = pending.value.trim())
                    }
                },
            ) { Text("Save") }
        }

        Section("Master recovery code") {
            Text(
                when {
                    // Once the first branch fails, codes is known to be non-null, which lets the
                    // later branches read masterUses directly.
                    codes?.master == null -> "Not set. Required before activation."
                    codes.masterUses > 0 -> "Set. Used ${codes.masterUses} time(s) since it was created."
                    else -> "Set. Never used."
                },
                fontSize = 13.sp,
            )
            Text("Works offline, any number of times. Write it on paper and give it to the keyholder. " +
                "Creating a new one disables the old one.", style = MaterialTheme.typography.bodySmall)
            // Only generates a code; nothing is stored until the dialog confirms it, and setting
            // newMaster is what opens the dialog.
            OutlinedButton(onClick = { newMaster = CodeManager.newMasterCode() }) {
                Text(if (codes?.master == null) "Create master code" else "Replace master code") }
        }
    }

    // Drawn outside the scrolling column, and present while newMaster is non-null; both of the
    // dialog's exits call onDone, which clears it.
    newMaster?.let { code ->
        MasterCodeDialog(code) { newMaster = null }
    }
}

/** Shows the raw code once and insists it be typed back before continuing. */
@Composable
private fun MasterCodeDialog(code: String, onDone: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var typed by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // The typed text is normalized before it is compared with the raw code, so it is checked in
    // the same form as the code.
    val matches = Base32Code.normalize(typed) == code

    // The empty dismiss handler means tapping outside or pressing back leaves the dialog open;
    // only Cancel or a confirmed Save closes it.
    AlertDialog(
        onDismissRequest = { },
        title = { Text("Master recovery code") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Write this down now. It is shown only once.")
                Text(Base32Code.format(code), fontSize = 20.sp, fontFamily = FontFamily.Monospace)
                OutlinedTextField(
                    value = typed, onValueChange = { typed = it },
                    label = { Text("Type it back to confirm") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters, autoCorrectEnabled = false),
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = matches && !busy,
                onClick = {
                    busy = true
                    scope.launch {
                        // Saves off the main thread first, then onDone removes the dialog; busy is
                        // not reset because the dialog leaves the composition.
                        saveMasterCode(context, code, onDone)
                    }
                },
            ) { Text(if (busy) "Saving…" else "Save") }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = onDone) { Text("Cancel") } },
    )
}

/** Reasons activation is refused. */
fun activationProblems(context: Context, codes: CodeState?): List<String> = buildList {
    // Each unmet condition adds one message, checked in this order: device owner, delivery
    // problems, SMS permission, master code; an empty list means nothing blocks activation.
    if (!Policies.isDeviceOwner(context)) add("GardaTix is not Device Owner")
    addAll(CodeManager.deliveryProblems(context))
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS)
        != PackageManager.PERMISSION_GRANTED
    ) add("SMS permission not granted")
    if (codes?.master == null) add("master recovery code not created")
}

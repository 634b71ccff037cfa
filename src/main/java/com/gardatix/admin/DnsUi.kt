/*
 * Admin screen for the DNS filter. It shows live counters, blocklist metadata and recently blocked
 * queries from the DnsFilter and Blocklists flows, and it edits the dns part of the stored config.
 * Every edit goes through saveDns, which labels the change and copies only the dns settings. The
 * enabled and lockdown toggles also start an apply call on the IO dispatcher after saving. Each
 * editor keeps unsaved text in local state keyed on the saved list, so a save that changes the
 * config resets the field to what was stored.
 */
package com.gardatix.admin

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.gardatix.FocusAdminReceiver
import com.gardatix.config.ConfigStore
import com.gardatix.config.DnsSettings
import com.gardatix.config.FocusConfig
import com.gardatix.dns.BlocklistParser
import com.gardatix.dns.Blocklists
import com.gardatix.dns.DnsFilter
import com.gardatix.dns.FilterVpnService
import com.gardatix.dns.Verdict
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun DnsTab(cfg: FocusConfig) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // collectAsStateWithLifecycle only collects while the screen is at least STARTED, so the
    // counters stop updating in the background and catch up on return.
    val status by DnsFilter.status.collectAsStateWithLifecycle()
    val recent by DnsFilter.recent.collectAsStateWithLifecycle()
    val metas by Blocklists.meta.collectAsStateWithLifecycle()

    // Re-read the system VPN/always-on state after a grant or whenever the status changes.
    var tick by remember { mutableIntStateOf(0) }
    // VpnService.prepare returns null once this app holds VPN consent. Keying on tick and status
    // recomputes the value after a grant attempt or any status emission.
    val vpnGranted = remember(tick, status) { VpnService.prepare(context) == null }
    // Null on any error rather than letting it escape this composition.
    val alwaysOnOwner = remember(tick, status) {
        runCatching {
            context.getSystemService(DevicePolicyManager::class.java)
                .getAlwaysOnVpnPackage(FocusAdminReceiver.component(context))
        }.getOrNull()
    }
    // StartActivityForResult calls back whether the user accepted or cancelled. Bumping tick
    // forces vpnGranted and alwaysOnOwner to be read again, then FilterVpnService.start is asked
    // to run either way.
    val grantLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        tick++
        FilterVpnService.start(context)
    }

    // Show the list metadata and recently blocked queries saved on disk when the tab opens.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { loadDnsMetaAndRecent(context) } }
    // Refresh the blocklists off the main thread when the tab opens.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { Blocklists.refresh(context) } }

    // The formatter is remembered so it is built once per composition instead of on every
    // recomposition; it formats blocklist update times.
    val dateFmt = remember { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT) }
    val dns = cfg.dns

    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Section("Filter") {
            Line("State", status.state)
            Line("VPN permission", vpnGranted)
            Line("Always-on VPN", alwaysOnOwner ?: "not set")
            Line("Lockdown", dns.lockdown)
            Line("Queries / blocked / SafeSearch", "${status.queries} / ${status.blocked} / ${status.rewritten}")
            Line("Upstream failures", status.failed)
            Line("Dropped (other resolvers)", status.droppedResolver)
            if (!vpnGranted) {
                Text(
                    "Activation sets the always-on VPN, which grants the permission. " +
                        "To test before that, grant it here.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // prepare is called again at click time. If consent was granted in the meantime it
                // returns null and nothing is launched.
                Button(onClick = {
                    VpnService.prepare(context)?.let(grantLauncher::launch)
                }) { Text("Grant VPN permission") }
            }
            // The config is persisted first, then the change is applied on IO. The scope belongs
            // to this composition, so leaving the tab cancels an apply that has not finished.
            Toggle("DNS filter enabled", dns.enabled) { v ->
                saveDns(context, "enabled=$v") { it.copy(enabled = v) }
                scope.launch(Dispatchers.IO) { applyDnsEnabled(context, v) }
            }
            Toggle("Lockdown (no network without the VPN)", dns.lockdown) { v ->
                saveDns(context, "lockdown=$v") { it.copy(lockdown = v) }
                scope.launch(Dispatchers.IO) { applyDnsLockdown(context, v) }
            }
            Text(
                "Lockdown blocks all traffic outside the VPN. This VPN only carries DNS, so " +
                    "with lockdown on, apps lose the internet (confirmed on Android 13). Leave it off.",
                style = MaterialTheme.typography.bodySmall,
            )
        }

        DomainTester()

        Section("Blocklists") {
            for (list in dns.lists) {
                val meta = metas[list.id]
                // Only lists whose id matches are rewritten; every other list keeps its enabled
                // flag. If two lists shared an id, both would flip.
                Toggle(list.name, list.enabled) { v ->
                    saveDns(context, "list ${list.id}=$v") { d ->
                        d.copy(lists = d.lists.map { if (it.id == list.id) it.copy(enabled = v) else it })
                    }
                }
                // For example, "120 domains · <source> · <date>" with a second line when lastError
                // is set. A list with no entry in metas shows "not loaded yet".
                Text(
                    meta?.let {
                        "${it.count} domains · ${it.source} · ${dateFmt.format(Date(it.updatedAt))}" +
                            (it.lastError?.let { e -> "\nlast refresh: $e" } ?: "")
                    } ?: "not loaded yet",
                    fontSize = 12.sp
                )
            }
            // Called straight from the click handler. The outcome reaches the screen only through
            // the Blocklists.meta flow collected above.
            OutlinedButton(onClick = { Blocklists.refreshNow(context) }) { Text("Refresh lists now") }
            Text(
                "Runs in the background when online; results appear above and in the logs.",
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Section("Recently blocked") {
            if (recent.isEmpty()) Text("Nothing yet.", fontSize = 13.sp)
            // At most 50 entries are drawn. The matched entry is shown only when it differs from
            // the queried name; for example, ads.example.com blocked by example.com shows
            // "(example.com)". The app is appended when known.
            for (q in recent.take(50)) {
                Text(
                    "${DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(q.time))}  ${q.name}\n" +
                        "   ${q.reason}" + (if (q.entry != q.name) " (${q.entry})" else "") +
                        (q.app?.let { " · $it" } ?: ""),
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }

        DomainListEditor(
            title = "Manual block list",
            hint = "One domain per line; subdomains are blocked too.",
            domains = dns.blockDomains,
        ) { list -> saveDns(context, "block list (${list.size})") { it.copy(blockDomains = list) } }

        DomainListEditor(
            title = "Allow list",
            hint = "Wins over blocklists (not over the built-in proxies/archives or SafeSearch). " +
                "Add the domains a banking or messaging app needs.",
            domains = dns.allowDomains,
        ) { list -> saveDns(context, "allow list (${list.size})") { it.copy(allowDomains = list) } }

        PackageListEditor(packages = dns.excludedApps) { list ->
            saveDns(context, "excluded apps (${list.size})") { it.copy(excludedApps = list) }
        }
    }
}

/**
 * The label becomes, for example, "admin: dns enabled=true". edit receives the current dns
 * settings, and only the dns field of the config is replaced.
 */
private fun saveDns(context: Context, what: String, edit: (DnsSettings) -> DnsSettings) =
    ConfigStore.update(context, "admin: dns $what") { it.copy(dns = edit(it.dns)) }

@Composable
private fun DomainTester() {
    var query by remember { mutableStateOf("") }
    Section("Test a domain") {
        // Each keystroke is trimmed and lowercased before it is stored, so typing " Example.COM"
        // leaves "example.com" and spaces cannot remain in the field.
        OutlinedTextField(
            query, { query = it.trim().lowercase() }, Modifier.fillMaxWidth(),
            label = { Text("Domain (e.g. example.com)") },
            singleLine = true,
        )
        if (query.isNotEmpty()) {
            // decide runs during composition on every recomposition with a non-empty query,
            // against whatever rule set DnsFilter holds right now.
            val verdict = DnsFilter.rules.decide(query)
            val text = when (verdict) {
                is Verdict.Block -> "blocked: ${verdict.reason} (${verdict.entry})"
                is Verdict.Rewrite -> "SafeSearch → ${verdict.target}"
                Verdict.Forward -> "allowed (forwarded to the family resolver)"
            }
            Text(text, fontSize = 13.sp)
        }
    }
}

@Composable
private fun DomainListEditor(
    title: String,
    hint: String,
    domains: List<String>,
    onSave: (List<String>) -> Unit,
) {
    // Keyed on the saved list: when domains changes, after a save or any other config update, the
    // text resets and unsaved edits are dropped.
    var text by remember(domains) { mutableStateOf(domains.joinToString("\n")) }
    // Lines are trimmed and blank lines ignored, so stray empty lines never count as entries or as
    // invalid.
    val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
    // A leading "*." is stripped before checking, so "*.example.com" is accepted and saved as the
    // normalized form of example.com. A null from normalize marks the line invalid.
    val invalid = lines.filter { BlocklistParser.normalize(it.removePrefix("*.")) == null }
    Section(title) {
        Text(hint, style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(
            text, { text = it }, Modifier.fillMaxWidth().heightIn(min = 100.dp),
        )
        if (invalid.isNotEmpty()) {
            Text(
                "Not a domain: ${invalid.joinToString()}",
                color = MaterialTheme.colorScheme.error, fontSize = 12.sp,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Save is enabled only when every line is valid and the trimmed lines differ from the
            // saved list. The comparison uses raw lines, so "*.example.com" against a saved
            // "example.com" enables Save even though it normalizes to the same entry. The saved
            // list is normalized and then deduplicated.
            Button(
                enabled = invalid.isEmpty() && lines != domains,
                onClick = {
                    onSave(lines.mapNotNull { BlocklistParser.normalize(it.removePrefix("*.")) }.distinct())
                },
            ) { Text("Save") }
        }
    }
}

/**
 * Package names of apps excluded from DNS filtering. Names are only checked for their shape;
 * names that aren't installed are listed but still saved.
 */
@Composable
private fun PackageListEditor(packages: List<String>, save: (List<String>) -> Unit) {
    val context = LocalContext.current
    var text by remember(packages) { mutableStateOf(packages.joinToString("\n")) }
    val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
    // The pattern needs at least two dot-separated segments, each starting with a letter.
    // "com.example.app" passes, while "app" and "1x.y" fail.
    val looksValid = Regex("""[A-Za-z][A-Za-z0-9_]*(\.[A-Za-z][A-Za-z0-9_]*)+""")
    val invalid = lines.filter { !looksValid.matches(it) }

    // Which of the listed packages are installed, looked up off the main thread.
    var installed by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Keyed on the list of non-blank lines, so editing restarts the lookup and cancels the
    // previous one. Until the first result arrives, installed is empty and every valid line shows
    // as not installed.
    LaunchedEffect(lines) { installed = withContext(Dispatchers.IO) { filterInstalledPackages(lines, context) } }

    Section("Apps excluded from the filter") {
        Text(
            "Package names, one per line. Only for apps (e.g. banking) that refuse to work with a " +
                "VPN: their DNS is NOT filtered.",
            style = MaterialTheme.typography.bodySmall,
        )
        OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth().heightIn(min = 80.dp))
        // Invalid names are left out here so that each bad line is reported only once, under the
        // error text.
        val missing = lines.filter { it !in installed && it !in invalid }
        if (missing.isNotEmpty()) {
            Text("Not installed (ignored until installed): ${missing.joinToString()}", fontSize = 12.sp)
        }
        if (invalid.isNotEmpty()) {
            Text("Not a package name: ${invalid.joinToString()}", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
        // Names are saved trimmed and deduplicated but otherwise as typed. Nothing lowercases
        // them, and packages that are not installed are kept.
        Button(enabled = invalid.isEmpty() && lines != packages, onClick = { save(lines.distinct()) }) {
            Text("Save")
        }
    }
}

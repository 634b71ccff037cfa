package com.gardatix.dns

import android.content.Context
import com.gardatix.FocusLog
import com.gardatix.config.ConfigStore
import com.gardatix.config.configJson
import com.gardatix.screentime.ScreenTime
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

/**
 * Rules, counters and the most recent blocked queries of the DNS filter.
 *
 * Everything is in memory and readable from any thread. The recent list is saved to disk
 * only by [flush] and read back by [loadRecent].
 */
object DnsFilter {

    private const val TAG = "dns"

    /** Rules the resolver consults on every query. Swapped atomically by [reload]. */
    @Volatile
    var rules: FilterRules = FilterRules()
        private set

    /** Live status: filter state and counters. */
    private val _status = MutableStateFlow(FilterStatus())
    val status: StateFlow<FilterStatus> = _status

    /** Most recent blocked queries, newest first. */
    private val _recent = MutableStateFlow<List<BlockedQuery>>(emptyList())
    val recent: StateFlow<List<BlockedQuery>> = _recent

    private val queries = AtomicInteger()
    private val blocked = AtomicInteger()
    private val rewritten = AtomicInteger()
    private val failed = AtomicInteger()
    private val dropped = AtomicInteger()
    private val unflushed = AtomicInteger()

    /** Rebuilds [rules] from the active config and its blocklists. */
    fun reload(context: Context, reason: String) {
        val settings = ConfigStore.get(context).dns
        val started = System.currentTimeMillis()
        val lists = Blocklists.load(context, settings)

        rules = FilterRules(
            lists = lists,
            manualBlock = settings.blockDomains,
            manualAllow = settings.allowDomains,
        )
        val took = System.currentTimeMillis() - started
        FocusLog.i(
            TAG, "rules loaded",
            "reason" to reason,
            "" to took,
            "lists" to lists.entries.joinToString(",") { "${it.key}=${it.value.size}" },
            "manualBlock" to settings.blockDomains.size,
            "allow" to settings.allowDomains.size,
        )
    }

    fun setState(state: String) {
        FocusLog.i(TAG, "filter state", "state" to state)
        _status.update { it.copy(
            state = state,
            since = System.currentTimeMillis(),
        ) }
    }

    /** Counts one query, allowed or not, and publishes the counters. */
    fun countQuery(): Int {
        val n = queries.incrementAndGet()
        publish()
        return n
    }

    fun countRewrite(): Int {
        return rewritten.incrementAndGet()
    }

    fun countFailure(): Int {
        return failed.incrementAndGet()
    }

    fun countDropped(): Int {
        return dropped.incrementAndGet()
    }

    /** Records one blocked query and puts it at the head of [recent]. */
    fun recordBlocked(context: Context, name: String, verdict: Verdict.Block, app: String?) {
        blocked.incrementAndGet()
        unflushed.incrementAndGet()

        val limit = ConfigStore.get(context).dns.recentBlockedMax.coerceIn(10, 2000)
        // Read and written under one lock, so two resolver threads cannot drop each other's entry.
        synchronized(_recent) {
            val snapshot = _recent.value

            // Collapse repeats: the same name at the head within a minute is not added again.
            val head = snapshot.firstOrNull()
            val duplicate = head != null &&
                head.name == name &&
                System.currentTimeMillis() - head.time < 60_000

            if (!duplicate) {
                _recent.value = (
                    listOf(BlockedQuery(System.currentTimeMillis(), name, verdict.reason,
                        verdict.entry, app))
                        + snapshot
                    ).take(limit)
                recentDirty = true
            }
        }

        FocusLog.d(TAG, "blocked", "name" to name, "reason" to verdict.reason,
            "entry" to verdict.entry, "app" to app)
    }

    private fun publish() {
        _status.update { s -> s.copy(
            queries = queries.get(),
            blocked = blocked.get(),
            rewritten = rewritten.get(),
            failed = failed.get(),
            droppedResolver = dropped.get(),
        ) }
    }

    @Volatile
    private var recentDirty = false
    private val recentSerializer: KSerializer<List<BlockedQuery>> = ListSerializer(BlockedQuery.serializer())

    private fun recentFile(context: Context): File =
        File(File(context.filesDir, "dns").apply { mkdirs() }, "recent.json")

    fun loadRecent(context: Context) {
        if (_recent.value.isNotEmpty()) return
        try {
            val f = recentFile(context)
            if (f.exists()) {
                // Set only while still empty, so a block recorded during the read is not replaced.
                _recent.compareAndSet(
                    emptyList(), configJson.decodeFromString(recentSerializer, f.readText())
                )
            }
        } catch (e: Exception) {
            FocusLog.e(TAG, "recent.json unreadable", e)
        }
    }

    /** Publishes the counters, hands unflushed blocks to ScreenTime and saves [recent] if it changed. */
    fun flush(context: Context) {
        publish()
        val pending = unflushed.getAndSet(0)
        if (pending > 0) ScreenTime.addBlockedDns(context, pending)

        if (recentDirty) {
            recentDirty = false
            try {
                val tmp = File(recentFile(context).parentFile, "recent.json.tmp")
                tmp.writeText(configJson.encodeToString(recentSerializer, _recent.value))
                tmp.renameTo(recentFile(context))
            } catch (e: Exception) {
                FocusLog.e(TAG, "could not save recent", e)
            }
        }
    }
}

/*
 * Keeps one compiled DomainSet file per blocklist under filesDir/dns, plus a lists.json map of
 * ListMeta cached in the meta StateFlow. load reads each enabled list from its compiled file, or
 * falls back to a bundled asset that is compiled and saved on the spot. refresh downloads every
 * enabled list that has a URL and accepts it only if it passes a size check and a shrink check. It
 * saves accepted lists and then reloads DnsFilter. schedule and refreshNow enqueue
 * BlocklistWorker, which calls refresh.
 */
package com.gardatix.dns

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.gardatix.FocusLog
import com.gardatix.config.BlocklistSource
import com.gardatix.config.ConfigStore
import com.gardatix.config.DnsSettings
import com.gardatix.config.configJson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import java.io.File
import java.io.FileInputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches DNS blocklists, parses them, and keeps a compiled local copy so blocking still
 * works offline.
 */
object Blocklists {
    private const val TAG = "blocklists"
    /**
     * Guards the read-merge-write of lists.json so concurrent putMeta calls cannot drop each
     * other's entries.
     */
    private val lock = Any()
    /**
     * An empty map means lists.json has not been read yet, so loadMeta keeps rereading the disk
     * while no list has meta.
     */
    private val _meta = MutableStateFlow<Map<String, ListMeta>>(emptyMap())
    val meta: StateFlow<Map<String, ListMeta>> = _meta
    private val metaSerializer = MapSerializer(String.serializer(), ListMeta.serializer())

    /**
     * A list file is only trusted if it has at least this many domains. This rejects error
     * pages, empty files, and truncated downloads before they can be swapped in.
     */
    private const val MIN_ENTRIES = 20

    /**
     * Reject a refresh that *shrinks* a list below this fraction of what we already had.
     * Keeping the old list is the safe side to err on: the alternative is losing a whole
     * category's protection to an empty download.
     */
    private const val MIN_KEEP_RATIO = 0.5

    /**
     * mkdirs runs on every path lookup, so callers never need to create the directory first.
     */
    private fun dir(ctx: Context) = File(ctx.filesDir, "dns").apply { mkdirs() }
    private fun compiled(ctx: Context, id: String) = File(dir(ctx), "$id.fpds")
    private fun metaFile(ctx: Context) = File(dir(ctx), "lists.json")

    /** Meta for every list we have. Cached in memory after the first read from disk. */
    fun loadMeta(ctx: Context): Map<String, ListMeta> = synchronized(lock) {
        // A missing or unreadable lists.json also leaves the cache empty, so the next call tries
        // the disk again.
        if (_meta.value.isEmpty()) {
            val loaded = try {
                val f = metaFile(ctx)
                if (f.exists()) configJson.decodeFromString(metaSerializer, f.readText()) else emptyMap()
            } catch (e: Exception) {
                FocusLog.e(TAG, "lists.json unreadable", e); emptyMap()
            }
            _meta.value = loaded
        }
        _meta.value
    }

    /**
     * loadMeta takes the same lock again from inside this block; JVM monitors are reentrant, so
     * this does not deadlock.
     */
    private fun putMeta(ctx: Context, id: String, m: ListMeta) = synchronized(lock) {
        val all = loadMeta(ctx) + (id to m)
        // Writing to a temp file and renaming it over lists.json means readers see either the
        // whole old map or the whole new one.
        val f = File(dir(ctx), "lists.json.tmp")
        f.writeText(configJson.encodeToString(metaSerializer, all))
        f.renameTo(metaFile(ctx))
        // The cache and StateFlow change only after the file write; if writeText throws, both keep
        // the old map.
        _meta.value = all
    }

    /**
     * Read the active lists: the compiled file if there is one, otherwise the bundled copy.
     *
     * Each list loads independently, so one unreadable file does not take the other lists
     * down with it.
     */
    fun load(ctx: Context, settings: DnsSettings): Map<String, DomainSet> {
        // LinkedHashMap keeps the lists in the order they appear in settings.
        val out = LinkedHashMap<String, DomainSet>()
        for (spec in settings.lists.filter { it.enabled }) {
            val set = try { loadOne(ctx, spec) } catch (e: Exception) {
                FocusLog.e(TAG, "list unusable", e, "id" to spec.id); null
            }
            if (set != null) out[spec.id] = set
        }
        return out
    }

    private fun loadOne(ctx: Context, spec: BlocklistSource): DomainSet? {
        // A bundled copy compiled under another app version is stale; recompiling it is
        // offline and cheap.
        val meta = loadMeta(ctx)[spec.id]
        // Only bundled copies go stale on a version mismatch; a downloaded list is kept whatever
        // version it was saved under.
        val stale = meta?.source == "bundled" && meta.appVersion != 18
        // A missing file is not an error - it just means nothing has been compiled yet.
        val compiledFile = compiled(ctx, spec.id)
        // A compiled file with no meta entry is ignored and rebuilt from the bundle, which also
        // writes the missing meta.
        if (compiledFile.exists() && meta != null && !stale) {
            try {
                return FileInputStream(compiledFile).use { DomainSet.readFrom(it) }
            } catch (e: Exception) {
                FocusLog.e(TAG, "compiled list corrupt, rebuilding from bundle", e, "id" to spec.id)
            }
        }
        // Fall back to the bundled copy and compile it now, so it loads fast next time too.
        return (openBundled(ctx, spec.id) ?: run {
            FocusLog.w(TAG, "no bundled copy and nothing downloaded yet", "id" to spec.id)
            // use closes the asset stream after compiling, and save then records the list as
            // bundled.
            return null
        }).use { compile(it) }.also { save(ctx, spec.id, it, source = "bundled") }
    }

    /** The bundled asset for a list, gzipped or plain; null when neither is shipped. */
    private fun openBundled(ctx: Context, id: String): InputStream? =
        listOf("blocklists/$id.txt.gz", "blocklists/$id.txt").firstNotNullOfOrNull { name ->
            try {
                val raw: InputStream = ctx.assets.open(name)
                if (name.endsWith(".gz")) GZIPInputStream(raw) else raw
            } catch (e: IOException) {
                null
            }
        }

    /** Parse + compile. Streaming lines means a large list never materialises as text. */
    fun compile(input: InputStream): DomainSet =
        input.bufferedReader().use { r -> BlocklistParser.parse(r.lineSequence()).toHashSet() }
            .let { DomainSet.of(it) }

    private fun save(ctx: Context, id: String, set: DomainSet, source: String) {
        // The set is written to a temp file and renamed over the old one, so a failed write leaves
        // the previous list in place.
        val tmp = File(dir(ctx), "$id.fpds.tmp")
        tmp.outputStream().use { set.writeTo(it) }
        tmp.renameTo(compiled(ctx, id))
        // save builds a fresh ListMeta without a lastError argument, which is how a successful save
        // clears an earlier rejection reason.
        putMeta(ctx, id, ListMeta(set.size, source, System.currentTimeMillis(), 18))
        FocusLog.i(TAG, "list compiled", "id" to id, "domains" to set.size, "source" to source)
    }

    /**
     * Refresh from the network, each list in isolation. A list that fails, comes back
     * implausibly small, or *shrinks* to a suspicious degree keeps its previous contents.
     * The old list is only replaced once the new one has been fully compiled.
     *
     * Returns one human-readable result per list.
     */
    fun refresh(ctx: Context): Map<String, String> {
        val settings = ConfigStore.get(ctx).dns
        // callTimeout bounds the whole call, including reading the body, at 120 seconds per list.
        val client = OkHttpClient.Builder().callTimeout(120, TimeUnit.SECONDS).build()
        val results = LinkedHashMap<String, String>()
        for (spec in settings.lists.filter { it.enabled && it.url.isNotBlank() }) {
            results[spec.id] = try {
                val set = download(client, spec)
                // A list with no meta entry counts as 0, which skips the shrink check on its first
                // download.
                val had = loadMeta(ctx)[spec.id]?.count ?: 0
                when {
                    set.size < MIN_ENTRIES ->
                        reject(ctx, spec, "only ${set.size} domains")
                    // Example: with 1000 domains already stored, a download of 499 is rejected
                    // since 499 < 500, while one of 500 is accepted.
                    had > 0 && set.size < had * MIN_KEEP_RATIO ->
                        reject(ctx, spec, "shrank from $had to ${set.size}")
                    else -> {
                        save(ctx, spec.id, set, source = "download")
                        "ok, ${set.size} domains"
                    }
                }
            } catch (e: Exception) {
                // This also catches the check failures and the LimitedInputStream overflow, so
                // each of them keeps the previous list.
                FocusLog.e(TAG, "download failed", e, "id" to spec.id)
                reject(ctx, spec, e.message ?: e.javaClass.simpleName)
            }
        }
        FocusLog.i(TAG, "refresh done", "results" to results.toString())
        // Runs after every refresh, even when every list was rejected, so the filter always picks
        // up what is now on disk.
        DnsFilter.reload(ctx, "blocklist refresh")
        return results
    }

    /** Keep the previous list, say why. `lastError` clears the next time it succeeds. */
    private fun reject(ctx: Context, spec: BlocklistSource, why: String): String {
        FocusLog.w(TAG, "keeping previous list", "id" to spec.id, "why" to why)
        // A list with no meta yet gets no error recorded, because there is no entry to copy.
        loadMeta(ctx)[spec.id]?.let { putMeta(ctx, spec.id, it.copy(lastError = why)) }
        return "kept previous: $why"
    }

    private fun download(client: OkHttpClient, spec: BlocklistSource): DomainSet {
        val resp = client.newCall(Request.Builder().url(spec.url).header("User-Agent", "GardaTix").build()).execute()
        resp.use {
            // A non-2xx reply throws IllegalStateException, so the result reads, for example,
            // "kept previous: HTTP 404".
            check(it.isSuccessful) { "HTTP ${it.code}" }
            val body = it.body
            // Guard against a runaway response.
            check(body.contentLength() <= MAX_DOWNLOAD_BYTES) { "too large" }
            return compile(LimitedInputStream(body.byteStream(), MAX_DOWNLOAD_BYTES))
        }
    }

    /**
     * 64 × 1024 × 1024 = 67,108,864 bytes.
     */
    private const val MAX_DOWNLOAD_BYTES = 64L * 1024 * 1024

    /**
     * Cap the *actual* bytes read, not the declared Content-Length. A server can send
     * chunked with no length, or understate it.
     */
    private class LimitedInputStream(
        private val inner: InputStream,
        private var left: Long,
    ) : FilterInputStream(inner) {
        override fun read(): Int {
            // Once the budget reaches zero, any further read throws, and refresh reports that as
            // "too large".
            if (left <= 0) throw IllegalStateException("too large")
            val b = inner.read()
            if (b >= 0) left--
            return b
        }
        override fun read(buf: ByteArray, off: Int, len: Int): Int {
            if (left <= 0) throw IllegalStateException("too large")
            // The requested length is clamped to the bytes left, so one read can never overshoot
            // the cap.
            val n = inner.read(buf, off, minOf(len.toLong(), left).toInt())
            if (n > 0) left -= n
            return n
        }
    }

    // --- scheduling ---
    fun schedule(ctx: Context) {
        // Runs every 7 days, and only when a network connection is available.
        val req = PeriodicWorkRequest.Builder(BlocklistWorker::class.java, 7, TimeUnit.DAYS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves an existing schedule alone, so calling this at every start does not reset
        // the 7-day period.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork("blocklists", ExistingPeriodicWorkPolicy.KEEP, req)
    }

    /** On-demand refresh. */
    fun refreshNow(ctx: Context) {
        val req = OneTimeWorkRequest.Builder(BlocklistWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // This uses a separate unique name from the periodic job, and KEEP ignores repeat taps
        // while a "blocklists-now" request is still queued or running.
        WorkManager.getInstance(ctx).enqueueUniqueWork("blocklists-now", ExistingWorkPolicy.KEEP, req)
    }
}

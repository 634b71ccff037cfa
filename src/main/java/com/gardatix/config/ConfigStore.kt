/*
 * Keeps one process-wide FocusConfig, loaded from app-private storage on first access and cached
 * for later reads. Reads go through get, which loads under a lock only while nothing is cached.
 * update runs a transform under the same lock, writes the result, then publishes it to the cache
 * and the state flow. Loading tries the live file, then the backup, then the bundled asset. Every
 * decoded config passes through migrate, so callers only see schema version 1.
 */
package com.gardatix.config

import android.content.Context
import com.gardatix.FocusLog
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The single source of app behaviour.
 *
 * Persisted as `config.json` with a `config.json.bak` from the previous write. Read falls back to
 * the backup and then to the bundled default if the file is missing or corrupt — a corrupt file is
 * copied aside to `<name>.corrupt-<ts>`.
 *
 * Observers get changes through a [StateFlow].
 */
object ConfigStore {

    private const val TAG = "config"
    private const val DEFAULT_ASSET = "default_config.json"

    private val lock = Any()
    /**
     * Null until the first get; observe primes it before returning it, so its collectors start
     * from a loaded config.
     */
    private val flow = MutableStateFlow<FocusConfig?>(null)

    /**
     * Volatile so the unlocked first read in get sees a config stored by another thread.
     */
    @Volatile private var cached: FocusConfig? = null

    /** Current config; loads lazily. */
    fun get(context: Context): FocusConfig = cached ?: synchronized(lock) {
        // The second check inside the lock stops two threads that both missed the cache from
        // loading twice.
        cached ?: load(context).also { cached = it; flow.value = it }
    }

    /** Hot stream of the config. */
    fun observe(context: Context): StateFlow<FocusConfig?> {
        get(context) // prime
        return flow
    }

    /**
     * Atomic read-modify-write to disk and to any observer.
     * Re-reads the current config inside the lock, so concurrent writers can't lose each other's
     * changes — [transform] always sees the latest state.
     */
    fun update(context: Context, reason: String, transform: (FocusConfig) -> FocusConfig): FocusConfig = synchronized(lock) {
        // The monitor is reentrant, so calling get while holding the lock does not block.
        val current = get(context)
        val next = transform(current)
        // When the transform returns an equal config, the disk write, the emission and the log are
        // skipped, but the value is still returned.
        if (next != current) {
            // Saving before touching the cache means a failed write throws out of update and
            // leaves cache and flow on the old config.
            save(context, next)
            cached = next
            flow.value = next
            FocusLog.i(TAG, "config updated", "reason" to reason)
        }
        next
    }

    // ---- Persistence -------------------------------------------------------

    private fun file(context: Context) = File(context.filesDir, "config.json")
    private fun backup(context: Context) = File(context.filesDir, "config.json.bak")

    private fun load(context: Context): FocusConfig {
        // Try the live file, then the backup, then the bundled default.
        for (f in listOf(file(context), backup(context))) {
            if (!f.exists()) continue
            try {
                val cfg = migrate(configJson.decodeFromString(FocusConfig.serializer(), f.readText()))
                FocusLog.i(TAG, "config loaded", "file" to f.name, "schema" to cfg.schemaVersion, "apps" to cfg.apps.size)
                return cfg
            } catch (e: Exception) {
                // After the log, the file is copied aside with a timestamp suffix, and the loop
                // moves on to the next candidate.
                FocusLog.e(TAG, "config unreadable, trying next", e, "file" to f.name)
                // Copy the bad file aside and remove it, so the next save does not copy it over a
                // good backup.
                f.copyTo(File(context.filesDir, "${f.name}.corrupt-${System.currentTimeMillis()}"), overwrite = true)
                f.delete()
            }
        }
        // Neither file is usable — fall back to the bundled default and persist it.
        val default = parseDefault(context.assets.open(DEFAULT_ASSET).bufferedReader().use { it.readText() })
        // Persisting the default lets the next load read it from the live file instead of the
        // asset.
        save(context, default)
        FocusLog.i(TAG, "config created from bundled default", "apps" to default.apps.size, "essential" to default.essential.size)
        return default
    }

    /**
     * Public so a JSON string can be decoded and migrated without touching disk or the cache.
     */
    fun parseDefault(json: String): FocusConfig =
        migrate(configJson.decodeFromString(FocusConfig.serializer(), json))

    /**
     * The temp file is written first and the live file is copied to the backup before the rename,
     * so the backup holds the config from before this write.
     */
    private fun save(context: Context, cfg: FocusConfig) {
        val live = file(context)
        val tmp = File(context.filesDir, "config.json.tmp")
        tmp.writeText(configJson.encodeToString(FocusConfig.serializer(), cfg))
        if (live.exists()) live.copyTo(backup(context), overwrite = true)
        check(tmp.renameTo(live)) { "could not rename ${tmp.name}" }
    }

    // ---- Migration ---------------------------------------------------------

    /**
     * Stamps the config with schema version 1; warns first when the config comes from a newer
     * schema.
     */
    fun migrate(cfg: FocusConfig): FocusConfig =
        if (cfg.schemaVersion > FocusConfig.CURRENT_SCHEMA) {
            // A config written by a newer app version being read by an older build.
            FocusLog.w(TAG, "config from a newer app version", "schema" to cfg.schemaVersion)
            // A newer version number is lowered to 1, and the other fields keep their decoded
            // values.
            cfg.copy(schemaVersion = FocusConfig.CURRENT_SCHEMA)
        } else cfg.copy(schemaVersion = FocusConfig.CURRENT_SCHEMA)
}

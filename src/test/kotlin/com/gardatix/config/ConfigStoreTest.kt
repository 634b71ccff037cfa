/*
 * Checks how ConfigStore recovers a configuration: the default comes from the bundled asset, a
 * corrupt file is set aside and the backup is read, and when both are broken the asset default is
 * used. `reload` clears the store's private static cache through reflection, so each call to `get`
 * reads the files from disk again.
 */
package com.gardatix.config

import androidx.test.core.app.ApplicationProvider
import com.gardatix.FocusApp
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigStoreTest {
    private val app = ApplicationProvider.getApplicationContext<FocusApp>()
    private fun file(name: String) = File(app.filesDir, name)

    /** A new process: the cached config is forgotten and read again from disk. */
    private fun reload(): FocusConfig {
        // Depends on a static field named "cached"; renaming that field in ConfigStore breaks
        // every reload here.
        ConfigStore::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(null, null)
        return ConfigStore.get(app)
    }

    @Test
    fun defaultComesFromTheAssetCorruptFileIsKeptAsideAndBackupRead() {
        val asset = ConfigStore.parseDefault(app.assets.open("default_config.json").reader().readText())
        assertEquals(listOf("adult", "social", "gambling"), asset.dns.lists.map { it.id })
        // With no config.json present, `get` returns the asset default and also writes it to disk,
        // as the next assertion reads back.
        file("config.json").delete()
        assertEquals(asset, reload())
        assertEquals(asset, ConfigStore.parseDefault(file("config.json").readText()))

        ConfigStore.update(app, "test") { it.copy(intention = "first") }
        ConfigStore.update(app, "test") { it.copy(intention = "second") }
        file("config.json").writeText("{ broken")
        // The backup holds the content from before the latest update, so after "second" is written
        // it still reads "first".
        assertEquals("first", reload().intention)
        val aside = app.filesDir.listFiles()!!.single { it.name.startsWith("config.json.corrupt-") }
        assertEquals("{ broken", aside.readText())

        ConfigStore.update(app, "test") { it.copy(intention = "third") }
        // "[]" is valid JSON but has the wrong shape, so it is also treated as corrupt and the
        // backup is used.
        file("config.json").writeText("[]")
        assertEquals("first", reload().intention)
        file("config.json.bak").writeText("{")
        assertEquals(asset, reload())
        // Three files have been set aside: "{ broken", "[]" and the broken backup "{".
        assertEquals(3, app.filesDir.listFiles()!!.count { it.name.contains(".corrupt-") })
    }
}

/*
 * Checks when SystemGrayscale.sync turns the system grayscale on or off. This depends on the
 * config's grayscale and released flags and on the WRITE_SECURE_SETTINGS permission.
 */
package com.gardatix.launcher

import android.Manifest
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.gardatix.FocusApp
import com.gardatix.config.ConfigStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SystemGrayscaleTest {
    private val app = ApplicationProvider.getApplicationContext<FocusApp>()
    /**
     * Sets the wanted state, runs one sync and returns what isOn reads back.
     */
    private fun syncWith(grayscale: Boolean): Boolean {
        ConfigStore.update(app, "test") { it.copy(grayscale = grayscale) }
        SystemGrayscale.sync(app, "test")
        return SystemGrayscale.isOn(app)
    }

    @Test
    fun onWhenWantedAndPermittedOffOnlyWhenOurs() {
        // Grayscale is wanted, but without the secure settings permission nothing is switched on.
        assertEquals(false, syncWith(true))
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        assertEquals(true, syncWith(true))
        // Once released, sync turns off the grayscale it had turned on.
        ConfigStore.update(app, "test") { it.copy(released = true) }
        assertEquals(false, syncWith(true))

        // This value is written straight to the secure setting rather than by sync, so a sync with
        // grayscale off leaves it on.
        Settings.Secure.putInt(app.contentResolver, "accessibility_display_daltonizer_enabled", 1)
        assertEquals(true, syncWith(false))
    }
}

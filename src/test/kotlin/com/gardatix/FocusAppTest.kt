package com.gardatix

import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.gardatix.admin.Startup
import com.gardatix.config.ConfigStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FocusAppTest {
    private val app = ApplicationProvider.getApplicationContext<FocusApp>()
    private fun scheduled() = listOf("reconcile", "policies", "blocklists")
        .flatMap { WorkManager.getInstance(app).getWorkInfosForUniqueWork(it).get() }

    @Test
    fun processStartLogsAndSchedulesWorkUnlessReleased() {
        assertTrue(FocusLog.tail(50).any { it.contains("app process start") })
        assertEquals(3, scheduled().size)

        WorkManager.getInstance(app).cancelAllWork().result.get()
        WorkManager.getInstance(app).pruneWork().result.get()
        ConfigStore.update(app, "test") { it.copy(released = true) }
        Startup.onSystemEvent(app, "boot")
        assertEquals(0, scheduled().size)
    }
}

/*
 * Exercises Blocklists.refresh for the "adult" list: an unreachable URL keeps the bundled list,
 * and a download succeeds through the one-off WorkManager run once the network reports validated.
 * Two later downloads are rejected, one as too small and one as having shrunk, and the earlier
 * list keeps deciding DNS verdicts. Downloads come from a local MockWebServer queue, one queued
 * response per request.
 */
package com.gardatix.dns

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.gardatix.FocusApp
import com.gardatix.config.ConfigStore
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class BlocklistRefreshTest {
    private val app = ApplicationProvider.getApplicationContext<FocusApp>()
    /**
     * The server starts when the class is constructed and is closed after each test.
     */
    private val server = MockWebServer().apply { start() }

    @After fun stop() = server.close()

    /**
     * Keeps only the "adult" list and points it at `url`, so each refresh makes exactly one
     * request.
     */
    private fun pointAt(url: String) = ConfigStore.update(app, "test") { c ->
        c.copy(dns = c.dns.copy(lists = c.dns.lists.filter { it.id == "adult" }.map { it.copy(url = url) }))
    }
    private fun serve(n: Int, tag: String) = server.enqueue(
        MockResponse.Builder().body("# list\n" + (1..n).joinToString("\n") { "0.0.0.0 d$it.$tag.test" }).build())
    private fun meta() = Blocklists.meta.value.getValue("adult")

    @Test
    fun refreshFallsBackOfflineAcceptsAndKeepsThePreviousListOnBadDownloads() {
        // Port 1 on localhost refuses the connection, so refresh reports "kept previous" and the
        // bundled list stays active.
        pointAt("http://127.0.0.1:1/adult")
        assertTrue(Blocklists.refresh(app).getValue("adult").startsWith("kept previous"))
        assertEquals(Verdict.Block("list:adult", "pornhub.com"), DnsFilter.rules.decide("www.pornhub.com"))
        assertEquals("bundled", meta().source)

        pointAt(server.url("/adult").toString())
        serve(100, "a")
        val work = WorkManager.getInstance(app)
        // Cancels the periodic "blocklists" work and waits for it, so the only pending run is the
        // one-off "blocklists-now" work that the await checks.
        work.cancelUniqueWork("blocklists").result.get()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val online = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NET_CAPABILITY_VALIDATED) }
        // Marks the active network as validated and then calls each registered callback by hand
        // with the same capabilities.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, online)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, online) }
        Blocklists.refreshNow(app)
        // `await`, defined in FilterServiceTest.kt in this package, polls for up to 30 seconds.
        await("worker") { work.getWorkInfosForUniqueWork("blocklists-now").get().single().state == WorkInfo.State.SUCCEEDED }
        assertEquals(100 to "download", meta().count to meta().source)
        assertEquals(Verdict.Block("list:adult", "d7.a.test"), DnsFilter.rules.decide("d7.a.test"))

        serve(19, "b")
        // 19 entries are rejected as too few, and the earlier 100-entry list stays.
        assertEquals("kept previous: only 19 domains", Blocklists.refresh(app)["adult"])
        serve(49, "c")
        // 49 against the previous 100 is rejected as shrinkage; the error is kept in the metadata,
        // while the count stays at 100.
        assertEquals("kept previous: shrank from 100 to 49", Blocklists.refresh(app)["adult"])
        assertEquals("shrank from 100 to 49", meta().lastError)
        assertEquals(100, meta().count)
        // Names from the rejected download forward, and names from the kept download still block.
        assertEquals(Verdict.Forward, DnsFilter.rules.decide("d1.c.test"))
        assertEquals(Verdict.Block("list:adult", "d7.a.test"), DnsFilter.rules.decide("d7.a.test"))
    }
}

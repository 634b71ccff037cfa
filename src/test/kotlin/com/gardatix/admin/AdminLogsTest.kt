/*
 * Checks the admin Logs tab (tab 4) and its Export button. It writes an early marker, then enough
 * filler to rotate the log into numbered files, then two more markers. The tab must list the
 * newest line above the older one. Export must start a chooser whose stream begins with
 * focus.log.2 and then focus.log.1, in that order, and also contains the latest marker. The
 * rotated files are read from the app's logs directory after the activity closes.
 */
package com.gardatix.admin

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.gardatix.FocusLog
import com.gardatix.admin.ReadyPhone.app
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdminLogsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun logsTabShowsNewestFirstAndExportJoinsRotatedFiles() {
        FocusLog.i("test", "oldest-marker")
        val filler = "x".repeat(1000)
        // 1100 lines of 1000 characters each is about 1.1 MB of text. The test relies on that
        // pushing "oldest-marker" two rotations back, into focus.log.2, which is asserted below.
        repeat(1100) { FocusLog.d("test", filler) }
        FocusLog.i("test", "marker-A")
        FocusLog.i("test", "marker-B")
        val dir = File(app.filesDir, "logs")
        ActivityScenario.launch<AdminActivity>(AdminActivity.intent(app, 4)).use {
            // The tab loads lines asynchronously, so this waits until the newest marker is on
            // screen before comparing positions.
            compose.waitUntil(5_000) { compose.onAllNodesWithText("marker-B", substring = true).fetchSemanticsNodes().isNotEmpty() }
            val b = compose.onNodeWithText("marker-B", substring = true).getBoundsInRoot()
            val a = compose.onNodeWithText("marker-A", substring = true).getBoundsInRoot()
            assertTrue("newest line on top", b.top < a.top)

            compose.onNodeWithText("Export").performClick()
            // Only peeks, leaving the started activity queued for the nextStartedActivity read
            // after the scenario closes.
            compose.waitUntil(5_000) { shadowOf(app).peekNextStartedActivity() != null }
        }
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val exported = app.contentResolver.openInputStream(uri)!!.reader().readText()
        // Joins the rotated files oldest first. The export must start with exactly this text, so
        // any reordering or loss of rotated content fails the test.
        val rotated = listOf("focus.log.2", "focus.log.1").joinToString("") { File(dir, it).readText() }
        assertTrue(File(dir, "focus.log.2").readText().contains("oldest-marker"))
        assertTrue(exported.startsWith(rotated))
        assertTrue(exported.contains("marker-B"))
    }
}

/*
 * Unit tests for the pure math behind daily limits. computeUsage works from raw usage events,
 * evaluate and toWarn produce status and warnings, and canExtend governs the once-a-day extension.
 * The sentence checks used by the extension screen are tested too.
 */
package com.gardatix.screentime

import com.gardatix.screentime.UsageEvent.Kind.PAUSED
import com.gardatix.screentime.UsageEvent.Kind.RESUMED
import com.gardatix.screentime.UsageEvent.Kind.SCREEN_OFF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LimitsTest {
    private val min = 60_000L

    @Test
    fun usageIsClippedToTheDayAndOpeningsCountNewEntries() {
        // Trace with dayStart 1000 and now 1060. a runs 990 to 1020, clipped to 20; its second
        // resume is a repeat, so no opening counts. b's pause without a resume is skipped. b runs
        // 1030 to the screen off at 1040 and 1050 to now: 20 over two openings. c resumes after
        // now and is dropped.
        val events = listOf(
            UsageEvent("a", RESUMED, 990), UsageEvent("a", RESUMED, 1_005),
            UsageEvent("b", PAUSED, 1_010), UsageEvent("a", PAUSED, 1_020), UsageEvent("", SCREEN_OFF, 1_025),
            UsageEvent("b", RESUMED, 1_030), UsageEvent("", SCREEN_OFF, 1_040), UsageEvent("b", RESUMED, 1_050),
            UsageEvent("c", RESUMED, 1_070),
        )
        val usage = Limits.computeUsage(events, dayStart = 1_000, now = 1_060)
        assertEquals(mapOf("a" to AppUsage(20, 0), "b" to AppUsage(20, 2)), usage.apps)
        // b is still in front at now.
        assertEquals("b", usage.foreground)
    }

    @Test
    fun evaluateWarnsAtEightyPercentOnceAndBeforeTheLimit() {
        val usage = mapOf("a" to AppUsage(8 * min), "b" to AppUsage(10 * min), "c" to AppUsage(24 * min), "x" to AppUsage(99 * min))
        // x has no limit and is left out. d has a zero limit and no usage, yet still gets a
        // status.
        val status = Limits.evaluate(usage, mapOf("a" to 10, "b" to 10, "c" to 20, "d" to 0), Extension("c", 0))
        assertEquals(setOf("a", "b", "c", "d"), status.keys)
        // The extension on c raises its 20 minute limit to 25.
        assertEquals(LimitStatus("c", 25 * min, 24 * min, true), status["c"])
        // b is reached at exactly 10 of 10, and d at 0 of 0.
        assertTrue(status.getValue("b").reached && status.getValue("d").reached)
        // a at 80 percent and c at 24 of 25 are warned. b and d are already reached and aren't
        // warned. Passing c as already warned leaves only a.
        assertEquals(listOf("a", "c"), Limits.toWarn(status, emptySet()).map { it.pkg })
        assertEquals(listOf("a"), Limits.toWarn(status, setOf("c")).map { it.pkg })
    }

    @Test
    fun extensionOncePerDayOnlyForAReachedLimit() {
        val status = Limits.evaluate(mapOf("a" to AppUsage(10 * min), "b" to AppUsage(min)), mapOf("a" to 10, "b" to 10), null)
        assertEquals(ExtensionCheck.Available, Limits.canExtend("a", status, null))
        assertEquals(ExtensionCheck.LimitNotReached, Limits.canExtend("b", status, null))
        assertEquals(ExtensionCheck.NoLimit, Limits.canExtend("z", status, null))
        // An extension already granted to b today blocks every other app.
        assertEquals(ExtensionCheck.AlreadyUsed("b"), Limits.canExtend("a", status, Extension("b", 0)))
    }

    @Test
    fun sentenceMustBeTypedNotPasted() {
        // Surrounding spaces are trimmed, but case must match.
        assertTrue(Limits.sentenceMatches("  I choose ", "I choose"))
        assertFalse(Limits.sentenceMatches("i choose", "I choose"))
        // Growing by two characters or clearing the field is accepted. A jump of three characters
        // counts as pasted.
        assertTrue(Limits.acceptEdit("I c", "I cho") && Limits.acceptEdit("I cho", ""))
        assertFalse(Limits.acceptEdit("I", "I ch"))
    }
}

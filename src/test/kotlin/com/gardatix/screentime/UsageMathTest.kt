/*
 * Unit tests for UsageMath. intervals turns resume, pause and screen-off events into foreground
 * spans. report splits those spans into days, hours and apps.
 */
package com.gardatix.screentime

import com.gardatix.screentime.UsageEvent.Kind.PAUSED
import com.gardatix.screentime.UsageEvent.Kind.RESUMED
import com.gardatix.screentime.UsageEvent.Kind.SCREEN_OFF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class UsageMathTest {
    @Test
    fun intervalsFollowResumesPausesAndScreenOff() {
        // Trace with now 50. a's second resume is a repeat, so a runs 0 to 10, where b takes over;
        // a's later pause is ignored. Screen off ends b at 20. c resumes and the screen goes off
        // at the same 30, leaving no span. d runs to now, and e, after now, is dropped.
        val events = listOf(
            UsageEvent("a", RESUMED, 0), UsageEvent("a", RESUMED, 5), UsageEvent("b", RESUMED, 10),
            UsageEvent("a", PAUSED, 12), UsageEvent("", SCREEN_OFF, 20), UsageEvent("c", RESUMED, 30),
            UsageEvent("", SCREEN_OFF, 30), UsageEvent("d", RESUMED, 40), UsageEvent("e", RESUMED, 60),
        )
        assertEquals(
            listOf(ForegroundInterval("a", 0, 10), ForegroundInterval("b", 10, 20), ForegroundInterval("d", 40, 50)),
            UsageMath.intervals(events, now = 50),
        )
    }

    @Test
    fun reportSplitsByDayHourAndAppWithFallbackBeforeFirstRecord() {
        val intervals = listOf(
            ForegroundInterval("a", 150, 190), ForegroundInterval("sys", 210, 230), ForegroundInterval("b", 320, 340),
        )
        // Four day labels come with five boundaries, and the hour boundaries split the last day
        // into two buckets. sys isn't counted. d0 ends before the first interval, so its total
        // comes from fallback.
        val r = UsageMath.report(
            intervals, listOf("d0", "d1", "d2", "d3"), listOf(0, 100, 200, 300, 400), listOf(300, 350, 400),
            counts = { it != "sys" }, fallback = { 7 },
        )
        // d1 holds a's 40, d2 only sys's uncounted 20, and d3 b's 20.
        assertEquals(listOf(7L, 40L, 0L, 20L), r.days.map { it.totalMs })
        assertEquals(listOf(20L, 0L), r.hourly)
        assertEquals(mapOf("b" to 20L), r.todayByApp)
        assertEquals(mapOf("a" to 40L, "b" to 20L), r.weekByApp)
        assertEquals(20L to 23L, r.today to r.averageMs)
        // Where the call above pairs four labels with five boundaries, this one pairs one label
        // with one boundary and must throw.
        assertThrows(IllegalArgumentException::class.java) {
            UsageMath.report(intervals, listOf("d0"), listOf(0), listOf(0, 1), { true })
        }
    }
}

/*
 * Pure tests of Gate's state functions: start, end, check and expire each take a GatewayState and
 * return a result or a new state. Times are in milliseconds and days are opaque string keys.
 * Sessions last `maxSessionMinutes`, and opens are counted per app within one day.
 */
package com.gardatix.gateway

import com.gardatix.config.GateSettings
import org.junit.Assert.assertEquals
import org.junit.Test

class GateTest {
    /**
     * A 15-minute session is 900_000 ms, so a start at 1_000 ends at 901_000.
     */
    private val s = GateSettings(frictionSeconds = 0, maxSessionMinutes = 15, maxOpensPerDay = 2)

    @Test
    fun liveSessionWinsThenOpensAreCountedPerDay() {
        val first = Gate.start(GatewayState(), "a", s, "d1", 1_000)
        assertEquals(GateSession(1_000, 901_000), first.sessions["a"])
        // After one of two opens is spent, check reports Available(1).
        assertEquals(GateCheck.Available(1), Gate.check(Gate.end(first, "a"), "a", s, "d1", 2_000))

        val spent = Gate.start(Gate.end(first, "a"), "a", s, "d1", 5_000)
        assertEquals(GateCheck.SessionOpen(GateSession(5_000, 905_000)), Gate.check(spent, "a", s, "d1", 6_000))
        // At exactly endsAt the session no longer counts as open, and both opens are spent.
        assertEquals(GateCheck.NoOpensLeft(2), Gate.check(spent, "a", s, "d1", 905_000))
        // Counts are kept per app and per day: another app, or the same app on day "d2", is
        // available again.
        assertEquals(GateCheck.Available(2), Gate.check(spent, "b", s, "d1", 6_000))
        assertEquals(GateCheck.Available(2), Gate.check(spent, "a", s, "d2", 905_000))
    }

    @Test
    fun startOnANewDayResetsOpensAndDropsExpiredSessions() {
        // "a" runs from 0 to 900_000 and "c" from 500_000 to 1_400_000. Starting "b" on day "d2"
        // at 900_000 drops "a", which ends at that moment, and resets the open counts to just "b".
        val old = Gate.start(Gate.start(GatewayState(), "a", s, "d1", 0), "c", s, "d1", 500_000)
        val next = Gate.start(old, "b", s, "d2", 900_000)
        assertEquals(setOf("b", "c"), next.sessions.keys)
        assertEquals(mapOf("b" to 1), next.opens)
        assertEquals("d2", next.opensDay)
        // At 1_400_000 "c" has ended, while "b" runs until 1_800_000.
        assertEquals(setOf("b"), Gate.expire(next, 1_400_000).sessions.keys)
    }
}

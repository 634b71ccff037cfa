/*
 * UsageMath.intervals replays time-ordered events into ForegroundInterval spans, and report then
 * keeps only counted apps and sums those spans per day, per hour bucket and per app. All totals
 * come from overlap, so each span is clipped to each window.
 */
package com.gardatix.screentime

/**
 * Turns raw usage events into totals, pure arithmetic over plain longs.
 * Screen-off closes the running interval; a new one starts with the next
 * resume.
 */
object UsageMath {

    /**
     * Events must be in time order, and only one app is open at a time.
     */
    fun intervals(events: List<UsageEvent>, now: Long): List<ForegroundInterval> {
        val out = ArrayList<ForegroundInterval>()
        var current: String? = null
        var since = 0L
        // Closing clips the end to now and drops spans of zero length; for example, a resume at
        // 100 followed by a screen-off at 100 adds nothing.
        fun close(at: Long) {
            val app = current ?: return
            val stop = minOf(at, now) // an interval never ends after now
            if (stop > since) out.add(ForegroundInterval(app, since, stop))
            current = null
        }
        for (e in events) {
            // Because events are ordered, the first one after now ends the scan.
            if (e.time > now) break
            when (e.kind) {
                // A repeated resume for the open app is ignored, so the span does not split, while
                // a resume for another app ends the current span at that moment.
                UsageEvent.Kind.RESUMED -> if (current != e.pkg) {
                    close(e.time)
                    current = e.pkg
                    since = e.time
                }
                // A pause for an app that is not open is ignored.
                UsageEvent.Kind.PAUSED -> if (current == e.pkg) close(e.time)
                UsageEvent.Kind.SCREEN_OFF -> close(e.time)
            }
        }
        // An app still open at the end is counted up to now.
        close(now)
        return out
    }

    /**
     * Splits a span into buckets delimited by [boundaries] (one more entry
     * than there are buckets).
     */
    fun buckets(intervals: List<ForegroundInterval>, boundaries: List<Long>): List<Long> =
        (0 until boundaries.size - 1).map { i ->
            intervals.sumOf { it.overlap(boundaries[i], boundaries[i + 1]) }
        }

    /**
     * Apps whose overlap with from to to is zero do not appear in the map.
     */
    fun byApp(intervals: List<ForegroundInterval>, from: Long, to: Long): Map<String, Long> {
        val out = HashMap<String, Long>()
        for (iv in intervals) {
            val o = iv.overlap(from, to)
            if (o > 0) out[iv.pkg] = (out[iv.pkg] ?: 0L) + o
        }
        return out
    }

    /**
     * [dayStarts] holds one more entry than [dates], oldest first. A day with
     * no counted usage that ends before the first recorded interval takes its
     * total from [fallback]. Apps for which [counts] is false are left out of
     * every total.
     */
    fun report(
        intervals: List<ForegroundInterval>,
        dates: List<String>,
        dayStarts: List<Long>,
        hourStarts: List<Long>,
        counts: (String) -> Boolean,
        fallback: (date: String) -> Long = { 0L },
    ): UsageReport {
        // The last entry of dayStarts marks the end of the final day.
        require(dayStarts.size == dates.size + 1) { "dayStarts needs one more entry than dates" }
        val counted = intervals.filter { counts(it.pkg) }
        // This uses all intervals, counted or not; with none at all, the value is MAX_VALUE, so
        // every empty day falls back.
        val firstSeen = intervals.minOfOrNull { it.start } ?: Long.MAX_VALUE
        val days = dates.mapIndexed { i, date ->
            val dayStart = dayStarts[i]
            val dayEnd = dayStarts[i + 1]
            val sum = counted.sumOf { it.overlap(dayStart, dayEnd) }
            // For example, if the first interval starts on day three, an empty day one takes
            // fallback, but an empty day four stays zero.
            val useFallback = sum == 0L && firstSeen >= dayEnd
            DayTotal(date, dayStart, if (useFallback) fallback(date) else sum)
        }
        // With eight starts for seven dates, index six is the start of the last day, so the first
        // byApp below covers only that day.
        val lastDayStart = dayStarts[dayStarts.size - 2]
        // Order matters: the days, then the hour buckets, then the apps for the last day, then the
        // apps for the whole span.
        return UsageReport(
            days,
            buckets(counted, hourStarts),
            byApp(counted, lastDayStart, dayStarts.last()),
            byApp(counted, dayStarts.first(), dayStarts.last()),
        )
    }
}

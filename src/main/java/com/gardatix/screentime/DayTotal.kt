package com.gardatix.screentime

/** A date with its start time and total time in milliseconds. */
data class DayTotal(val date: String, val start: Long, val totalMs: Long)

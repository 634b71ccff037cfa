package com.gardatix

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class LogFileTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun rotatesAtMaxBytesDropsOldestAndTailsAcrossFiles() {
        val log = LogFile(tmp.root, maxBytes = 10, maxFiles = 3)
        (1..7).forEach { log.append("line$it") }
        assertEquals(listOf("focus.log.2", "focus.log.1", "focus.log"), log.filesOldestFirst().map { it.name })
        assertEquals("line3\nline4\n", log.filesOldestFirst()[0].readText())
        assertEquals((3..7).map { "line$it" }, log.tail(100))
        assertEquals(listOf("line5", "line6", "line7"), log.tail(3))
    }
}

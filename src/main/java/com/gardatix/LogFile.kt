/*
 * Keeps a bounded set of log files. Lines go to focus.log, and once it reaches maxBytes it becomes
 * focus.log.1, older rotations move up one index and the oldest is dropped.
 */
package com.gardatix

import java.io.File

/**
 * Appends log lines to a single active file and rotates files once it reaches maxBytes.
 * Not thread-safe; the caller (FocusLog) funnels all writes through one background thread.
 */
class LogFile(
    private val dir: File,
    private val maxBytes: Long = 512 * 1024,
    private val maxFiles: Int = 5,
) {
    val current = File(dir, "focus.log")

    fun append(line: String) {
        dir.mkdirs()
        // Size is checked before writing, so the active file can go past maxBytes by one line.
        if (current.length() >= maxBytes) rotate()
        current.appendText(line + "\n")
    }

    private fun rotate() {
        // With the defaults, .4 is deleted, .3→.4, .2→.3, .1→.2, then focus.log→.1, leaving at
        // most five files.
        File(dir, "focus.log.${maxFiles - 1}").delete()
        for (i in maxFiles - 2 downTo 1) {
            val from = File(dir, "focus.log.$i")
            if (from.exists()) from.renameTo(File(dir, "focus.log.${i + 1}"))
        }
        current.renameTo(File(dir, "focus.log.1"))
    }

    /** Log files oldest→newest (rotations first, then the active file). */
    fun filesOldestFirst(): List<File> {
        val rotated = (maxFiles - 1 downTo 1).map { File(dir, "focus.log.$it") }
        return (rotated + current).filter { it.exists() }
    }

    /** Last [n] lines across all rotated files plus the active file, oldest first. */
    fun tail(n: Int): List<String> {
        val out = ArrayDeque<String>()
        for (f in filesOldestFirst().reversed()) {
            for (line in f.readLines().asReversed()) {
                // Files and lines are read newest first and pushed to the front, so the result
                // stays in time order.
                out.addFirst(line)
                if (out.size >= n) return out.toList()
            }
        }
        return out.toList()
    }
}

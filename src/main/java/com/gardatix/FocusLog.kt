/*
 * Single logging facade that builds the message with its key=value pairs and writes it to logcat
 * at once under an FP/ tag. It also queues a timestamped line on one daemon thread, which appends
 * it to LogFile. tail and exportTo run on that same thread and block for their result, so they see
 * every line queued before them and never overlap a write.
 */
package com.gardatix

import android.content.Context
import android.util.Log
import java.io.File
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** Process-wide persistent log. Mirrors to logcat and appends to rotating files under filesDir/logs. */
object FocusLog {
    private var file: LogFile? = null
    /**
     * One thread serialises all file access, which LogFile needs because it is not thread-safe.
     * The thread is a daemon so it never keeps the process alive.
     */
    private val writer = Executors.newSingleThreadExecutor { r -> Thread(r, "focus-log").apply { isDaemon = true } }
    private val timeFmt = DateTimeFormatter.ISO_OFFSET_DATE_TIME

    fun init(context: Context) {
        file = LogFile(File(context.filesDir, "logs"))
    }

    fun d(tag: String, msg: String, vararg kv: Pair<String, Any?>) = log('D', tag, msg, kv, null)
    fun i(tag: String, msg: String, vararg kv: Pair<String, Any?>) = log('I', tag, msg, kv, null)
    fun w(tag: String, msg: String, vararg kv: Pair<String, Any?>) = log('W', tag, msg, kv, null)
    fun e(tag: String, msg: String, t: Throwable? = null, vararg kv: Pair<String, Any?>) = log('E', tag, msg, kv, t)

    private fun log(level: Char, tag: String, msg: String, kv: Array<out Pair<String, Any?>>, t: Throwable?) {
        val text = msg + kv.joinToString("") { (k, v) -> " $k=${quote(v)}" }
        when (level) {
            'D' -> Log.d("FP/$tag", text, t)
            'I' -> Log.i("FP/$tag", text, t)
            'W' -> Log.w("FP/$tag", text, t)
            else -> Log.e("FP/$tag", text, t)
        }
        val line = buildString {
            append(OffsetDateTime.now().format(timeFmt)).append(' ').append(level).append(' ')
            append(tag).append(' ').append(text)
            if (t != null) append('\n').append(Log.getStackTraceString(t).trimEnd())
        }
        // Until init has run, lines go only to logcat and are not kept in a file.
        val lf = file ?: return
        writer.execute {
            try {
                lf.append(line)
            } catch (e: Exception) {
                Log.e("FP/log", "log write failed", e)
            }
        }
    }

    private fun quote(v: Any?): String {
        val s = v.toString()
        // A value that is empty or holds whitespace, a double quote or '=' is wrapped in double
        // quotes, with inner quotes backslash-escaped. For example, say hi becomes "say hi", and
        // null prints as null.
        return if (s.isEmpty() || s.any { it.isWhitespace() || it == '"' || it == '=' }) "\"${s.replace("\"", "\\\"")}\"" else s
    }

    /** Last [n] lines from the live log (active file + rotations), newest last. */
    fun tail(n: Int): List<String> {
        val lf = file ?: return emptyList()
        return writer.submit(Callable { lf.tail(n) }).get()
    }

    /** Concatenate all log files oldest→newest into a single file under cacheDir/export for sharing. */
    fun exportTo(context: Context): File {
        val lf = file ?: error("FocusLog not initialised")
        return writer.submit(Callable {
            val out = File(context.cacheDir, "export/gardatix-logs.txt").apply {
                parentFile?.mkdirs()
                // Truncates the previous export so old content is not appended a second time.
                writeText("")
            }
            lf.filesOldestFirst().forEach { out.appendText(it.readText()) }
            out
        }).get()
    }
}

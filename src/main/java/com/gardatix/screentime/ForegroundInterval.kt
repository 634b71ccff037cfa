package com.gardatix.screentime

/** Un intervalo [start, end) en el que `pkg` estuvo en primer plano. */
data class ForegroundInterval(val pkg: String, val start: Long, val end: Long) {
    /** ¿Cuánto se solapa con [from, to)? */
    fun overlap(from: Long, to: Long): Long =
        (minOf(end, to) - maxOf(start, from)).coerceAtLeast(0)
}

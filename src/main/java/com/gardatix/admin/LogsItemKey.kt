/*
 * Adapts a per-line key function to list indices, so an out-of-range index throws.
 */
package com.gardatix.admin

/** maps a list index to the key of the log line at that index. */
internal class LogsItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<String>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = key.invoke(items[p1])
}

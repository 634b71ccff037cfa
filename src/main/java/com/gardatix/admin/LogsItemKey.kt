/*
 * Adapts a per-line key function to list indices, so an out-of-range index throws.
 */
package com.gardatix.admin

/** maps a list index to the key of the log line at that index. */
internal class LogsItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

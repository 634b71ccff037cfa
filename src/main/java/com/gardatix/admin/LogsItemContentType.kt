/*
 * Applies a per-line content-type function to the log line at an index.
 */
package com.gardatix.admin

internal class LogsItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

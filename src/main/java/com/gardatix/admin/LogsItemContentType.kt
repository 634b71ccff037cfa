/*
 * Applies a per-line content-type function to the log line at an index.
 */
package com.gardatix.admin

internal class LogsItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<String>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = contentType.invoke(items[p1])
}

/*
 * Applies a per-item content-type function to the item at a given list index.
 */
package com.gardatix.admin

import com.gardatix.launcher.Decision

internal class AppsItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Decision>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = contentType.invoke(items[p1])
}

/*
 * Applies a per-item content-type function to the item at a given list index.
 */
package com.gardatix.admin

import com.gardatix.launcher.Decision

internal class AppsItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Decision>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

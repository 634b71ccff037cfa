/*
 * Adapts a per-item key function to list indices by applying it to the item at that index, so an
 * out-of-range index throws.
 */
package com.gardatix.admin

import com.gardatix.launcher.Decision

/** maps a list index to the key of the app at that index */
internal class AppsItemKey(
    private val key: (Decision) -> Any,
    private val items: List<Decision>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

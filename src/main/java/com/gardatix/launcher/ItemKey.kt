/*
 * Adapts a key function on a Decision to the index-based key lambda a lazy list expects, looking
 * each index up in a fixed items list.
 */
package com.gardatix.launcher

/**
 * A slot's reuse key, read off the [Decision] occupying it. Compose asks
 * by slot index, so the lambda resolves the item.
 */
internal class ItemKey(
    private val key: (Decision) -> Any,
    private val items: List<Decision>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Turns a content-type function on a Decision into the index-based form a lazy list asks for,
 * resolving each index against the items list.
 */
package com.gardatix.launcher

/** A slot's reuse bucket, read off the [Decision] occupying it. */
internal class ItemContentType(
    private val contentType: (Decision) -> Any?,
    private val items: List<Decision>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

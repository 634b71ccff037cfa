/*
 * Maps every item to null, so all rows of the list share one content type.
 */
package com.gardatix.launcher

/** The list makes no distinction between its items; one reuse bucket. */
internal object NoContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}

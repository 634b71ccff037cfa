/*
 * A function that ignores its argument and always returns null.
 */
package com.gardatix.admin

internal object AppsNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

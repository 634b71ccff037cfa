/*
 * A function that ignores its argument and always returns null.
 */
package com.gardatix.admin

internal object AppsNullKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}

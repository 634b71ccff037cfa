/*
 * Ignores its argument and always returns null, whatever log line it gets.
 */
package com.gardatix.admin

internal object LogsNullKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}

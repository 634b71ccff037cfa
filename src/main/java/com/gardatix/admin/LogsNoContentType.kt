/*
 * Ignores its argument and always returns null, whatever log line it gets.
 */
package com.gardatix.admin

internal object LogsNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

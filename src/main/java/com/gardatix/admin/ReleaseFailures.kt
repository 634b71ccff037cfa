/*
 * Calls Release.run with this activity and returns its list unchanged.
 */
package com.gardatix.admin

internal fun AdminActivity.releaseFailures(): List<String> = Release.run(this)

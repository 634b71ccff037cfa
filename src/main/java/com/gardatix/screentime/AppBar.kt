/*
 * Immutable usage row for one app, where a null limit or open count means no value.
 */
package com.gardatix.screentime

data class AppBar(val pkg: String, val label: String, val ms: Long, val limitMs: Long?, val opens: Int?)

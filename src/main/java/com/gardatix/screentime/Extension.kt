/*
 * Serializable record of which package received an extension and when it was granted.
 */
package com.gardatix.screentime

import kotlinx.serialization.Serializable

@Serializable
data class Extension(val pkg: String, val grantedAt: Long)

package com.gardatix.gateway

import kotlinx.serialization.Serializable

/** One open of an app, running from [startedAt] until [endsAt]. */
@Serializable
data class GateSession(val startedAt: Long, val endsAt: Long)

package com.gardatix.config

import kotlinx.serialization.Serializable

/** Limits for the gate mode; every value falls back to its default when absent from the serialized form. */
@Serializable
data class GateSettings(
    val frictionSeconds: Int = 30,
    val maxSessionMinutes: Int = 10,
    val maxOpensPerDay: Int = 3,
)

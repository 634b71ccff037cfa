package com.gardatix.launcher

import kotlinx.serialization.Serializable

// Immutable record of one reconcile pass.
@Serializable
data class ReconcileReport(
    val timeMillis: Long,
    val triggers: List<String>,
    val mode: String,
    val suspended: List<String> = emptyList(),
    val unsuspended: List<String> = emptyList(),
    val failed: List<String> = emptyList(),
    val counts: Map<String, Int> = emptyMap(),
)

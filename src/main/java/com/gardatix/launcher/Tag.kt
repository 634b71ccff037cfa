package com.gardatix.launcher

/** A short text label, optionally emphasised. */
internal data class Tag(val text: String, val strong: Boolean = false)

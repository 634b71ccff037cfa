/*
 * The one kotlinx Json instance that every store in the app reads and writes its files with. It
 * ignores unknown keys, so files written by an older or newer app version still load.
 */
package com.gardatix.config

import kotlinx.serialization.json.Json

/** Shared Json for the config and every other persisted state file. */
val configJson: Json = Json { ignoreUnknownKeys = true }

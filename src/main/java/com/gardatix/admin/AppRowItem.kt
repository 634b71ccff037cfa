/*
 * Renders the decision at the given index as a row drawn by the activity, and marks the row red
 * when its package name is in the distractions set.
 */
package com.gardatix.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.gardatix.config.FocusConfig
import com.gardatix.launcher.Decision

/** the list of apps: each app a row, marked when it is a distraction */
@Composable
internal fun LazyItemScope.AppRowItem(
    items: List<Decision>,
    activity: AdminActivity,
    config: FocusConfig,
    distractions: Set<String>,
    index: Int
) {
    val d = items[index]
    val distraction = d.packageName in distractions
    activity.AppRow(config, d, distraction)
}

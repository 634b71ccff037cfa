/*
 * Draws a single lazy-list row from the Decision at a given index: its label, plus an optional tag
 * that tagFor builds from that app's limit status, the gateway state, its gate settings and the
 * time held in now. All inputs are fixed at construction, so newer limits, gates or time need a
 * new instance. Tapping anywhere on the row passes the whole Decision to onOpen. The label is
 * dimmed when the app's limit is reached or its category is GATED, while the layout stays the
 * same.
 */
package com.gardatix.launcher

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.gardatix.config.GateSettings
import com.gardatix.gateway.GatewayState
import com.gardatix.screentime.LimitStatus

/**
 * One row's content, read straight off a [Decision]. Tapping it opens the
 * app that row shows.
 */
internal class ItemContent(
    private val items: List<Decision>,
    private val limits: Map<String, LimitStatus>,
    private val gateway: GatewayState,
    private val gates: Map<String, GateSettings>,
    private val now: Long,
    private val onOpen: (Decision) -> Unit,
    private val colors: ColorScheme,
) {
    /**
     * The index must lie within items, because items[index] throws for any other value.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Both maps are keyed by package name, so an app with no entry passes null to tagFor. A
        // null result from tagFor leaves the row without a tag.
        val tag = tagFor(
            item,
            limits[item.packageName],
            gateway,
            gates[item.packageName],
            now,
        )
        // Either condition alone is enough: a GATED app that is still under its limit is muted
        // too.
        val muted = item.limitReached || item.category == Category.GATED

        Row(
            modifier = Modifier
                .fillMaxWidth()
                // A plain clickable keeps the ripple and the read-aloud
                // click label.
                .clickable(
                    onClickLabel = "Open ${item.label}",
                    onClick = { onOpen(item) },
                )
                .padding(horizontal = 32.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With weight(1f) the label takes only the width the tag leaves over, so a long label
            // is cut off with an ellipsis and the tag stays on the row.
            Text(
                text = item.label,
                style = MaterialTheme.typography.titleLarge,
                color = if (muted) colors.onSurfaceVariant else colors.onBackground,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            tag?.let {
                // The gap is added only along with a tag, so a row without a tag lets its label
                // run to the padding.
                Spacer(Modifier.width(12.dp))
                Text(
                    text = it.text,
                    style = MaterialTheme.typography.labelMedium,
                    // Strong tags use the primary colour; the rest stay dim.
                    color = if (it.strong) colors.primary else colors.onSurfaceVariant,
                )
            }
        }
    }
}

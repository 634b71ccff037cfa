/*
 * Small stateless Compose pieces for an admin screen: a titled card that stacks its children, a
 * label/value row, a status row with a Fix action, and a labelled switch. Each draws only from its
 * arguments and hands user actions back through callbacks. The caller owns every value and must
 * pass in new ones after onFix or onChange runs for the display to change.
 */
package com.gardatix.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.gardatix.launcher.Eyebrow

@Composable fun Section(title: String, content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surfaceContainer,
        shape = MaterialTheme.shapes.large,
    ) {
        // The 18dp padding insets the card's content, and spacedBy puts 6dp between the eyebrow
        // title and each child that content emits.
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Eyebrow(title)
            content()
        }
    }
}

@Composable fun Line(label: String, value: Any) {
    val cs = MaterialTheme.colorScheme
    // Booleans compare by value here, so true shows "yes" in primary and false shows "no" in
    // error; anything else is shown as toString, e.g. 42 becomes "42" in onSurface.
    val (text, color) = when (value) {
        true -> "yes" to cs.primary
        false -> "no" to cs.error
        else -> value.toString() to cs.onSurface
    }
    // The label and value weights split the row 45/55, and top alignment keeps a wrapped value
    // lined up with its label's first line.
    Row(Modifier.fillMaxWidth().padding(vertical = 1.dp), verticalAlignment = Alignment.Top) {
        Text(label, Modifier.weight(0.45f), style = MaterialTheme.typography.bodySmall, color = cs.onSurfaceVariant)
        Text(text, Modifier.weight(0.55f), style = MaterialTheme.typography.bodySmall, color = color)
    }
}

@Composable fun Check(label: String, ok: Boolean?, onFix: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Surface(
            modifier = Modifier.size(24.dp),
            color = when (ok) {
                true -> cs.primaryContainer
                false -> cs.errorContainer
                null -> cs.surfaceContainerHighest
            },
            shape = CircleShape,
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text(
                    when (ok) { true -> "✓"; false -> "!"; null -> "?" },
                    style = MaterialTheme.typography.labelMedium,
                    color = when (ok) { true -> cs.onPrimaryContainer; false -> cs.onErrorContainer; null -> cs.onSurfaceVariant },
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // The Fix button appears for both false and null and is hidden only when ok is true.
        if (ok != true) TextButton(onClick = onFix) { Text("Fix") }
    }
}

@Composable fun Toggle(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // The switch does not flip on its own: onChange receives the requested value, and the
        // caller must pass it back as on.
        Switch(checked = on, onCheckedChange = onChange)
    }
}

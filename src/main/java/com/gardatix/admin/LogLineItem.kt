/*
 * Draws the log line at the given index in small monospace text, at 10sp with a 12sp line height.
 */
package com.gardatix.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.LogLineItem(items: List<String>, index: Int) {
    Text(items[index], fontSize = 10.sp, fontFamily = FontFamily.Monospace, lineHeight = 12.sp)
}

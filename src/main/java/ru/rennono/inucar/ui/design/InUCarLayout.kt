/*
 * Holds fixed dp sizes and one unitless float as read-only constants; nothing here is computed or
 * changed at runtime.
 */
package ru.rennono.inucar.ui.design

import androidx.compose.ui.unit.dp

internal object InUCarLayout {
    val minimumTarget = 48.dp
    val primaryTarget = 52.dp
    val contentMaxWidth = 700.dp
    val wideThreshold = 820.dp
    val tableThreshold = 1_080.dp
    val sidebarWidth = 330.dp
    val fieldWideThreshold = 668.dp
    val fieldTableThreshold = 1_000.dp
    val entryMinimumWidth = 300.dp
    val tabShelfHeight = 64.dp
    const val verticalFontScale = 1.35f
}

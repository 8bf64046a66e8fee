package ru.rennono.inucar.ui.design

import androidx.compose.ui.unit.dp

/**
 * These dimensions scale with density; font scaling does not change them.
 */
internal object InUCarLayout {
    /**
     * 48.dp is the Material minimum touch target; keep tappable controls at or above it.
     */
    val MinimumTarget = 48.dp
    val PrimaryTarget = 52.dp
    val ContentMaxWidth = 700.dp
    val WideThreshold = 820.dp
    val TableThreshold = 1_080.dp
    val SidebarWidth = 330.dp
    val FieldWideThreshold = 668.dp
    val FieldTableThreshold = 1_000.dp
    val EntryMinimumWidth = 300.dp
    val TabShelfHeight = 64.dp
    const val VerticalFontScale = 1.35f
}

/*
 * Carries flags, an optional caption with its color, and three composable slots. documents and
 * journal each take a string and a callback, while gate also takes two nested composables. By
 * default the section is available and retryCaption does nothing.
 */
package ru.rennono.inucar.feature.garage

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import ru.rennono.inucar.ui.design.InUCarPalette

class GaragePapers(
    val locked: Boolean,
    val caption: String?,
    val documents: @Composable (String, () -> Unit) -> Unit,
    val journal: @Composable (String, () -> Unit) -> Unit,
    val gate: @Composable (String, () -> Unit, @Composable () -> Unit, @Composable () -> Unit) -> Unit,
    val temporarilyUnavailable: Boolean = false,
    val captionColor: Color = InUCarPalette.secondaryText,
    val retryCaption: () -> Unit = {},
)

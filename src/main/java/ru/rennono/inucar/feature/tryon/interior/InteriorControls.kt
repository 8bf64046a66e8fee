/*
 * Shared composables for the interior try-on screen: a heading marked for accessibility, a
 * secondary caption, and a generic grid of options. The grid reads the available width and the
 * font scale, picks a column count, splits the options into rows of that size and gives every cell
 * an equal share of the row width.
 */
package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.inUCarBrandText

/**
 * The display flag only switches between the display and title styles; the heading semantics let
 * screen readers jump between headings.
 */
@Composable
internal fun InteriorHeading(
    text: String,
    display: Boolean = false,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier.semantics { heading() },
        style = if (display) InUCarType.display else InUCarType.title,
        color = InUCarPalette.primaryText,
    )
}

@Composable
internal fun InteriorCaption(
    text: String,
    modifier: Modifier = Modifier,
) {
    // The caption text is passed through inUCarBrandText before it is shown.
    Text(
        text = inUCarBrandText(text),
        modifier = modifier,
        style = InUCarType.support,
        color = InUCarPalette.secondaryText,
    )
}

@Composable
internal fun <T> InteriorGrid(
    options: List<T>,
    columns: Int,
    minWidth: Dp = 88.dp,
    content: @Composable (T, Modifier) -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val fontScale = LocalDensity.current.fontScale
        // Large font scales fall back to a single column; otherwise fit as many
        // columns of at least minWidth as the width allows, capped at columns.
        val resolvedColumns = if (fontScale >= InUCarLayout.verticalFontScale) {
            1
        } else {
            // Fitting n cells takes n·minWidth plus (n−1) gaps, which rearranges to this quotient;
            // for example, with 320dp width, minWidth 88dp and an 8dp gap, 328/96 ≈ 3.4 truncates
            // to 3. coerceAtLeast keeps the count at least 1, which chunked needs.
            minOf(
                columns,
                ((maxWidth + InUCarSpacing.s) / (minWidth + InUCarSpacing.s))
                    .toInt()
                    .coerceAtLeast(1),
            )
        }
        Column(
            Modifier
                .fillMaxWidth()
                .selectableGroup(),
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
        ) {
            // The last row may be shorter than the rest, and an empty options list draws no rows.
            options.chunked(resolvedColumns).forEach { row ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { option ->
                        content(option, Modifier.weight(1f))
                    }
                    // Spacers pad a short last row so its cells match the width of full rows; for
                    // example, 5 options in 3 columns leave 2 cells and 1 spacer.
                    repeat(resolvedColumns - row.size) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

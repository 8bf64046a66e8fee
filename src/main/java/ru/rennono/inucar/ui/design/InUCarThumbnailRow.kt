/*
 * Renders a list entry that pairs a decorative thumbnail with a block of text, choosing between a
 * stacked and a side-by-side layout. The public composable reads the available width and the font
 * scale, then places the private Thumbnail and ThumbnailText helpers in a Column or a Row. The
 * thumbnail is removed from accessibility, so screen readers reach only the merged text block.
 * That block announces changes politely while a busy label is present.
 */
package ru.rennono.inucar.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun InUCarThumbnailRow(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    badge: String? = null,
    detail: String? = null,
    busyLabel: String? = null,
    thumbnail: @Composable () -> Unit
) {
    // BoxWithConstraints supplies maxWidth for the layout choice. The padding is vertical only, so
    // it does not reduce that width. The traversal group keeps this entry's children together when
    // read in order.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = InUCarSpacing.xs)
            .semantics { isTraversalGroup = true }
    ) {
        // Stack vertically for large font scales or narrow widths
        val useColumn = LocalDensity.current.fontScale >= InUCarLayout.verticalFontScale || maxWidth < InUCarLayout.entryMinimumWidth
        // Either condition alone selects the column. A font scale exactly equal to the threshold
        // also counts, because the check uses >=.
        if (useColumn) {
            // When stacked, the thumbnail becomes a full-width banner of fixed 180dp height above
            // the text.
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m)) {
                Thumbnail(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(180.dp),
                    content = thumbnail
                )
                ThumbnailText(title, subtitle, badge, detail, busyLabel)
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Thumbnail(
                    modifier = Modifier.size(72.dp),
                    content = thumbnail
                )
                // weight(1f) gives the text whatever width remains after the 72dp thumbnail and
                // the spacing. Long text therefore wraps instead of pushing the thumbnail out of
                // the row.
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart
                ) {
                    ThumbnailText(title, subtitle, badge, detail, busyLabel)
                }
            }
        }
    }
}

@Composable
private fun Thumbnail(
    modifier: Modifier,
    content: @Composable () -> Unit
) {
    val shape = RoundedCornerShape(InUCarRadius.control)
    // Clipping comes before the background so the fill follows the rounded corners, and the border
    // reuses the same shape. clearAndSetSemantics discards whatever semantics the caller's content
    // declares, so the thumbnail never adds an accessibility node.
    Box(
        modifier = modifier
            .clip(shape)
            .background(InUCarPalette.raised)
            .border(
                width = 1.dp,
                color = InUCarPalette.controlBorder(LocalInUCarIncreasedContrast.current),
                shape = shape
            )
            .clearAndSetSemantics { hideFromAccessibility() },
        contentAlignment = Alignment.Center
    ) { content() }
}

@Composable
private fun ThumbnailText(
    title: String,
    subtitle: String?,
    badge: String?,
    detail: String?,
    busyLabel: String?
) {
    // mergeDescendants turns all texts into one focusable node, read as title, subtitle, badge,
    // detail, then busy label.
    Column(
        modifier = Modifier.semantics(mergeDescendants = true) {
            // The live region is set only while busyLabel is non-null. Once it becomes null the
            // property is left unset, and updates stop being announced.
            if (busyLabel != null) liveRegion = LiveRegionMode.Polite
        },
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)
    ) {
        Text(title, style = InUCarType.heading, color = InUCarPalette.primaryText)
        // A null optional string places no child. spacedBy only inserts gaps between placed
        // children, so an absent line leaves no empty space.
        subtitle?.let { Text(it, style = InUCarType.label, color = InUCarPalette.secondaryText) }
        badge?.let {
            Text(
                it,
                style = InUCarType.label.copy(fontWeight = FontWeight.Bold),
                color = InUCarPalette.gold
            )
        }
        detail?.let { Text(it, style = InUCarType.label, color = InUCarPalette.secondaryText) }
        busyLabel?.let {
            Row(
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The spinner is hidden from accessibility, so only the busy label's text is
                // spoken for this row.
                InUCarSpinner(Modifier.size(20.dp).clearAndSetSemantics { hideFromAccessibility() })
                Text(it, style = InUCarType.support, color = InUCarPalette.secondaryText)
            }
        }
    }
}

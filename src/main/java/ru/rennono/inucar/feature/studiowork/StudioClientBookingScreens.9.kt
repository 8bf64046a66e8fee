package ru.rennono.inucar.feature.studiowork

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

// Summary row of the studio client screen: the order total and count on one side,
// a progress ring with its label and caption on the other.
@Composable
private fun FlowRowScope.StudioClientSummaryRow(
    context: Context,
    orders: List<StudioOrder>,
    progressText: String,
    progressCaption: String,
    completedCount: Int,
) {
    Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
        Text(
            stringResource(R.string.sw_car_order_sum),
            color = InUCarPalette.secondaryText,
            style = InUCarType.support,
        )
        // Totals are summed as Long so that many orders can't overflow Int before they are
        // formatted as rubles.
        Text(
            rubles(context, orders.sumOf { it.totalRubles.toLong() }),
            color = InUCarPalette.gold,
            style = InUCarType.dataLarge,
        )
        Text(
            studioOrdersCount(orders.size),
            color = InUCarPalette.secondaryText,
            style = InUCarType.label,
        )
    }
    // The ring, its label and the caption are merged into one accessibility item and read
    // together.
    Column(
        modifier = Modifier.semantics(mergeDescendants = true) {},
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
    ) {
        // With large font scales the label doesn't fit inside the ring, so it goes below it.
        val largeFont = LocalDensity.current.fontScale >= 1.35f
        Box(modifier = Modifier.size(72.dp), contentAlignment = Alignment.Center) {
            // An empty order list gives 0 instead of 0/0, which would be NaN; 3 completed of 4
            // orders draws 0.75 of the ring. The ring is hidden from accessibility because the
            // progress text and caption already carry the same information.
            CircularProgressIndicator(
                progress = {
                    if (orders.isEmpty()) 0f else completedCount.toFloat() / orders.size
                },
                modifier = Modifier
                    .fillMaxSize()
                    .clearAndSetSemantics { hideFromAccessibility() },
                color = InUCarPalette.gold,
                strokeWidth = InUCarSpacing.s,
                trackColor = InUCarPalette.separator,
            )
            // Only one of the two progress labels is ever shown, inside the ring or below it,
            // depending on largeFont.
            if (!largeFont) {
                Text(progressText, style = InUCarType.dataMedium)
            }
        }
        if (largeFont) {
            Text(progressText, style = InUCarType.dataMedium)
        }
        Text(progressCaption, color = InUCarPalette.secondaryText, style = InUCarType.label)
    }
}

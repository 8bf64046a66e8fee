/*
 * Shows a client's registry row and, when both spend figures are positive, a progress bar of that
 * spend against the top spend. The client's cars come from the map under the lowercased client id,
 * or an empty list if the id is absent.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing

@Composable
internal fun ColumnScope.StudioClientStats(
    client: StudioClient,
    carsByClient: Map<String, List<StudioCar>>,
    orders: List<StudioOrder>,
    spend: Long,
    topSpend: Long,
) {
    StudioClientRegistryRow(client, carsByClient[client.id.lowercase()].orEmpty(), orders.size, spend)
    // A zero topSpend would divide by zero, and a zero spend draws no bar.
    if (spend > 0 && topSpend > 0) {
        // For example, a spend of 250 against a topSpend of 1000 fills a quarter of the bar.
        LinearProgressIndicator(
            progress = { (spend.toDouble() / topSpend).toFloat() },
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 52.dp + InUCarSpacing.m)
                .semantics { hideFromAccessibility() },
            color = InUCarPalette.gold, trackColor = InUCarPalette.raised,
        )
    }
}

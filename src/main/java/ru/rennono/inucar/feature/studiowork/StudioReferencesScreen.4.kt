/*
 * Renders the studio's service reference list as grouped cards, each headed by a price summary and
 * a bar placing the group's price span on a scale shared by all groups. StudioServicesContent
 * takes the highest price across every service once and passes it to each group's header, which
 * formats its own range and draws the bar through StudioServicePriceBar. An empty list shows a
 * prompt whose fill action asks the workspace for starter services and stores the value its
 * callback returns. Tapping a row passes that service's id to onSelect.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

@Composable
private fun StudioServicesContent(
    workspace: StudioWorkspaceState,
    highlighted: Boolean,
    onSelect: (String) -> Unit
) {
    val list = workspace.services
    var addedStarters by remember { mutableStateOf<Int?>(null) }

    LazyColumn(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.l)) {
        if (list.isEmpty()) {
            item {
                StudioReferenceEmpty(
                    text = stringResource(R.string.sw_services_empty),
                    onFill = { workspace.fillStarterServices(list, false) { addedStarters = it } }
                )
            }
        } else {
            val groups = workspace.serviceGroups(list)
            // A null overall range becomes 0, which makes every header skip its bar.
            val overallMax = StudioServiceRange(list)?.last ?: 0L
            items(groups) { group ->
                val range = StudioServiceRange(group.services)
                StudioCard {
                    StudioServicePriceHeader(range, overallMax)
                    for (service in group.services) {
                        HorizontalDivider(color = InUCarPalette.separator)
                        // Each row gets its group's top price, or null when the group has no
                        // range.
                        StudioReferenceServiceRow(service, highlighted, range?.last) {
                            onSelect(service.id)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun StudioServicePriceHeader(range: LongRange?, overallMax: Long) {
    // An unpriced group shows only a label, with no amount and no bar.
    if (range == null) {
        Text(text = stringResource(R.string.sw_service_group_unpriced), color = InUCarPalette.secondaryText, style = InUCarType.label)
        return
    }
    val fromValue = range.first
    val toValue = range.last
    // Equal bounds print a single ruble amount; otherwise the lower amount is combined with the
    // ruble-formatted upper amount through the range string.
    val priceText = if (fromValue == toValue) {
        stringResource(R.string.sw_rubles, studioServiceAmount(toValue))
    } else {
        stringResource(R.string.sw_service_range, studioServiceAmount(fromValue), stringResource(R.string.sw_rubles, studioServiceAmount(toValue)))
    }
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)
    ) {
        Text(
            text = stringResource(R.string.sw_service_price_range),
            modifier = Modifier.padding(end = InUCarSpacing.s),
            color = InUCarPalette.secondaryText,
            style = InUCarType.label
        )
        Text(
            text = priceText,
            color = InUCarPalette.gold,
            style = InUCarType.dataMedium
        )
    }
    // A maximum that is not positive gives no shared scale, so the bar is left out.
    if (overallMax > 0L) {
        StudioServicePriceBar(
            start = studioServicePriceFraction(range.first, overallMax),
            end = studioServicePriceFraction(range.last, overallMax),
            height = InUCarSpacing.s,
            showPoint = true
        )
    }
}

@Composable
private fun StudioServicePriceBar(start: Float, end: Float, height: Dp, showPoint: Boolean = false) {
    Canvas(modifier = Modifier
        .fillMaxWidth()
        .height(height)) {
        // Half the height gives both the track and the filled segment fully rounded ends.
        val radius = size.height / 2
        drawRoundRect(color = InUCarPalette.raised, cornerRadius = CornerRadius(radius))
        val offset = size.width * start
        // For example, start 0.2 and end 0.5 on a 300px track give an offset of 60 and a width of
        // 90.
        var width = (end - start) * size.width
        // A single price is still drawn as a visible dot at least as wide as the bar is tall
        if (showPoint) {
            // Equal start and end give width 0, which is raised to the bar height so a single
            // price shows as a dot, but never beyond the full track width.
            width = width.coerceAtLeast(size.height).coerceAtMost(size.width)
        }
        if (width > 0f) {
            // A widened dot near the right end could run past the track, so its offset is pulled
            // back: an offset of 300 with width 8 on a 300px track becomes 292.
            val clampedOffset = offset.coerceAtMost(size.width - width)
            // The corner radius is capped at half the segment width so narrow segments keep a
            // valid rounded shape.
            drawRoundRect(color = InUCarPalette.gold, topLeft = Offset(clampedOffset, 0f), size = Size(width, size.height), cornerRadius = CornerRadius(radius.coerceAtMost(width / 2)))
        }
    }
}

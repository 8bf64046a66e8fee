package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

@Composable
private fun StudioReferenceServiceRow(
    service: StudioService,
    enabled: Boolean,
    groupMax: Long? = null,
    onClick: () -> Unit
) {
    // The minimum height keeps the tap target usable even when the text is short.
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(min = InUCarLayout.minimumTarget)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(vertical = InUCarSpacing.s),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)
    ) {
        // Name and price sit at opposite ends; when both don't fit, the price wraps to its own
        // line.
        FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
            Text(
                text = studioServiceDisplayName(service.name),
                style = InUCarType.body,
                modifier = Modifier.padding(end = InUCarSpacing.s)
            )
            val priceLabel = studioPriceLabel(service)
            // A missing price is drawn in the secondary colour, so an unpriced service reads
            // differently from a priced one.
            Text(priceLabel, style = InUCarType.dataMedium, color = if (service.priceRubles == null) InUCarPalette.secondaryText else InUCarPalette.gold)
        }
        // Read once into a local so the null check below can smart-cast it and the bar uses the
        // same value that was checked.
        val rubles = service.priceRubles
        // The bar shows this price relative to the group's maximum, so it needs a known price and a positive maximum.
        if (rubles != null && rubles >= 0 && groupMax != null && groupMax > 0L) {
            // The bar always starts at zero; only its end depends on this price against the group
            // maximum.
            StudioServicePriceBar(0f, studioServicePriceFraction(rubles, groupMax), InUCarSpacing.xs)
        }
    }
}

private fun setReferencesScreenText(state: MutableState<String>, s: String) { state.value = s }

private fun setServicesContentIndex(state: MutableState<Int?>, integer: Int?) { state.value = integer }

private fun setEditorText(state: MutableState<String>, s: String) { state.value = s }

private fun setEditorText2(state: MutableState<String>, s: String) { state.value = s }

private fun setEditorText3(state: MutableState<String>, s: String) { state.value = s }

private fun setArticlesText6(state: MutableState<String>, s: String) { state.value = s }

private fun setArticlesText9(state: MutableState<String>, s: String) { state.value = s }

private fun setArticlesText12(state: MutableState<String>, s: String) { state.value = s }

private fun setArticlesText14(state: MutableState<String>, s: String) { state.value = s }

private fun setPickerText2(state: MutableState<String>, s: String) { state.value = s }

private fun setPickerText5(state: MutableState<String>, s: String) { state.value = s }

private fun setPickerText8(state: MutableState<String>, s: String) { state.value = s }

private fun pickServiceLine(function: (StudioOrderLine) -> Unit, service: StudioService) { function(studioServiceLine(service)) }

/**
 * The picker text is read at call time, not when the callback was created.
 */
private fun pickServiceWithPrice(function: (StudioOrderLine, String, Long?) -> Unit, line: StudioOrderLine, l: Long?, state: MutableState<String>) { function(line, pickerText(state), l) }

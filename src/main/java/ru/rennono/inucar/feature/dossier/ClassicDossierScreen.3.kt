/*
 * Draws one section per key, in list order, inside a flow row, giving each section a fixed column
 * width. Each section's state is read from shared mutable holders. Its callbacks write back into
 * those same holders (pending key, retry key, insurance counter, expanded flags), or start a
 * reload on the given coroutine scope.
 */
package ru.rennono.inucar.feature.dossier

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.garage.MarketPriceStore
import ru.rennono.inucar.feature.garage.MarketSubject

// Lays out one section per key in the flow row, wiring up each section's expand,
// reload, manual-check, retry and insurance actions.
@Composable
private fun FlowRowScope.ClassicSections(
    sectionKeys: List<String>,
    sectionNumbers: Map<String, Int>,
    data: Map<String, JsonObject>,
    columnWidth: Dp,
    selectedKey: MutableState<String>,
    marketValueLoaded: MutableState<Boolean>,
    expandedSet: MutableState<Set<String>>,
    insuranceEnabled: MutableState<Boolean>,
    insuranceCount: MutableIntState,
    pendingKey: MutableState<String>,
    retryKey: MutableState<String>,
    editable: Boolean,
    marketValueExpanded: MutableState<Boolean>,
    finesExpanded: MutableState<Boolean>,
    hidden: Set<String>,
    dossier: JsonObject?,
    subject: MarketSubject?,
    store: MarketPriceStore,
    records: LocalRecords,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    readError: MutableState<String>,
) {
    sectionKeys.forEach { sectionKey ->
        key(sectionKey) {
            // Every key in the list must have an entry in the number map, because getValue throws
            // when one is missing.
            val number = sectionNumbers.getValue(sectionKey)
            val raw = data[sectionKey]
            val status = classicStatus(data, selectedKey, marketValueLoaded, expandedSet, sectionKey)
            val modifier = Modifier.width(columnWidth)
            // Only the market value and fines sections get an expand action; every other section
            // gets null.
            val onExpand = when (sectionKey) {
                "marketValue" -> ({ setMarketValueExpanded(marketValueExpanded, true) })
                "fines" -> ({ setFinesExpanded(finesExpanded, true) })
                else -> null
            }
            // The && binds before the ||. Any section can reload when a dossier exists, and the
            // market value section can also reload with only a subject.
            val onLoad = if (dossier != null || sectionKey == "marketValue" && subject != null) ({ scope.readAgain(selectedKey, expandedSet, dossier, records, subject, loading, store, readError, sectionKey) }) else null
            val manual = editable && classicManualChecks.containsKey(sectionKey)
            // A missing section or status gives null, which is not in the set, so no check action
            // is offered.
            val onCheck = if (manual && data[sectionKey]?.textAt("status") in setOf("limited", "quota")) ({ pendingKey.value = sectionKey }) else null
            val onEdit = if (editable) ({ retryKey.value = sectionKey }) else null
            // The market value section counts as selected whenever its value has loaded, whatever
            // the current selection is.
            val selected = currentSelection(selectedKey) == sectionKey || sectionKey == "marketValue" && isMarketValueLoaded(marketValueLoaded)
            val open = currentSelection(selectedKey) != null || sectionKey == "marketValue" && isMarketValueLoaded(marketValueLoaded)
            val expanded = sectionKey in expandedSet.value
            // Each tap raises the shared counter by one.
            val onInsurance = if (sectionKey == "insurance" && isInsuranceEnabled(insuranceEnabled)) ({ insuranceCount.value += 1 }) else null
            ClassicSection(
                sectionKey,
                number,
                raw,
                status,
                modifier,
                onExpand,
                onLoad,
                onCheck,
                onEdit,
                hidden,
                selected,
                open,
                expanded,
                onInsurance,
            )
        }
    }
}

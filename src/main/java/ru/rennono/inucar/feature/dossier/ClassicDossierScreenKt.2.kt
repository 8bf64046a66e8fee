/*
 * Draws the body of a classic vehicle dossier into the caller's column. It shows a header, an
 * identity block with the vehicle name and masked VIN, an optional offline banner, a summary card,
 * and then a grid of per-source cards grouped by section. The cards are driven by the `shown` map;
 * `shownCache` decides the offline message and which cards are marked as cached. The grid switches
 * between one and two card columns depending on the available width and the font scale.
 */
package ru.rennono.inucar.feature.dossier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import ru.rennono.inucar.R
import ru.rennono.inucar.data.VehicleInfo
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.garage.MarketPriceStore
import ru.rennono.inucar.feature.garage.MarketSubject
import ru.rennono.inucar.feature.garage.maskedOwnerVin
import ru.rennono.inucar.ui.GarageDesignHeader
import ru.rennono.inucar.ui.vehicleName
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

/**
 * As a `ColumnScope` extension, its children are emitted straight into the caller's column, so
 * their vertical order is the order of the calls below.
 */
@Composable
private fun ColumnScope.classicDossierPageContent(
    title: Int,
    onAddClick: () -> Unit,
    isOffline: Boolean,
    shownCache: Map<String, JsonObject>,
    summary: ClassicSummary,
    canEdit: Boolean,
    selected: VehicleInfo?,
    marketSubject: MarketSubject?,
    selectedVin: String?,
    vinReport: JsonObject?,
    shown: Map<String, JsonObject>,
    loaded: MutableState<Map<String, JsonObject>>,
    errors: MutableState<Map<String, Throwable?>>,
    scope: CoroutineScope,
    records: LocalRecords?,
    loading: MutableState<Set<String>>,
    priceStore: MarketPriceStore,
    cachedAfterFailure: Boolean,
    feed: MutableState<JsonObject?>,
    requestedKinds: Set<String>,
    dossierPriceRetryGeneration: MutableIntState,
    autoLoaded: MutableState<Set<String>>,
    dossierFeedReloadKey: MutableState<Long>,
    gosReloadKey: MutableState<Long>,
    dossierFeedRetryGeneration: MutableState<Int>,
    dossierDtpRetryGeneration: MutableState<Int>,
    dtp: MutableState<JsonObject?>,
) {
    GarageDesignHeader(title, onAddClick)
    Column(
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        // The stamp label reads as "my car" only when `canEdit` is true, and otherwise falls back
        // to the future-garage title.
        Text(
            stringResource(if (canEdit) R.string.volna4_dossier_my_car else R.string.garage_future_title),
            color = InUCarPalette.goldLight,
            style = InUCarType.stamp,
        )
        // Prefers the selected vehicle's name and otherwise joins make, model and year with " · ",
        // so make "A", model "B" and year 2020 become "A · B · 2020". If there is neither a
        // selected vehicle nor a market subject, the title row is omitted.
        val name = selected?.let { vehicleName(it) }
            ?: marketSubject?.let { listOf(it.make, it.model, it.year).joinToString(" · ") }
        if (name != null) {
            Text(
                name,
                modifier = Modifier.semantics { heading() },
                style = InUCarType.title,
            )
        }
        // `selectedVin` wins over the VIN inside the report, and a null or blank result hides the
        // VIN row entirely.
        val reportVin = selectedVin ?: vinReport?.textAt("vin")
        if (!reportVin.isNullOrBlank()) {
            val maskedVinDescription = stringResource(R.string.volna4_dossier_masked_vin)
            // The visible text is the masked VIN, while the semantics are replaced so screen
            // readers announce only the fixed description instead of the masked characters.
            Text(
                reportVin.maskedOwnerVin(),
                modifier = Modifier.clearAndSetSemantics {
                    contentDescription = maskedVinDescription
                },
                color = InUCarPalette.secondaryText,
                style = InUCarType.dataSmall,
            )
        }
    }
    // When offline, the banner shows the local-only message if no cached entries are shown, and
    // the cached-after-failure message otherwise.
    if (isOffline) {
        InUCarState(
            InUCarStateKind.Offline,
            stringResource(if (shownCache.isEmpty()) R.string.offline_local else R.string.garage_classic_cached_after_failure),
        )
    }
    Text(
        stringResource(R.string.volna4_dossier_databases),
        modifier = Modifier.semantics { heading() },
        style = InUCarType.heading,
    )
    ClassicSummaryCard(summary)
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val gap = InUCarSpacing.m
        // This is the minimum width for two cards side by side: two entry minimums plus one gap.
        // For example, with a 160.dp minimum and a 16.dp gap, two columns need at least 336.dp.
        val oneCompactColumnWidth = 2 * InUCarLayout.entryMinimumWidth + gap
        // Two columns only when both fit and the font is not scaled up too far.
        val doubleScaleColumn = maxWidth >= oneCompactColumnWidth &&
            LocalDensity.current.fontScale < 1.35f
        // In two-column mode each card takes half of the width left after the single gap, so
        // 360.dp with a 16.dp gap gives 172.dp cards.
        val columnWidth = if (doubleScaleColumn) (maxWidth - gap) / 2 else maxWidth
        Column(
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.l),
            horizontalAlignment = Alignment.Start,
        ) {
            // Groups are drawn in the declared order of `classicSectionGroups`, each keeping only
            // the kinds present in `shown`. A group with no present kinds produces no output at
            // all, not even its heading.
            classicSectionGroups.forEach { group ->
                val kinds = group.kinds.filter { it in shown }
                if (kinds.isEmpty()) return@forEach
                // Keying by group keeps each group's composition tied to that group when earlier
                // groups appear or vanish.
                key(group) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(gap),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Group headings are shown only when many sources are listed.
                        group.title?.takeIf { shown.size > 6 }?.let {
                            Text(
                                stringResource(it),
                                modifier = Modifier.semantics { heading() },
                                style = InUCarType.heading,
                            )
                        }
                        // `maxItemsInEachRow` is aligned with `columnWidth`, so two cards plus one
                        // gap exactly fill a row in two-column mode.
                        FlowRow(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(gap),
                            verticalArrangement = Arrangement.spacedBy(gap),
                            maxItemsInEachRow = if (doubleScaleColumn) 2 else 1,
                        ) {
                            kinds.forEach { kind ->
                                val entry = shown.getValue(kind)
                                // The "gibdd" entry gets the check workflow instead of a plain
                                // card. Its VIN comes only from `vinReport`, not from
                                // `selectedVin`.
                                if (kind == "gibdd") {
                                    PremiumCheckWorkflow(
                                        gosReloadKey = gosReloadKey,
                                        reportVin = vinReport?.textAt("vin"),
                                        report = entry,
                                        modifier = Modifier.width(columnWidth),
                                    )
                                } else {
                                    // The cached flag uses reference identity, so a card counts as
                                    // cached only when the shown entry is the very object held in
                                    // `shownCache`, not an equal copy. Every card gets the same
                                    // cached caption, chosen by `cachedAfterFailure`.
                                    SourceCard(
                                        kind,
                                        entry,
                                        shownCache[kind] === entry,
                                        Modifier.width(columnWidth),
                                        cachedText = stringResource(
                                            if (cachedAfterFailure) {
                                                R.string.garage_classic_cached_after_failure
                                            } else {
                                                R.string.volna4_dossier_fixed_timestamp
                                            },
                                        ),
                                        absenceText = absenceCopy(kind, entry),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

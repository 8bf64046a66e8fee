/*
 * Builds the classic dossier page as a Compose column. It shows a header with a back action, a
 * stamp telling an owned car from a prospective one, and the vehicle name, taken from the vehicle
 * or else from the market subject's make, model and year joined by " · ". Below come a masked VIN,
 * an offline notice, the summary card and then one card per visible section kind. Kinds come from
 * classicSectionGroups and are kept only if present in visibleSections, and each card's status,
 * rows and message are derived from the stored JSON for its kind. Re-reads are gated on busyKind
 * being null, so only one runs at a time.
 */
package ru.rennono.inucar.feature.dossier

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import ru.rennono.inucar.R
import ru.rennono.inucar.data.VehicleInfo
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.garage.MarketPriceStore
import ru.rennono.inucar.feature.garage.MarketSnapshot
import ru.rennono.inucar.feature.garage.MarketSubject
import ru.rennono.inucar.feature.garage.maskedOwnerVin
import ru.rennono.inucar.ui.GarageDesignHeader
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.vehicleName

// The classic dossier page: the vehicle, the summary and one card per visible source, grouped.
@Composable
internal fun ClassicDossierColumn(
    title: Int,
    onBack: () -> Unit,
    offline: Boolean,
    stored: Map<String, JsonObject>,
    summary: ClassicSummary,
    ownedCheck: Boolean,
    vehicle: VehicleInfo?,
    vin: String?,
    subject: MarketSubject?,
    scope: CoroutineScope,
    local: LocalRecords,
    current: JsonObject?,
    visibleSections: Map<String, Int>,
    onOpenMarket: () -> Unit,
    onOpenFines: () -> Unit,
    failedKinds: Set<String>,
    setReloaded: (JsonObject?) -> Unit,
    setSnapshot: (MarketSnapshot?) -> Unit,
    store: MarketPriceStore,
    canManuallyEdit: Boolean,
    marketLoading: Boolean,
    onManual: (String) -> Unit,
    onImport: (String) -> Unit,
    busyKind: String?,
    policyImportFailed: Boolean,
    onRetryPolicy: () -> Unit,
    fineKeys: Set<String>,
    setBusyKind: (String?) -> Unit,
    setFailed: (Set<String>) -> Unit,
) {
    // Read once here and handed to every section card.
    val haptics = LocalHapticFeedback.current
    GarageDesignHeader(title, onBack)
    Text(
        stringResource(if (ownedCheck) R.string.volna4_dossier_my_car else R.string.garage_future_title),
        color = InUCarPalette.goldLight,
        style = InUCarType.stamp,
    )
    (vehicle?.let(::vehicleName) ?: subject?.let { listOf(it.make, it.model, it.year).joinToString(" · ") })
        ?.let { Text(it, Modifier.semantics { heading() }, style = InUCarType.title) }
    (vin ?: current?.textAt("vin"))?.takeIf { it.isNotBlank() }?.let {
        // The VIN comes from the vin parameter, else the current dossier's "vin" text; a blank
        // result shows no line, and the value is only ever displayed through maskedOwnerVin.
        Text(maskedOwnerVin(it), color = InUCarPalette.secondaryText, style = InUCarType.dataSmall)
    }
    // Offline only adds a notice; the cards below still render from the stored records.
    if (offline) InUCarState(InUCarStateKind.Offline, stringResource(R.string.offline_local))
    ClassicSummaryCard(summary)
    // Groups keep their declared order, and kinds inside a group keep the group's order rather
    // than the order of visibleSections.
    classicSectionGroups.forEach { group ->
        val kinds = group.kinds.filter { it in visibleSections }
        // A group with no visible kind draws nothing, not even its title; a group whose title is
        // null shows its cards without a heading.
        if (kinds.isEmpty()) return@forEach
        group.title?.let { Text(stringResource(it), Modifier.semantics { heading() }, style = InUCarType.heading) }
        kinds.forEach { kind ->
            key(kind) {
                val status = classicDossierStatus(stored, busyKind, marketLoading, failedKinds, kind)
                // The card starts expanded only when its first status is Findings;
                // rememberSaveable keeps the user's later choice, and key(kind) keeps that state
                // with its kind when the list of cards changes.
                val expanded = rememberSaveable { mutableStateOf(status == ClassicStatus.Findings) }
                // One re-read at a time; the market value can also be read from the subject alone.
                val canRead = busyKind == null && (current != null || kind == "marketValue" && subject != null)
                // The test tag names the kind, e.g. "inucar-dossier-section-fines".
                InUCarCard(Modifier.fillMaxWidth().testTag("inucar-dossier-section-$kind")) {
                    // getValue cannot miss here, because kinds were filtered to keys of
                    // visibleSections; manual check and fine import appear only when
                    // canManuallyEdit holds and the kind is in classicManualChecks.
                    ClassicSectionContent(
                        titleRes = visibleSections.getValue(kind),
                        haptics = haptics,
                        expandedState = expanded,
                        section = kind,
                        loading = busyKind == kind || kind == "marketValue" && marketLoading,
                        status = status,
                        entries = classicRows(stored[kind]),
                        value = classicStateMessage(kind, status)?.let { stringResource(it) },
                        offline = offline,
                        dossier = stored[kind],
                        lastCheckFailed = kind in failedKinds,
                        selectedFineKeys = fineKeys,
                        onCheck = if (canRead) {
                            {
                                // readAgain receives busyKind as a getter plus the setters for
                                // busy and failed kinds, so it reports progress and failures back
                                // through the caller's state.
                                readAgain(
                                    scope, { busyKind }, setBusyKind, failedKinds, setFailed, current, local,
                                    subject, setReloaded, setSnapshot, store, kind,
                                )
                            }
                        } else null,
                        onCheckMine = if (canManuallyEdit && kind in classicManualChecks) ({ onManual(kind) }) else null,
                        onDetails = when (kind) {
                            "marketValue" -> onOpenMarket
                            "fines" -> onOpenFines
                            else -> null
                        },
                        onSaveSelectedFines = if (canManuallyEdit && kind in classicManualChecks) ({ onImport(kind) }) else null,
                        writingDossier = busyKind != null,
                        onRetryWrite = if (kind == "insurance" && policyImportFailed) onRetryPolicy else null,
                    )
                }
            }
        }
    }
}

/*
 * Renders one dossier section as a collapsible card whose content depends on the check status, the
 * loading and offline flags, and the section name. Expansion lives in a MutableState owned by the
 * caller, so the header toggle and the check buttons both write to it and the caller keeps it
 * across recompositions. Each callback parameter is optional, and a null callback hides its button
 * or notice. When the card is expanded, a section note, the provider note, a conflict marker and a
 * renderer chosen by section name display the entries. Provenance and write-retry rows follow
 * whether or not the card is expanded.
 */
package ru.rennono.inucar.feature.dossier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import kotlinx.serialization.json.JsonObject
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.GarageLoadingSkeleton
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

// Body of the classic section card: header, status badge, state notices, action buttons and notes.
@Composable
internal fun ClassicSectionContent(
    titleRes: Int,
    haptics: HapticFeedback,
    expandedState: MutableState<Boolean>,
    section: String,
    loading: Boolean,
    status: ClassicStatus,
    entries: List<JsonObject>,
    value: String?,
    offline: Boolean,
    dossier: JsonObject?,
    lastCheckFailed: Boolean,
    selectedFineKeys: Set<String>,
    onCheck: (() -> Unit)?,
    onCheckMine: (() -> Unit)?,
    onDetails: (() -> Unit)?,
    onSaveSelectedFines: (() -> Unit)?,
    writingDossier: Boolean,
    onRetryWrite: (() -> Unit)?,
) {
    // The delegated property reads and writes expandedState.value, so every assignment below
    // updates the caller's state and triggers recomposition.
    var expanded by expandedState
    Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
        DossierDisclosureHeader(
            stringResource(titleRes),
            expanded
        ) { newExpanded ->
            haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
            expanded = newExpanded
        }
        // A limit result is always shown as a badge, never as a state notice.
        val stateKind = classicStateKind(status, offline).takeIf { status != ClassicStatus.Limit }
        // stateKind is null when status is Limit or when classicStateKind returns null, and then
        // the badge branch runs. When offline, the notice title is the offline label instead of
        // the status label.
        if (stateKind != null) InUCarState(
            stateKind,
            stringResource(if (offline) R.string.offline_local else status.label),
            message = value,
        ) else {
            val statusTitle = stringResource(status.label)
            val statusColor = classicStatusColor(status)
            // The polite live region lets accessibility services announce badge changes without
            // interrupting current speech.
            ClassicStatusBadge(
                statusTitle,
                statusColor,
                Modifier.semantics { liveRegion = LiveRegionMode.Polite }
            )
        }
        // The skeleton is skipped when the state notice is already of the Loading kind, so only
        // one loading indicator appears.
        if (loading && stateKind != InUCarStateKind.Loading) GarageLoadingSkeleton()

        // A cached result after a failed or unavailable check is marked as such.
        val cachedAfterFailure =
            (status == ClassicStatus.Findings &&
                dossier?.textAt("status") in setOf("unavailable", "error", "offline")) ||
                (lastCheckFailed && status != ClassicStatus.Silent)
        // The note appears in two cases. The first is Findings with a dossier status of
        // unavailable, error or offline. The second is any failed last check while the status is
        // not Silent. For example, Empty with lastCheckFailed shows the note, but Silent with
        // lastCheckFailed does not.
        if (cachedAfterFailure)
            Text(stringResource(R.string.garage_classic_cached_after_failure), style = InUCarType.label)

        // Check actions are unavailable while busy.
        if (onCheck != null) androidx.compose.foundation.layout.FlowRow(
            horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)
        ) {
            // Retry takes precedence whenever the last check failed or the status is Silent or
            // Limit. Otherwise Findings and Empty read as update, and any other status reads as
            // check. For example, Findings after a failed check shows retry.
            val checkLabel = if (lastCheckFailed || status == ClassicStatus.Silent || status == ClassicStatus.Limit) {
                R.string.retry
            } else when (status) {
                ClassicStatus.Findings,
                ClassicStatus.Empty -> R.string.garage_classic_update
                else -> R.string.garage_classic_check
            }
            // Both check buttons are disabled while writingDossier is true but stay visible.
            InUCarButton(
                stringResource(checkLabel),
                {
                    haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                    // Starting a check also expands the section.
                    expanded = true
                    onCheck()
                },
                style = InUCarButtonStyle.Text,
                enabled = !writingDossier
            )
            // The manual check sits inside the check row, so it appears only when onCheck is also
            // non-null.
            if (onCheckMine != null) InUCarButton(
                stringResource(R.string.garage_classic_check_manual),
                {
                    haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                    expanded = true
                    onCheckMine()
                },
                style = InUCarButtonStyle.Text,
                enabled = !writingDossier
            )
        }
        // The label is the valuation-details string only for the marketValue section and the fines
        // string for every other section.
        if (onDetails != null) InUCarButton(
            stringResource(
                if (section == "marketValue") R.string.garage_valuation_details
                else R.string.garage_classic_fines
            ),
            {
                haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                onDetails()
            },
            style = InUCarButtonStyle.Text
        )
        // This note does not depend on expansion. It also appears when the dossier itself reports
        // limited or quota, even if status is not Limit.
        if (status == ClassicStatus.Limit || dossier?.textAt("status") in setOf("limited", "quota"))
            Text(stringResource(R.string.garage_classic_limit_note))

        if (expanded) {
            // Section-specific note shown above the records.
            val rowNoteRes = when (section) {
                "ownership" -> R.string.garage_classic_owners_note
                "accidents" -> R.string.garage_classic_accidents_note
                "inspections" -> R.string.garage_classic_inspections_note
                "mileage" -> R.string.garage_classic_mileage_note
                "listings" -> R.string.garage_classic_listings_note
                "recalls" -> R.string.garage_classic_recalls_note
                else -> null
            }
            // rowNoteRes is null for sections outside the list, for example fines or theft, and
            // then no note row is drawn.
            val rowNote = rowNoteRes?.let { stringResource(it) }
            rowNote?.let { Text(it, style = InUCarType.label) }
            // Provider notes are localized and skipped when they repeat the row note or the value.
            val mobileConflict = stringResource(R.string.garage_classic_conflict)
            val providerNote = dossier?.textAt("note")?.let { localizedClassicText(it) }
                ?.takeIf { it != rowNote && it != value }
            providerNote?.let { Text(it) }
            // hasConflict is compared as the text "true". The != true check also covers a null
            // provider note, so the conflict label still appears when there is no provider note.
            if (dossier?.textAt("hasConflict") == "true" && providerNote?.contains(mobileConflict) != true)
                Text(mobileConflict, style = InUCarType.label)
            // Any section not matched here renders each entry with ClassicEntry. The conflict
            // string is passed as its state only when the dossier flags a conflict, and null
            // otherwise.
            when (section) {
                "ownership" -> ClassicOwnershipCard(entries)
                "mileage" -> ClassicMileageCard(entries)
                "listings" -> ClassicListingsCard(entries)
                "accidents",
                "inspections",
                "restrictions",
                "liens",
                "theft" -> ClassicHistoryRows(entries)
                "fines" -> ClassicFineRows(entries, selectedFineKeys)
                else -> entries.forEach { item ->
                    ClassicEntry(item, state = mobileConflict.takeIf { dossier?.textAt("hasConflict") == "true" })
                }
            }
            // The offer note is shown only for listings that have at least one entry.
            if (section == "listings" && entries.isNotEmpty()) Text(stringResource(R.string.garage_classic_offer_note))
            // Because this button sits inside the expanded block, saving selected fines is
            // reachable only while the card is open.
            if (onSaveSelectedFines != null) InUCarButton(
                stringResource(R.string.garage_dossier_import_action),
                {
                    haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                    onSaveSelectedFines()
                },
                style = InUCarButtonStyle.Text,
                enabled = !writingDossier
            )

        }
        // If dossierProvenanceLabel returns null for a present provenance object, the no-date
        // string is shown instead.
        dossier?.objectAt("provenance")?.let { provenance ->
            Text(
                dossierProvenanceLabel(provenance) ?: stringResource(R.string.garage_check_no_date),
                style = InUCarType.label
            )
        }
        // This error notice is independent of writingDossier and expansion, and its retry action
        // invokes the same onRetryWrite callback.
        onRetryWrite?.let {
            InUCarState(
                InUCarStateKind.Error,
                stringResource(R.string.garage_write_error),
                action = InUCarStateAction(stringResource(R.string.retry)) {
                    haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                    it()
                }
            )
        }
    }
}

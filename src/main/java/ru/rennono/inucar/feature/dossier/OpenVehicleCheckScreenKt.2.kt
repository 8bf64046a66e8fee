/*
 * Draws the body of a vehicle check screen. Nearly all of its state comes in from the caller as
 * MutableState holders, and this function mostly hands them on to child composables that read and
 * write them. The VIN field and the check card appear only when showReport is true, and the field
 * also needs canEdit. Below them sit at most one status placeholder chosen from result and
 * session, then the current record's evidence, the history list and a delete-failure message, in
 * that order.
 */
package ru.rennono.inucar.feature.dossier

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import kotlinx.coroutines.CoroutineScope
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.GarageDesignHeader
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

// Основное содержимое экрана проверки: поле VIN, карточка проверки, состояния
// ошибки, загрузки и пустоты, последняя запись и история.
@Composable
internal fun OpenVehicleCheckScreenContent(
    purpose: CheckPurpose,
    onBack: () -> Unit,
    showReport: Boolean,
    canEdit: Boolean,
    vin: MutableState<String>,
    result: Result<*>?,
    onRetry: () -> Unit,
    session: VehicleCheckSession?,
    ownCheck: Boolean,
    records: CheckScreenRecords,
    onRecordClick: (String) -> Unit,
    selectedId: MutableState<String?>,
    cardEnabled: Boolean,
    target: CheckTarget?,
    requestEnabled: Boolean,
    feedback: HapticFeedback,
    scope: CoroutineScope,
    requestKey: MutableState<Int?>,
    requestBusy: MutableState<Boolean>,
    expanded: MutableState<Boolean>,
    progress: State<Triple<VehicleCheckSession?, CheckTarget?, String?>>,
    vehicleParts: Triple<VehicleCheckSession?, CheckTarget?, String?>,
    details: CheckVehicleDetails,
    replaceKey: MutableState<Boolean>,
    shareState: MutableState<String?>,
    replaceProgress: State<suspend (CheckTarget) -> Boolean>,
    replaceBusy: MutableState<Boolean>,
    confirmState: MutableState<Boolean>,
    canShare: Boolean,
    canRetry: Boolean,
    onReport: () -> Unit,
    sheetState: MutableState<Int?>,
    evidenceExpanded: Boolean,
    deleteFailed: MutableState<Boolean>,
) {
    // The header is drawn whatever the value of showReport, so back navigation stays available
    // even when the report section is hidden.
    GarageDesignHeader(purpose.title(), onBack)
    if (showReport) {
        if (canEdit) {
            Text(
                stringResource(R.string.garage_check_sources),
                Modifier.semantics { heading() },
                style = InUCarType.heading,
            )
            // Each edit goes through cleanCheckVin before it is stored, so vin.value only ever
            // holds the cleaned text and the field shows that text back on the next recomposition.
            // Autocorrect is off and the keyboard capitalizes every character.
            OutlinedTextField(
                value = vin.value,
                onValueChange = { vin.value = cleanCheckVin(it) },
                modifier = Modifier.fillMaxWidth().testTag("inucar-report-vin-field"),
                label = { Text(stringResource(R.string.garage_vin)) },
                singleLine  = true,
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, capitalization = KeyboardCapitalization.Characters),
            )
        }
        InUCarCard(Modifier.fillMaxWidth()) {
            // Most of these arguments are passed through unchanged, so anything the card writes
            // into vin, requestKey, shareState and the other holders becomes visible here and in
            // the caller through the same state objects.
            VehicleCheckColumnContent(
                cardEnabled,
                session,
                records,
                target,
                requestEnabled,
                feedback,
                scope,
                requestKey,
                requestBusy,
                expanded,
                progress,
                vehicleParts,
                canEdit,
                vin,
                purpose,
                details,
                replaceKey,
                replaceProgress,
                replaceBusy,
                confirmState,
                shareState,
                canShare,
                canRetry,
                onReport,
                sheetState,
            )
        }
    }
    when {
        // The branches are checked in order, so a failed result shows the error with retry even
        // while a session exists. When no branch matches, no placeholder is drawn.
        result?.isFailure == true ->
            InUCarState(InUCarStateKind.Error, stringResource(R.string.error_storage),
                action = InUCarStateAction(stringResource(R.string.retry), onRetry))
        // For example, a non-null session with a null result shows loading, while a successful
        // result falls through to the empty-state check below.
        session != null && result == null ->
            InUCarState(InUCarStateKind.Loading, stringResource(R.string.garage_loading))
        // Пустая заглушка — только когда в истории нет ни одной готовой записи.
        !ownCheck && records.history.none { record -> record.ready } ->
            InUCarState(InUCarStateKind.Empty, stringResource(R.string.garage_legacy_empty))
    }
    // Evidence appears only when records.current is non-null, and the archive is null when there
    // is no session.
    records.current?.let { record ->
        VehicleCheckEvidence(record, ownCheck, session?.archive, evidenceExpanded)
    }
    // Выбор записи в истории доступен только при открытом сеансе.
    val onHistorySelect: ((String) -> Unit)? =
        if (session != null && ownCheck) ({ id: String -> selectedId.value = id }) else null
    // onRecordClick is always passed, while onHistorySelect is null unless a session exists and
    // ownCheck is true.
    VehicleCheckHistory(
        records.history,
        canEdit,
        onRecordClick,
        onHistorySelect,
    )
    // This message sits outside the when above, so it can show alongside an error, loading or
    // empty state. This function never clears deleteFailed.
    if (deleteFailed.value) {
        InUCarState(InUCarStateKind.Error, stringResource(R.string.garage_check_delete_failed))
    }
}

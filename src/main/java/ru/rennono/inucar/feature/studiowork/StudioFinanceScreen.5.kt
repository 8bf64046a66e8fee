package ru.rennono.inucar.feature.studiowork

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import java.time.LocalDate
import java.time.ZoneId
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarPalette

@Composable
private fun StudioOperationEditor(book: StudioBook, operation: StudioMoneyOperation, state: StudioWorkspaceState, onClose: () -> Unit) {
    val context = LocalContext.current
    val zoneId = ZoneId.systemDefault()
    // Keyed by the operation id, so opening a different operation starts from its own values
    // rather than the previous draft.
    val amountText = rememberSaveable(operation.id) { mutableStateOf(operation.amountRubles.toString()) }
    val dayText = rememberSaveable(operation.id) { mutableStateOf(operation.day.toString()) }
    // Only amounts from 1 up to 999 999 999 rubles are accepted.
    val amount = amountText.value.toLongOrNull()?.takeIf { it in 1L..<1_000_000_000L }
    // Order payments are never editable here, and everything is locked while a save is in
    // progress.
    val editable = state.editable && !state.busy && !operation.isOrderPayment
    // Dismissing is ignored while busy, so the dialog stays open until the pending save or delete
    // calls onClose.
    StudioFormDialog(
        title = operation.kind.label(),
        onDismiss = { if (!state.busy) onClose() },
        confirmEnabled = editable && amount != null,
        onConfirm = {
            state.editOperation(operation.id, checkNotNull(amount), LocalDate.parse(dayText.value), onClose)
        }
    ) {
        StudioOperationRow(operation, book)
        StudioField(
            amountText.value,
            { amountText.value = it.digits(9) },
            R.string.sw_staff_amount,
            KeyboardType.Number,
            editable = editable
        )
        if (operation.isOrderPayment) {
            Text(stringResource(R.string.sw_operation_payment_rule))
        } else {
            // The day is kept as ISO text so it can be saved, and is shown to the picker as
            // midnight in the device's time zone.
            StudioDateField(
                LocalDate.parse(dayText.value).atStartOfDay(zoneId).toInstant(),
                R.string.sw_operation_day,
                onChange = { dayText.value = studioDay(it, zoneId).toString() }
            )
        }
        if (operation.recurringID != null) {
            Text(stringResource(R.string.sw_operation_recurring_rule))
        }
        if (editable) {
            StudioDeleteButton(
                R.string.sw_operation_delete,
                stringResource(R.string.sw_operation_delete_title),
                true,
                stringResource(R.string.sw_operation_delete_message, context.rubles(operation.amountRubles))
            ) {
                state.removeOperation(operation.id, onClose)
            }
        }
        // Only a save failure is shown here. Other notices are left to the caller.
        if (state.notice == R.string.sw_client_save_failed) {
            Text(stringResource(R.string.sw_client_save_failed), color = InUCarPalette.danger)
        }
    }
}

/*
 * Shows a screen for entering an odometer reading and saving it through a service mutation. The
 * event id and creation time are kept with rememberSaveable, so recomposition and configuration
 * changes do not replace them. The field text lives in one saveable string state. Save is enabled
 * only while that text parses as an Int. While the mutation is running, back presses are absorbed
 * and Cancel is disabled.
 */
package ru.rennono.inucar.feature.service

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import java.time.Instant
import ru.rennono.inucar.R

private fun planText1(state: MutableState<String>): String = state.value
private fun planText4(state: MutableState<String>): String = state.value
private fun planText7(state: MutableState<String>): String = state.value
private fun planText10(state: MutableState<String>): String = state.value

private fun planFlag13(state: MutableState<Boolean>): Boolean = state.value
private fun setPlanFlag14(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun planText16(state: MutableState<String>): String = state.value

// Действия ---------------------------------------------------------------------

@Composable
internal fun ServiceMileageEditor(
    books: ServiceBooks,
    vehicleId: String?,
    currentKm: Int?,
    onBack: () -> Unit,
) {
    // Keeping the id in saveable state means each save started from this screen instance sends the
    // same eventId.
    val eventId = rememberSaveable { books.local.newId() }
    val createdAt = rememberSaveable { Instant.now().toString() }
    // When currentKm is null, the field starts empty, which leaves Save disabled.
    val km = rememberSaveable { mutableStateOf(currentKm?.toString().orEmpty()) }
    val mut = rememberServiceMutation()
    val haptic = LocalHapticFeedback.current
    val busy = mut.running

    // The empty handler is enabled only while busy, so system back does nothing during a save and
    // behaves normally otherwise.
    BackHandler(enabled = busy) {}

    ServicePage(title = stringResource(R.string.service_mark_mileage)) {
        val current = mileageText(km)
        ServiceField(
            label = R.string.service_odometer,
            value = current,
            onChange = { km.value = it },
            number = true,
        )
        ServiceNote(stringResource(R.string.service_mileage_estimate_note))
        // For example, "12500" gives 12500, while "" or "12,500" gives null and disables Save.
        val input = mileageText(km).toIntOrNull()
        ServiceSave(mutation = mut, valid = input != null) {
            // Re-read the field at click time; the button is only enabled for a valid number.
            val value = checkNotNull(mileageText(km).toIntOrNull())
            // The trailing lambda gives a Confirm haptic before onBack closes the screen.
            mut.run({ saveMileage(books, eventId, vehicleId, createdAt, value) }) {
                haptic.performHapticFeedback(HapticFeedbackType.Confirm)
                onBack()
            }
        }
        // Disabling Cancel while the mutation runs matches the blocked back gesture.
        ServiceAction(R.string.service_cancel, onClick = onBack, enabled = !mut.running)
    }
}

private fun mileageText(state: MutableState<String>): String = state.value

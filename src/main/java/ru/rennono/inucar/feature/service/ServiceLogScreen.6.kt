/*
 * Renders the edit form for one service visit. Each field is held as remembered text state, seeded
 * from the existing visit or from blank defaults, and drawn with the shared service form helpers.
 * Save passes the values to books.saveVisit through mutation.run, and its callback plays a confirm
 * haptic and calls onDone. Removal is offered only when a visit exists: it asks for confirmation
 * in a dialog, then uses books.deleteVisit through the same mutation path.
 */
package ru.rennono.inucar.feature.service

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import java.time.Instant
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarSpacing

/**
 * Longer other-works input is cut to this length by take on each edit rather than rejected.
 */
private const val MAX_VISIT_FIELD = 200
private const val MAX_VISIT_PLACE = 60

@Composable
private fun ServiceVisitEditor(
    books: ServiceBooks,
    visitId: String,
    visit: ServiceVisit?,
    vehicleId: String,
    mutation: ServiceMutation,
    onDone: () -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    // New visits start at the current instant; the value is only ever set from Instant.toString,
    // so Instant.parse below can read it back.
    var visitedAt by remember { mutableStateOf(visit?.visitedAt ?: Instant.now().toString()) }
    // Numbers stay as text so partial input can be typed; a missing mileage becomes an empty
    // string.
    var mileage by remember { mutableStateOf(visit?.mileageKm?.toString().orEmpty()) }
    var works by remember { mutableStateOf(visit?.serviceWorks.orEmpty()) }
    var otherWorks by remember { mutableStateOf(visit?.otherWorks.orEmpty()) }
    var place by remember { mutableStateOf(visit?.place.orEmpty()) }
    var costPaid by remember { mutableStateOf(visit?.costPaid?.toString().orEmpty()) }
    var removeConfirm by remember { mutableStateOf(false) }

    ServicePage {
        ServiceHeading(R.string.service_when_and_mileage)
        ServiceDate(R.string.service_date, Instant.parse(visitedAt)) {
            // The picked date is combined with the previous instant and stored back in the same
            // string form.
            visitedAt = serviceSelectedDate(Instant.parse(visitedAt), it).toString()
        }
        ServiceField(R.string.service_mileage, mileage, { mileage = it }, true)
        ServiceNote(stringResource(R.string.service_log_mileage_note))

        ServiceHeading(R.string.service_works)
        val workNames = stringArrayResource(R.array.service_work_names)
        // Selected works are kept as a comma-separated list of work codes.
        val selectedWorks = works.split(',').filter { it.isNotEmpty() }.toSet()
        // An empty works string splits to one empty entry, which the filter drops, giving no
        // selected works; toggling chip b with a selected gives a,b, and the set keeps codes
        // unique.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.S)) {
            // Names are looked up by position, so the string array must list at least as many
            // names as serviceWorks, in the same order.
            serviceWorks.forEachIndexed { index, work ->
                ServiceChoiceChip(workNames[index], work in selectedWorks) { selected ->
                    works = (if (selected) selectedWorks + work else selectedWorks - work).joinToString(",")
                }
            }
        }
        ServiceField(R.string.service_other_works, otherWorks, { otherWorks = it.take(MAX_VISIT_FIELD) }, lines = 2)

        ServiceHeading(R.string.service_where_and_cost)
        ServiceField(R.string.service_place, place, { place = it.take(MAX_VISIT_PLACE) })
        ServiceField(R.string.service_cost_paid, costPaid, { costPaid = it }, true)

        // Save is enabled only when both numeric fields pass validNumber.
        ServiceSave(mutation, mileage.validNumber() && costPaid.validNumber()) {
            // A blank mileage parses to null; costPaid is handed over as raw text.
            val mileageKm = mileage.toIntOrNull()
            mutation.run({
                books.saveVisit(visitId, visit, vehicleId, mileageKm, selectedWorks, visitedAt, costPaid, otherWorks, place)
            }) {
                haptic.performHapticFeedback(HapticFeedbackType.Confirm)
                onDone()
            }
        }
        // Cancel and remove are disabled while a mutation runs.
        ServiceAction(R.string.service_cancel, !mutation.running, onDone)
        if (visit != null) {
            ServiceAction(R.string.service_remove_visit, !mutation.running) { removeConfirm = true }
        }
    }

    if (removeConfirm) {
        AlertDialog(
            onDismissRequest = { removeConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    removeConfirm = false
                    mutation.run({ books.deleteVisit(visitId) }) {
                        haptic.performHapticFeedback(HapticFeedbackType.Confirm)
                        onDone()
                    }
                }) { Text(stringResource(R.string.service_remove_visit)) }
            },
            dismissButton = {
                TextButton(onClick = { removeConfirm = false }) { Text(stringResource(R.string.service_cancel)) }
            },
        )
    }
}

/**
 * Reports the requested state as the opposite of selected, leaving the parent to store it, and
 * keeps the chip at least the minimum touch target tall.
 */
@Composable
fun ServiceChoiceChip(label: String, selected: Boolean, onChange: (Boolean) -> Unit) {
    val haptic = LocalHapticFeedback.current
    FilterChip(
        selected = selected,
        onClick = {
            haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
            onChange(!selected)
        },
        label = { Text(label) },
        modifier = Modifier.heightIn(min = InUCarLayout.minimumTarget),
    )
}

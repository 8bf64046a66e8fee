/*
 * Edits one service visit, new or existing, with a date, mileage, works, note, place and cost.
 * ServiceVisitEditor keeps each field as saveable text and passes the same MutableState objects to
 * ServiceVisitEditorContent, which reads and writes them. Saving and removal both go through one
 * ServiceMutation. Its running flag blocks back navigation and disables the action buttons. Remove
 * only sets showRemove; the outer composable then shows the confirmation and performs the removal.
 */
package ru.rennono.inucar.feature.service

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import java.time.Instant
import ru.rennono.inucar.R
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringArrayResource
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarSpacing
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

/**
 * Редактор посещения СТО: дата, пробег, работы, заметка, место и стоимость.
 * Пока операция сохранения или удаления выполняется, «назад» блокируется.
 */
@Composable
internal fun ServiceVisitEditor(
    books: ServiceBooks,
    visit: ServiceVisit?,
    lastPlace: String?,
    vehicleId: String?,
    currentKm: Int?,
    onBack: () -> Unit,
    onRemove: () -> Unit,
) {
    // The id is fixed once, either the visit's own or a fresh one, and survives recreation. Both
    // save and remove use this same id.
    val visitId = rememberSaveable { visit?.id ?: books.local.newId() }
    // The instant is held as its ISO text so it can be saved. The content parses it back with
    // Instant.parse, so only values written by Instant.toString may be stored here.
    val performedAt = rememberSaveable { mutableStateOf((visit?.performedAt ?: Instant.now()).toString()) }
    // currentKm only fills in a new visit. An existing visit with null mileage shows empty text
    // even when currentKm is, say, 50000.
    val mileageKm = rememberSaveable { mutableStateOf((if (visit != null) visit.mileageKm else currentKm)?.toString() ?: "") }
    // An empty list joins to "", which the content's split-and-filter turns into an empty set.
    val works = rememberSaveable { mutableStateOf((visit?.works ?: emptyList()).joinToString(",")) }
    val note = rememberSaveable { mutableStateOf(visit?.note ?: "") }
    // A new visit starts with the last used place, or empty text when lastPlace is null.
    val place = rememberSaveable { mutableStateOf(visit?.place ?: lastPlace.orEmpty()) }
    val costRubles = rememberSaveable { mutableStateOf(visit?.costRubles?.toString() ?: "") }
    val showRemove = rememberSaveable { mutableStateOf(false) }
    val mutation = rememberServiceMutation()
    val feedback = LocalHapticFeedback.current

    // The handler is enabled only while running, and its empty body swallows the back press.
    BackHandler(mutation.running) { /* «назад» игнорируется, пока операция выполняется */ }

    ServicePage(
        title = stringResource(if (visit == null) R.string.service_log_new else R.string.service_log_record),
    ) {
        ServiceVisitEditorContent(
            performedAt = performedAt,
            mileageKm = mileageKm,
            works = works,
            note = note,
            place = place,
            costRubles = costRubles,
            mutation = mutation,
            books = books,
            visitId = visitId,
            visit = visit,
            vehicleId = vehicleId,
            feedback = feedback,
            onBack = onBack,
            showRemove = showRemove,
        )
    }

    // The visit != null check limits the dialog to existing visits and lets visit.performedAt be
    // read without a null check.
    if (showRemove.value && visit != null) {
        ServiceConfirm(
            title = R.string.service_remove_record,
            message = stringResource(R.string.service_remove_visit_dated, visit.performedAt.displayDate(currentServiceLanguage())),
            onDismiss = { showRemove.value = false },
        ) {
            // The dialog is hidden before removal starts, so it cannot be confirmed twice.
            showRemove.value = false
            mutation.run({ removeVisitById(books, visitId) }) {
                feedback.performHapticFeedback(HapticFeedbackType.Confirm)
                onRemove()
            }
        }
    }
}

private const val MAX_VISIT_FIELD = 200
private const val MAX_VISIT_PLACE = 60

/** Fields of the visit editor: date and mileage, works, place and cost; save, cancel and remove. */
@Composable
private fun ColumnScope.ServiceVisitEditorContent(
    performedAt: MutableState<String>,
    mileageKm: MutableState<String>,
    works: MutableState<String>,
    note: MutableState<String>,
    place: MutableState<String>,
    costRubles: MutableState<String>,
    mutation: ServiceMutation,
    books: ServiceBooks,
    visitId: String,
    visit: ServiceVisit?,
    vehicleId: String?,
    feedback: HapticFeedback,
    onBack: () -> Unit,
    showRemove: MutableState<Boolean>,
) {
    ServiceHeading(R.string.service_when_and_mileage)
    ServiceDate(R.string.service_date, Instant.parse(performedAt.value)) {
        // The result is written back as ISO text, keeping performedAt parseable by the
        // Instant.parse call above.
        performedAt.value = serviceSelectedDate(Instant.parse(performedAt.value), it).toString()
    }
    ServiceField(R.string.service_mileage, mileageKm.value, { mileageKm.value = it }, true)
    ServiceNote(stringResource(R.string.service_log_mileage_note))

    ServiceHeading(R.string.service_works)
    val workNames = stringArrayResource(R.array.service_work_names)
    // Selected works are kept as a comma-separated list of work codes.
    val selectedWorks = works.value.split(',').filter { it.isNotEmpty() }.toSet()
    FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
        // Each chip label is looked up by index, so the string array must list names in the same
        // order as serviceWorks and be at least as long.
        serviceWorks.forEachIndexed { index, work ->
            ServiceChoiceChip(workNames[index], work in selectedWorks) { selected ->
                works.value = (if (selected) selectedWorks + work else selectedWorks - work).joinToString(",")
            }
        }
    }
    // Input is cut to 200 characters, so a longer paste keeps only its first 200.
    ServiceField(R.string.service_other_works, note.value, { note.value = it.take(MAX_VISIT_FIELD) }, lines = 2)

    ServiceHeading(R.string.service_where_and_cost)
    // Place is cut to 60 characters the same way.
    ServiceField(R.string.service_place, place.value, { place.value = it.take(MAX_VISIT_PLACE) })
    ServiceField(R.string.service_cost_paid, costRubles.value, { costRubles.value = it }, true)

    // Save is enabled only while both mileage and cost pass validNumber.
    ServiceSave(mutation, mileageKm.value.validNumber() && costRubles.value.validNumber()) {
        // Empty or non-integer mileage becomes null here.
        val km = mileageKm.value.toIntOrNull()
        // selectedWorks comes from this composition. The state holders themselves are passed, so
        // saveVisit reads their values at the time it runs.
        mutation.run({ saveVisit(books, visitId, visit, vehicleId, km, selectedWorks, performedAt, costRubles, note, place) }) {
            feedback.performHapticFeedback(HapticFeedbackType.Confirm)
            onBack()
        }
    }
    // Cancel and remove are disabled while an operation runs, matching the blocked back press.
    ServiceAction(R.string.service_cancel, !mutation.running, onBack)
    if (visit != null) {
        ServiceAction(R.string.service_remove_visit, !mutation.running) { showRemove.value = true }
    }
}

/**
 * The chip reports the opposite of its current selection and plays a tick haptic first. Its height
 * is at least the layout's minimum touch target.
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

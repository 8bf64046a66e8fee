package ru.rennono.inucar.feature.service

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import java.time.Instant
import ru.rennono.inucar.R

/**
 * Редактор посещения СТО: дата, пробег, работы, заметка, место и стоимость.
 * Пока операция сохранения или удаления выполняется, «назад» блокируется.
 */
@Composable
private fun ServiceVisitEditor(
    books: ServiceBooks,
    visit: ServiceVisit?,
    lastPlace: String?,
    vehicleId: String?,
    currentKm: Int?,
    onBack: () -> Unit,
    onRemove: () -> Unit,
) {
    // The id is picked once and saved, so a new visit keeps the same id after recreation instead
    // of getting a fresh one.
    val visitId = rememberSaveable { visit?.id ?: books.local.newId() }
    // Kept as Instant.toString() text; a new visit starts at now.
    val performedAt = rememberSaveable { mutableStateOf((visit?.performedAt ?: Instant.now()).toString()) }
    // An existing visit keeps its own mileage even when null; only a new visit takes currentKm,
    // and neither gives an empty field.
    val mileageKm = rememberSaveable { mutableStateOf((if (visit != null) visit.mileageKm else currentKm)?.toString() ?: "") }
    val works = rememberSaveable { mutableStateOf((visit?.works ?: emptyList()).joinToString(",")) }
    val note = rememberSaveable { mutableStateOf(visit?.note ?: "") }
    val place = rememberSaveable { mutableStateOf(visit?.place ?: lastPlace) }
    val costRubles = rememberSaveable { mutableStateOf(visit?.costRubles?.toString() ?: "") }
    val showRemove = rememberSaveable { mutableStateOf(false) }
    val mutation = rememberServiceMutation()
    val feedback = LocalHapticFeedback.current

    // Enabled only while an operation runs; the empty body then consumes back.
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

    // Removal needs a stored visit; a new one has nothing to delete.
    if (showRemove.value && visit != null) {
        ServiceConfirm(
            title = R.string.service_remove_record,
            body = stringResource(R.string.service_remove_visit_dated, visit.performedAt.displayDate(currentServiceLanguage())),
            onDismiss = { showRemove.value = false },
        ) { removeVisit(mutation, showRemove, books, visitId, feedback, onRemove) }
    }
}

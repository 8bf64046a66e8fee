/*
 * Shows a vehicle's service log and switches between history, visit detail, visit editor, plan
 * editor and mileage editor using a saveable page key. Each composition builds the visit list from
 * the book, sorts it, and finds the selected visit by its id, ignoring case. Back presses, add
 * actions and editor callbacks only change the page and selection, and a LaunchedEffect returns to
 * history when the selected visit disappears. Removal is two-step: content marks a visit id as
 * pending, and a confirmation dialog runs the mutation, clears the mark and gives haptic feedback.
 */
package ru.rennono.inucar.feature.service

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Plus
import java.time.LocalDate
import java.time.ZoneId
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.R

@Composable
fun ServiceLogScreen(
    books: ServiceBooks,
    book: ServiceBook,
    vehicleId: String?,
    next: NextService,
    schedule: ServiceSchedule?,
    today: LocalDate,
    zone: ZoneId,
    onBack: (() -> Unit)?,
    reminders: @Composable () -> Unit = {},
) {
    val rows = book.items(visitList, vehicleId)
    // Rows keep the raw entries for the detail page, while list holds converted visits in
    // visitOrder. Both are searched with the same case-insensitive id.
    val list = rows.map { ServiceVisit.from(it.item) }.sortedWith(visitOrder)
    val step = serviceStep(book.plan(vehicleId), schedule)
    val plan = step.plan.copy(vehicleId = vehicleId)
    // Any page key other than plan, mileage, visit or edit falls through to the history branch.
    val pageState = rememberSaveable { mutableStateOf("history") }
    var page by pageState
    val selectedState = rememberSaveable { mutableStateOf<String?>(null) }
    var selected by selectedState
    // Clearing the selection makes the editor open for a new visit rather than an existing one.
    val onAdd = {
        selected = null
        page = "edit"
    }
    // Uses plain remember, so a pending removal is lost on recreation, and it is also cleared on
    // pause.
    val pendingRemovalState = remember { mutableStateOf<String?>(null) }
    var pendingRemoval by pendingRemovalState
    val mutation = rememberServiceMutation()
    val feedback = LocalHapticFeedback.current
    val language = currentServiceLanguage()
    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) { pendingRemoval = null }
    val visit = list.find { it.id.equals(selected, true) }
    val row = rows.find { it.id.equals(selected, true) }
    // From the editor, this returns to the selected visit's page, or to history when adding a new
    // visit.
    val onPageChange = {
        page = if (selected == null) "history" else "visit"
    }
    val onVisitClosed = {
        page = "history"
        selected = null
    }
    // Back is handled here only off history; on history it goes to the caller's onBack via the
    // page.
    BackHandler(page != "history") { onBackPressed(onPageChange, onVisitClosed, page) }
    // Leave the visit pages once the selected visit is gone
    LaunchedEffect(page, visit, selected) {
        if (page in setOf("edit", "visit") && selected != null && visit == null) onVisitClosed()
    }
    val visitForRemoval = list.find { it.id.equals(pendingRemoval, true) }
    // Drops a pending id whose visit is no longer in the list, so the dialog never shows a stale
    // record.
    LaunchedEffect(visitForRemoval, pendingRemoval) { if (visitForRemoval == null) pendingRemoval = null }
    when (page) {
        "plan" -> ServicePlanEditor(books, plan, onVisitClosed)
        "mileage" -> ServiceMileageEditor(books, vehicleId, next.currentKm, onVisitClosed)
        "visit" -> if (visit != null && row != null) {
            val names = stringArrayResource(R.array.service_work_names)
            // Visits are numbered from the end of the sorted list: with 3 visits, index 0 gets
            // title 3 and index 2 gets title 1.
            ServicePage(visitTitle(list.size - list.indexOf(visit)), onBack = onVisitClosed) {
                servicePageContent(visit, zone, language, pageState, books, row, names)
            }
        }
        "edit" -> if (selected == null || visit != null) {
            ServiceVisitEditor(
                books,
                visit,
                list.firstOrNull()?.place.orEmpty(),
                vehicleId,
                next.currentKm,
                onPageChange,
                onVisitClosed
            )
        }
        else -> ServicePage(
            stringResource(R.string.service_plan_title),
            onBack = onBack,
            action = { ServiceAddAction(R.string.service_log_add, onAdd) },
        ) {
            ServiceContent(schedule, list, next, plan, today, zone, pageState, mutation, reminders, onAdd, step, selectedState, pendingRemovalState, language)
        }
    }
    if (visitForRemoval != null) {
        ServiceConfirm(
            R.string.service_remove_record,
            stringResource(
                R.string.service_remove_visit_dated,
                visitForRemoval.performedAt.atZone(zone).toLocalDate().displayDate(language),
            ),
            onDismiss = { pendingRemoval = null },
        ) { confirmRemoval(mutation, { pendingRemoval = null }, books, visitForRemoval, feedback) }
    }
}

private fun confirmRemoval(
    mutation: ServiceMutation,
    clearPending: () -> Unit,
    books: ServiceBooks,
    visit: ServiceVisit,
    feedback: HapticFeedback,
) = mutation.run({ removeVisit(books, visit) }) { clearPending() }.also {
    // Runs as soon as run returns, not inside the completion block that clears the pending id.
    feedback.performHapticFeedback(HapticFeedbackType.Confirm)
}

private fun onBackPressed(
    onPageChange: () -> Unit,
    onVisitClosed: () -> Unit,
    page: String,
) {
    if (page == "edit") onPageChange()
    else onVisitClosed()
}

/*
 * Shows a vehicle's detailing records as a passport list, a single record page, an editor or a
 * removal confirmation, chosen by a saved page string ("passport", "record", "edit") and a saved
 * selected record id. Records come from the service book, filtered to detailing history for the
 * vehicle and sorted by date order. The list content receives the page, selection and
 * pending-removal state holders directly, so it can open a record or ask for removal by writing to
 * them. Effects and the derived visible page fall back to the passport whenever the book or the
 * selected record is missing.
 */
package ru.rennono.inucar.feature.service

import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import java.time.LocalDate
import java.time.ZoneId
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle

/**
 * Detailing passport screen: lays out the passport, the record view, the editor and the
 * removal confirmation.
 */
@Composable
fun DetailingPassportScreen(
    books: ServiceBooks,
    book: ServiceBook?,
    vehicleId: String?,
    mileageKm: Int?,
    today: LocalDate,
    zone: ZoneId,
    onBack: (() -> Unit)?,
    retry: (() -> Unit)? = null,
    reminders: @Composable () -> Unit = {},
) {
    // The list is empty while the book is null, and it is recomputed only when the book or vehicle
    // id changes; sorting compares the inner items, not the wrappers.
    val records = remember(book, vehicleId) {
        book?.items(history = detailingList, matchingVehicleId = vehicleId).orEmpty()
            .sortedWith { first, second -> datedItemsOrder.compare(first.item, second.item) }
    }
    // Sections reflect loading state: ready once a book exists, failed whenever a retry callback
    // is supplied.
    val shellSections = detailingPassportSections(ready = book != null, failed = retry != null, hasRows = records.isNotEmpty())
    // Page and selection use rememberSaveable, so the open page survives recreation; the holders
    // themselves are handed to the content below.
    val pageState = rememberSaveable { mutableStateOf("passport") }
    var page by pageState
    val selectedState = rememberSaveable { mutableStateOf<String?>(null) }
    var selectedRecordId by selectedState
    // Pending removal uses plain remember, so a confirmation is never restored after recreation,
    // and pausing also clears it.
    val pendingRemovalState = remember { mutableStateOf<String?>(null) }
    var pendingRemovalId by pendingRemovalState
    val mutation = rememberServiceMutation()
    val haptics = LocalHapticFeedback.current
    val language = currentServiceLanguage()
    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) {
        pendingRemovalId = null
    }
    // Ids match case-insensitively; a null selection yields no record.
    val selectedRecord = records.firstOrNull { it.id.equals(selectedRecordId, ignoreCase = true) }
    // Clearing the selection makes the editor open with no row, i.e. for a new record.
    val openEditor =
        remember(page, selectedRecordId) {
            {
                selectedRecordId = null
                page = "edit"
            }
        }
    val finishEdit =
        remember(page, selectedRecordId) {
            {
                page = "passport"
                selectedRecordId = null
            }
        }
    // From the editor, a kept selection returns to its record page, otherwise to the passport; the
    // selection itself is left intact.
    val backToPrevious =
        remember(page, selectedRecordId) {
            {
                page = when {
                    selectedRecordId == null -> "passport"
                    else -> "record"
                }
            }
        }
    // Disabled on the passport, so system back falls through to whatever handles it outside this
    // screen.
    BackHandler(
        enabled = page != "passport",
        onBack = {
            handleBack(
                page = page,
                onShowRecord = backToPrevious,
                onShowPassport = finishEdit,
            )
        },
    )
    // Once the book is loaded, a selected id with no matching record (for example after removal)
    // sends the screen back to the passport and clears the selection.
    LaunchedEffect(book != null, page, selectedRecord?.id, selectedRecordId) {
        if (book != null && page != "passport" && selectedRecordId != null && selectedRecord == null) {
            finishEdit()
        }
    }
    val removalRecord = records.firstOrNull { it.id.equals(pendingRemovalId, ignoreCase = true) }
    // Drops a pending removal whose record is gone, which closes the confirmation.
    LaunchedEffect(removalRecord, pendingRemovalId) {
        if (removalRecord == null) pendingRemovalId = null
    }
    // Computed directly so the frame before the effects run never shows a page for a missing book
    // or record.
    val visiblePage =
        when {
            book == null -> {
                "passport"
            }
            selectedRecordId != null && selectedRecord == null -> {
                "passport"
            }
            else -> {
                page
            }
        }
    when (visiblePage) {
        "edit" -> {
            // The editor appears only for a new entry or an existing selected record.
            if (selectedRecordId == null || selectedRecord != null) {
                DetailingEditor(
                    books = books,
                    row = selectedRecord,
                    history = records,
                    vehicleId = vehicleId,
                    mileageKm = mileageKm,
                    onBack = backToPrevious,
                )
            }
        }
        "record" -> {
            selectedRecord?.let { item ->
                ServicePage(
                    title = detailTitle(item.item),
                    onBack = finishEdit,
                    action = {
                        InUCarButton(
                            text = stringResource(R.string.service_detail_edit_action),
                            onClick = remember(page) { { page = "edit" } },
                            style = InUCarButtonStyle.Text,
                        )
                    },
                    content = {
                        DetailingPassportContent(item.item, today, zone, books, item, language)
                    },
                )
            }
        }
        else -> {
            // The add action is offered only once the book has loaded.
            ServicePage(
                title = stringResource(R.string.service_detail_title),
                onBack = onBack,
                action =
                book?.let {
                    {
                        ServiceAddAction(
                            label = R.string.service_detail_add,
                            onAdd = openEditor,
                        )
                    }
                },
                content = {
                    DetailingPassportScreenContent(
                        sections = shellSections,
                        rows = records,
                        date = today,
                        id = zone,
                        mutation = mutation,
                        footer = reminders,
                        language = language,
                        selectedId = selectedState,
                        tab = pageState,
                        pendingId = pendingRemovalState,
                        onFirst = openEditor,
                        onRetry = retry,
                    )
                },
            )
        }
    }
    // The confirmation is drawn after the page, on top of whichever page is visible.
    removalRecord?.let { record ->
        val title = detailTitle(record.item)
        // The record's performedAt instant is converted to a local date in the given zone; without
        // it the message omits the date.
        val recordDate = record.item.instant("performedAt")?.atZone(zone)?.toLocalDate()?.displayDate(language)
        ServiceConfirm(
            title = R.string.service_remove_record,
            message = when (recordDate) {
                null -> stringResource(R.string.service_remove_detail_message, title)
                else -> stringResource(R.string.service_remove_detail_message_date, title, recordDate)
            },
            onDismiss = remember { { pendingRemovalId = null } },
            onConfirm = remember(mutation, books, record, haptics, selectedRecordId, finishEdit) {
                {
                    // Cleared first so the dialog closes at once, before the removal finishes.
                    pendingRemovalId = null
                    mutation.run({ detailingPassportRemove(books, record) }) {
                        haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                        // Removing the open record leaves its page.
                        if (record.id.equals(selectedRecordId, ignoreCase = true)) finishEdit()
                    }
                }
            },
        )
    }
}

// Back from the editor returns to where it was opened from; back from a record returns to the
// passport.
private fun handleBack(page: String, onShowRecord: () -> Unit, onShowPassport: () -> Unit) {
    // For example, on "record" this calls the passport callback, which also clears the selection.
    if (page == "edit") onShowRecord() else onShowPassport()
}

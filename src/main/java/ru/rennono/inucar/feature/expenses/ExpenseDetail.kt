/*
 * Compose screens for viewing and editing one expense. ExpenseDetail renders read-only cards from
 * an Expense together with the receipt upload state observed from the repository, and
 * ExpenseReceiptRetry lets a failed upload be sent again or replaced by a new photo. ExpenseEditor
 * keeps every field as saveable text state and, on save, copies a decoded snapshot of the expense
 * with the edited values. It then hands the draft to saveExpenseEdit in a coroutine while a saving
 * flag locks the save button, cancel and system back. The calendar dialog works in UTC days, so
 * picker millis map to a LocalDate without zone shifts.
 */
package ru.rennono.inucar.feature.expenses

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DisplayMode
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.rennono.inucar.R
import ru.rennono.inucar.data.sync.SyncRecord
import ru.rennono.inucar.feature.service.LocalServiceHost
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarSpinner
import ru.rennono.inucar.ui.design.InUCarType

@Composable
fun ExpenseDetail(
    expense: Expense,
    repo: ExpenseRepository,
    zone: ZoneId,
    receiptFailed: Boolean,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    // Keyed on repo and expense.id, so the flow is fetched again only when one of them changes;
    // the initial null means no upload state is known yet.
    val receiptUpload = remember(repo, expense.id) { repo.observeReceiptUpload(expense.id) }.collectAsState(initial = null)
    Column(Modifier.fillMaxSize()) {
        ExpenseHeader(expense.title(), onBack) {
            InUCarButton(stringResource(R.string.expenses_edit), onClick = onEdit, style = InUCarButtonStyle.Text)
        }
        ExpenseReadingColumn(
            modifier = Modifier.verticalScroll(rememberScrollState()),
        ) {
            ExpenseCard {
                Text(ExpenseMoney.exact(expense.amount), style = InUCarType.dataLarge)
                ExpenseLine(stringResource(R.string.expenses_category), stringResource(expense.category.titleId()))
                // The stored instant is shown as a calendar day in the caller's zone, so the same
                // expense can show a different day in another zone.
                ExpenseLine(stringResource(R.string.expenses_date), dateText(expense.spentAt.atZone(zone).toLocalDate(), true))
                expense.place?.let { ExpenseLine(stringResource(R.string.expenses_place), it) }
                expense.odometer?.let { ExpenseLine(stringResource(R.string.expenses_odometer), ExpenseMoney.mileage(it)) }
                ExpenseRowNote(expense)
            }
            if (expense.category == ExpenseCategory.Fuel) {
                ExpenseCard {
                    ExpenseHeading(stringResource(R.string.expenses_grade))
                    expense.fuel?.let { fuel -> fuel.liters?.let { ExpenseLine(stringResource(R.string.expenses_liters), volumeText(it, fuel.grade)) } }
                    expense.pricePerUnit?.let { ExpenseLine(stringResource(R.string.expenses_price), ExpenseMoney.price(it)) }
                    expense.fuel?.grade?.let { ExpenseLine(stringResource(R.string.expenses_grade), stringResource(it.titleId())) }
                    if (expense.fuel?.full == true) ExpenseQuiet(stringResource(R.string.expenses_full))
                }
            }
            // Upload state is ignored once expense.photoSha is set, so a stored receipt wins over
            // any pending upload record; with a photoSha present there is no spinner and no retry
            // button.
            val receipt = receiptUpload.value?.takeIf { expense.photoSha == null }
            // While an upload runs, only a spinner is shown, replacing both the receipt card and
            // the retry controls.
            if (receipt?.uploading == true) {
                ExpenseCard { InUCarSpinner(Modifier.align(Alignment.CenterHorizontally)) }
            } else {
                // An upload record that exists but is not uploading is treated like a reported
                // failure when the receipt card is drawn.
                ExpenseReceiptCard(expense, repo, receiptFailed || receipt != null)
                // Retry reuses the file path kept in the upload record.
                if (receipt != null) ExpenseReceiptRetry(expense.id, repo, receipt.path)
            }
            if (expense.note.isNotEmpty()) ExpenseCard {
                ExpenseHeading(stringResource(R.string.expenses_note))
                Text(expense.note)
            }
            // The icon has no description because the text beside it already labels the button.
            OutlinedButton(onClick = onDelete) { Icon(Icons.Filled.Delete, contentDescription = null); Text(stringResource(R.string.expenses_delete)) }
            ExpenseQuiet(stringResource(R.string.expenses_storage_note))
        }
    }
}

@Composable
private fun ExpenseReceiptRetry(id: String, repo: ExpenseRepository, path: String) {
    // The host's isCurrent check guards every upload started here, and the same check is also
    // passed on to the repository.
    val host = LocalServiceHost.current
    val attachment = rememberExpenseReceiptCapture()
    // A newly captured photo replaces the failed upload, unless the host has moved on.
    LaunchedEffect(id, attachment.path) {
        // The effect restarts on each new capture path; a null path means nothing has been
        // captured yet.
        val picked = attachment.path ?: return@LaunchedEffect
        if (host.isCurrent()) repo.uploadReceipt(id, picked, host.isCurrent) else attachment.discard()
    }
    // Retry sends the path from the failed record again, and it stays disabled while a capture is
    // in flight.
    InUCarButton(
        stringResource(R.string.expenses_retry),
        onClick = { if (host.isCurrent()) repo.uploadReceipt(id, path, host.isCurrent) },
        style = InUCarButtonStyle.Secondary,
        enabled = !attachment.inFlight,
    )
    attachment.CaptureButton(true)
}

@Composable
fun ExpenseRowNote(expense: Expense) {
    // At most two notes are collected, and a missing one is dropped by listOfNotNull.
    val notes = listOfNotNull(
        if (expense.oneOff) stringResource(R.string.expenses_one_off) else null,
        expense.spread.takeIf { it != ExpenseSpread.None }?.let { spreadText(it, true) },
    )
    // For a one-off expense spread over months, both texts are joined with a middle dot; with
    // neither present nothing is drawn.
    if (notes.isNotEmpty()) ExpenseQuiet(notes.joinToString(" · "))
}

@Composable
fun ExpenseEditor(expense: Expense, repo: ExpenseRepository, zone: ZoneId, onBack: () -> Unit) {
    // The expense is kept as a JSON string in saveable state, so the snapshot survives recreation;
    // source decodes it back through ExpenseCodec.read inside a SyncRecord, and every field the
    // form does not edit is carried over from it by copy.
    val json = rememberSaveable(expense.id) { ExpenseCodec.write(expense).toString() }
    val source = remember(expense.id, json) {
        ExpenseCodec.read(
            SyncRecord(
                ExpenseRepository.kind,
                expense.id,
                expense.spentAt.toString(),
                null,
                JsonObject(mapOf("key" to JsonPrimitive("expenses"), "item" to Json.parseToJsonElement(json) as JsonObject)),
            ),
            expense.spentAt,
        )
    }
    // Every field state is keyed on expense.id, so opening another expense resets the form.
    var category by rememberSaveable(expense.id) { mutableStateOf(expense.category) }
    var dateDays by rememberSaveable(expense.id) { mutableStateOf(expense.spentAt.atZone(zone).toLocalDate().toEpochDay()) }
    // The amount is split into whole roubles and kopecks: 12345 gives "123" and "45", and 5 gives
    // "0" and "05".
    var rouble by rememberSaveable(expense.id) { mutableStateOf((expense.amount / 100).toString()) }
    var kopecks by rememberSaveable(expense.id) { mutableStateOf((expense.amount % 100).toString().padStart(2, '0')) }
    var odometer by rememberSaveable(expense.id) { mutableStateOf(expense.odometer?.toString().orEmpty()) }
    var place by rememberSaveable(expense.id) { mutableStateOf(expense.place.orEmpty()) }
    var note by rememberSaveable(expense.id) { mutableStateOf(expense.note) }
    // Litres are shown with a comma as the decimal mark, so 40.5 becomes "40,5"; the comma is
    // turned back into a dot on save.
    var liters by rememberSaveable(expense.id) { mutableStateOf(expense.fuel?.liters?.toString()?.replace('.', ',').orEmpty()) }
    var grade by rememberSaveable(expense.id) { mutableStateOf(expense.fuel?.grade) }
    // With no fuel data, the full-tank chip starts on.
    var full by rememberSaveable(expense.id) { mutableStateOf(expense.fuel?.full ?: true) }
    var oneOff by rememberSaveable(expense.id) { mutableStateOf(expense.oneOff) }
    // Negative values are months, positive ones kilometres, zero means no spread.
    var spreadValue by rememberSaveable(expense.id) {
        mutableStateOf(
            when (val value = expense.spread) {
                ExpenseSpread.None -> 0
                is ExpenseSpread.Months -> -value.count
                is ExpenseSpread.Kilometers -> value.distance
            }
        )
    }
    // Dialog flags survive recreation, but saving uses plain remember and starts false again after
    // recreation.
    var spreadOpen by rememberSaveable { mutableStateOf(false) }
    var categoryOpen by rememberSaveable { mutableStateOf(false) }
    var dateOpen by rememberSaveable { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var saveFailed by rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    val date = LocalDate.ofEpochDay(dateDays)
    // A null amount disables save and marks both amount fields as errors.
    val amount = editAmount(rouble, kopecks)
    val spread = when {
        // Decodes the packed value: -12 gives Months(12), 50000 gives Kilometers(50000), 0 gives
        // None.
        spreadValue < 0 -> ExpenseSpread.Months(-spreadValue)
        spreadValue > 0 -> ExpenseSpread.Kilometers(spreadValue)
        else -> ExpenseSpread.None
    }
    // The handler is active only while saving, where it swallows system back; otherwise back
    // reaches the other handlers.
    BackHandler(enabled = saving) { /* Back is ignored while saving. */ }
    val save = {
        if (!saving) {
            // With an invalid amount the save action does nothing.
            amount?.let { saved ->
            val draft = editExpenseDate(source.spentAt, date, zone).let { instant ->
                source.copy(
                    spentAt = instant,
                    category = category,
                    amount = saved,
                    odometer = validOdometer(odometer.toIntOrNull()),
                    place = place.cleanedExpenseText(60).ifEmpty { null },
                    note = note.cleanedExpenseText(120),
                    spread = spread,
                    oneOff = oneOff,
                    fuel = if (category == ExpenseCategory.Fuel) {
                        // Fuel data is kept only for the Fuel category and only when litres or
                        // grade is present; otherwise fuel is saved as null.
                        validLiters(liters.replace(',', '.').toDoubleOrNull())
                            .let { if (it != null || grade != null) ExpenseFuel(it, full, grade) else null }
                    } else null,
                )
            }
            // Saving is set before the launch so the button and back are locked at once;
            // saveExpenseEdit gets setters to report failure and to clear the flag.
            saving = true
            scope.launch { saveExpenseEdit(repo, expense, onBack, source, draft, { saveFailed = it }, { saving = it }) }
            }
        }
    }
    Column(Modifier.fillMaxSize()) {
        // Cancel is disabled while a save runs.
        ExpenseHeader(stringResource(R.string.expenses_add), onBack, R.string.expenses_cancel, !saving) {
            InUCarButton(stringResource(R.string.expenses_save), save, style = InUCarButtonStyle.Text, enabled = !saving && amount != null)
        }
        ExpenseReadingColumn(Modifier.verticalScroll(rememberScrollState())) {
            ExpenseInput(rouble, R.string.expenses_amount, KeyboardType.Number, amount == null) {
                // Only digits are kept, and the text is cut to 19 characters.
                rouble = it.filter { char -> char in '0'..'9' }.take(19)
            }
            ExpenseInput(kopecks, R.string.expenses_kopecks, KeyboardType.Number, error = amount == null) {
                // Kopecks allow at most two digits.
                kopecks = it.filter { char -> char in '0'..'9' }.take(2)
            }
            ExpenseFieldButton(R.string.expenses_date, dateText(date, true)) { dateOpen = true }
            ExpenseFieldButton(R.string.expenses_category, stringResource(category.titleId())) { categoryOpen = true }
            ExpenseInput(place, R.string.expenses_place) { place = it.take(60) }
            ExpenseInput(odometer, R.string.expenses_odometer, KeyboardType.Number) {
                odometer = it.filter { char -> char in '0'..'9' }.take(7)
            }
            if (category == ExpenseCategory.Fuel) {
                ExpenseHeading(stringResource(R.string.expenses_grade))
                // The volume label switches for the Electric grade.
                ExpenseInput(
                    liters,
                    if (grade == FuelGrade.Electric) R.string.expenses_electric_short else R.string.expenses_liters,
                    KeyboardType.Decimal,
                ) { liters = it.filter { char -> char in '0'..'9' || char == '.' || char == ',' }.take(8) }
                ExpenseGradeMenu(grade, true) { grade = it }
                FilterChip(full, { full = !full }, { Text(stringResource(R.string.expenses_full)) }, colors = expenseFilterChipColors())
            }
            Box {
                ExpenseFieldButton(R.string.expenses_spread, spreadText(spread)) { spreadOpen = true }
                DropdownMenu(spreadOpen, { spreadOpen = false }) {
                    // The current spread is listed so a custom value stays visible, and distinct
                    // drops entries that equal an earlier one, such as a category default equal to
                    // Months(12).
                    listOf(
                        ExpenseSpread.None,
                        category.defaultSpread,
                        ExpenseSpread.Months(12),
                        ExpenseSpread.Kilometers(50_000),
                        spread,
                    ).distinct().forEach { option ->
                        DropdownMenuItem(
                            text = { Text(spreadText(option)) },
                            onClick = {
                                spreadValue = when (option) {
                                    ExpenseSpread.None -> 0
                                    is ExpenseSpread.Months -> -option.count
                                    is ExpenseSpread.Kilometers -> option.distance
                                }
                                spreadOpen = false
                            },
                        )
                    }
                }
            }
            OutlinedTextField(
                note,
                { note = it.take(120) },
                Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.expenses_note)) },
                maxLines = 4,
            )
            FilterChip(
                oneOff,
                { oneOff = !oneOff },
                { Text(stringResource(R.string.expenses_one_off)) },
                colors = expenseFilterChipColors(),
            )
            ExpenseQuiet(stringResource(R.string.expenses_one_off_hint))
        }
    }
    // Switching to another category that is not Fuel clears the litres, grade and full-tank
    // fields; choosing Fuel or the same category keeps them.
    if (categoryOpen) ExpenseCategoryPicker(category, { categoryOpen = false }) { chosen ->
        if (chosen != category && chosen != ExpenseCategory.Fuel) {
            liters = ""
            grade = null
            full = true
        }
        category = chosen
        categoryOpen = false
    }
    // The editor allows any date from year 1 through 9999.
    if (dateOpen) ExpenseCalendar(date, LocalDate.of(1, 1, 1), LocalDate.of(9999, 12, 31), onClose = { dateOpen = false }) { picked ->
        dateDays = picked.toEpochDay()
        dateOpen = false
    }
    if (saveFailed) ExpenseSaveFailure { saveFailed = false }
}

@Composable
fun ExpenseInput(
    value: String,
    label: Int,
    keyboard: KeyboardType = KeyboardType.Text,
    error: Boolean = false,
    onChange: (String) -> Unit,
) {
    // A single-line field; the keyboard type only hints the input method and does not filter
    // characters.
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(stringResource(label)) }, isError = error, keyboardOptions = KeyboardOptions(keyboardType = keyboard), singleLine = true)
}

@Composable
fun ExpenseFieldButton(label: Int, value: String, onClick: () -> Unit) =
    InUCarCard(Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick)) {
        ExpenseLine(stringResource(label), value)
    }

@Composable
fun ExpenseCalendar(day: LocalDate, min: LocalDate = LocalDate.of(1886, 1, 1), max: LocalDate, onClose: () -> Unit, onSelect: (LocalDate) -> Unit) {
    // The picker reports days as UTC-midnight millis, so UTC is used in both directions to keep
    // the same calendar day.
    val utc = ZoneOffset.UTC
    // Remembered per range; days outside min..max and years outside their years cannot be picked.
    val selectable = remember(min, max) { object : SelectableDates { override fun isSelectableDate(utcTimeMillis: Long) = Instant.ofEpochMilli(utcTimeMillis).atZone(utc).toLocalDate().let { it >= min && it <= max }; override fun isSelectableYear(year: Int) = year in min.year..max.year } }
    // The initial day is clamped into range, so a day before min opens on min.
    val selected = day.coerceIn(min, max).atStartOfDay(utc).toInstant().toEpochMilli()
    // The dialog opens in text-input mode with the year range matching the bounds.
    val state = rememberDatePickerState(selected, yearRange = min.year..max.year, initialDisplayMode = DisplayMode.Input, selectableDates = selectable)
    // Confirm is disabled with no selection; otherwise it converts the millis back to a LocalDate
    // and calls onSelect, which is expected to close the dialog itself, while dismiss only calls
    // onClose.
    DatePickerDialog(onDismissRequest = onClose, confirmButton = {
        TextButton({ state.selectedDateMillis?.let { Instant.ofEpochMilli(it).atZone(utc).toLocalDate() }?.let(onSelect) }, enabled = state.selectedDateMillis != null) { Text(stringResource(android.R.string.ok)) }
    }, dismissButton = { InUCarButton(stringResource(R.string.expenses_cancel), onClose, style = InUCarButtonStyle.Text) }) { DatePicker(state) }
}

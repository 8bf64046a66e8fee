/*
 * Holds the quick-add sheet's Compose state in MutableState holders owned by the caller, with thin
 * read and write helpers around each one. buildExpense turns the current QuickExpense into an
 * Expense, and commitExpense saves that Expense on the caller's coroutine scope. The saving flag
 * is shared. commitExpense sets it before launching and clears it when the save ends. closeSheet
 * and onEntryFieldSelected do nothing while it is set or while a receipt capture is in flight.
 * selectCategory resets dependent state when the category changes: the fine number, the fuel grade
 * and the focused field.
 */
package ru.rennono.inucar.feature.expenses

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.rennono.inucar.feature.service.ServiceHost

// Helpers of the expense quick-add sheet: reading and writing the sheet's state, building the
// expense to save, committing it, and selecting or closing the sheet.

internal fun readQuickExpense(quickRead: MutableState<QuickExpense>): QuickExpense {
    return quickRead.value
}

internal fun readEntryField(read: MutableState<EntryField>): EntryField {
    return read.value
}

private fun readString(read: MutableState<String?>): String? {
    return read.value
}

private fun readFlag(read: MutableState<Boolean>): Boolean {
    return read.value
}

internal fun writeFlag(read: MutableState<Boolean>, write: Boolean) {
    read.value = write
}

private fun readFailed(read: MutableState<Boolean>): Boolean {
    return read.value
}

private fun writeFailed(read: MutableState<Boolean>, write: Boolean) {
    read.value = write
}

private fun readSaving(read: MutableState<Boolean>): Boolean {
    return read.value
}

private fun writeSaving(read: MutableState<Boolean>, write: Boolean) {
    read.value = write
}

internal fun writeDuplicates(read: MutableState<List<ExpenseDuplicate>>, write: List<ExpenseDuplicate>) {
    read.value = write
}

internal fun writeQuickExpense(read: MutableState<QuickExpense>, write: QuickExpense) {
    read.value = write
}

internal fun readExpense(read: MutableState<QuickExpense>): QuickExpense = read.value

internal fun writeExpense(read: MutableState<QuickExpense>, write: QuickExpense) {
    read.value = write
}

internal fun readField(read: MutableState<EntryField>): EntryField = read.value

internal fun writeEntryField(read: MutableState<EntryField>, write: EntryField) {
    read.value = write
}

private fun writeString(read: MutableState<String?>, write: String?) {
    read.value = write
}

internal fun setSheetVisible(read: MutableState<Boolean>, write: Boolean) {
    read.value = write
}

internal fun readDuplicates(read: MutableState<List<ExpenseDuplicate>>): List<ExpenseDuplicate> {
    return read.value
}

internal fun buildExpense(
    zone: ZoneId,
    oneOffAllowed: Boolean,
    carId: String,
    comment: String?,
    quickRead: MutableState<QuickExpense>,
    spread: ExpenseSpread,
    fineRead: MutableState<String?>,
    fines: List<ExpenseFine>
): Expense {
    // minusDays on a ZonedDateTime moves the local date back one day in the given zone and keeps
    // the same wall-clock time.
    val now: ZonedDateTime = Instant.now().atZone(zone)
    // The stored spread survives only if it equals the spread argument; otherwise it becomes None.
    // For example, a stored non-None spread with a None argument gives None. oneOff stays true
    // only when oneOffAllowed is true.
    val quick = readQuickExpense(quickRead).copy(
        spread = readQuickExpense(quickRead).spread.takeIf { it == spread } ?: ExpenseSpread.None,
        oneOff = oneOffAllowed && readQuickExpense(quickRead).oneOff
    )
    // The yesterday flag is read from the state itself, not from the adjusted copy.
    val instant = (if (readQuickExpense(quickRead).yesterday) now.minusDays(1L) else now).toInstant()
    val expense = quick.toExpense(carId, comment, instant)
    // Link a fine only when the entered number belongs to one of the known fines.
    val fineNumber = readString(fineRead)?.takeIf { number ->
        readQuickExpense(quickRead).category == ExpenseCategory.Fine && fines.any { it.number == number }
    }
    // A null number, a category other than Fine, or a number matching no known fine all return the
    // expense unlinked.
    if (fineNumber == null) {
        return expense
    }
    return expense.copy(link = ExpenseLink("fine", fineNumber), source = "linked")
}

internal fun commitExpense(
    canCommit: Boolean,
    host: ServiceHost,
    scope: CoroutineScope,
    savingState: MutableState<Boolean>,
    failedState: MutableState<Boolean>,
    duplicatesState: MutableState<List<ExpenseDuplicate>>,
    haptics: HapticFeedback,
    onSaved: (Expense, Boolean) -> Unit,
    repository: ExpenseRepository,
    expense: Expense,
    receiptPath: String?
) {
    // The saving check blocks a second commit while one is running. Amounts of zero or less are
    // silently ignored.
    if (!readSaving(savingState) && canCommit && host.isCurrent() && expense.amount > 0L) {
        writeSaving(savingState, true)
        // Earlier failure and duplicate results are cleared before the new attempt starts.
        writeFailed(failedState, false)
        writeDuplicates(duplicatesState, emptyList())
        scope.launch {
            try {
                // The save runs to completion even if the sheet's scope is cancelled.
                val saved = withContext(NonCancellable) {
                    saveExpenseWithReceipt(repository, expense, host, receiptPath)
                }
                // The host is checked again because it may have stopped being current during the
                // suspended save. If saved is false, the code neither reports a failure nor calls
                // onSaved.
                if (saved && host.isCurrent()) {
                    haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                    onSaved(expense, false)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends as cancelled instead of being
                // shown to the user as a failed save.
                throw e
            } catch (e: Exception) {
                // Any other exception only raises the failed flag, and the sheet stays open.
                writeFailed(failedState, true)
            } finally {
                // Runs on success, failure and cancellation alike, so the sheet never stays stuck
                // in the saving state.
                writeSaving(savingState, false)
            }
        }
    }
}

internal fun selectionFeedback(haptics: HapticFeedback) {
    haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
}

internal fun selectCategory(
    expenses: List<Expense>,
    quickState: MutableState<QuickExpense>,
    haptics: HapticFeedback,
    fineState: MutableState<String?>,
    fieldState: MutableState<EntryField>,
    category: ExpenseCategory
) {
    // Haptics fire only on a real change, but select is still applied when the same category is
    // chosen again.
    if (category != readQuickExpense(quickState).category) {
        selectionFeedback(haptics)
    }
    writeQuickExpense(quickState, readQuickExpense(quickState).select(category))
    if (category != ExpenseCategory.Fine) {
        // Leaving the Fine category drops any entered fine number.
        writeString(fineState, null)
    }
    // Preselect the fuel grade from the first earlier expense that has one.
    if (category == ExpenseCategory.Fuel && readQuickExpense(quickState).grade == null) {
        val quick = readQuickExpense(quickState)
        // The first expense in list order that has a grade wins. If none has a grade, the grade
        // stays null.
        writeQuickExpense(quickState, quick.copy(grade = expenses.firstNotNullOfOrNull { it.fuel?.grade }))
    }
    // Liters and UnitPrice only apply to fuel, so focus on either moves to Amount for other
    // categories.
    if (category != ExpenseCategory.Fuel &&
        (readEntryField(fieldState) == EntryField.Liters || readEntryField(fieldState) == EntryField.UnitPrice)
    ) {
        writeEntryField(fieldState, EntryField.Amount)
    }
}

internal fun closeSheet(
    capture: ExpenseReceiptCapture,
    onClose: () -> Unit,
    savingState: MutableState<Boolean>
) {
    // Closing is refused during a save or an in-flight capture. Otherwise the pending capture is
    // discarded before onClose runs.
    if (!readSaving(savingState) && !capture.inFlight) {
        capture.discard()
        onClose()
    }
}

private fun onEntryFieldSelected(
    capture: ExpenseReceiptCapture,
    savingState: MutableState<Boolean>,
    fieldState: MutableState<EntryField>,
    haptics: HapticFeedback,
    next: EntryField
) {
    // Selecting the field that already has focus gives no haptic and no state write.
    if (!readSaving(savingState) && !capture.inFlight && next != readEntryField(fieldState)) {
        selectionFeedback(haptics)
        writeEntryField(fieldState, next)
    }
}

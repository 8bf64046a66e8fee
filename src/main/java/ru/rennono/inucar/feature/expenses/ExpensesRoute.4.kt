/*
 * Reads and writes the route's Compose MutableState holders through small helpers, and builds
 * three actions on them: back navigation between expense pages, preparing a quick-entry draft, and
 * deleting an expense in a coroutine. Callers pass the holders in, so these functions keep no
 * state of their own, and each change is seen by whatever observes the same holders. openQuick
 * acts only once the expense list has loaded. remove reports failure through a flag instead of
 * throwing.
 */
package ru.rennono.inucar.feature.expenses

import android.content.Context
import androidx.compose.runtime.MutableState
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.rennono.inucar.feature.expenses.ownership.OwnershipReport

// ── чтение изменяемых полей состояния ─────────────────────────────────────

private fun readPage(state: MutableState<ExpensePage>): ExpensePage = state.value
private fun readTitle(state: MutableState<String>): String = state.value
private fun readId(state: MutableState<String>): String = state.value
private fun readCategory(state: MutableState<ExpenseCategory>): ExpenseCategory = state.value
private fun readAmount(state: MutableState<String>): String = state.value
private fun readPlace(state: MutableState<String>): String = state.value
private fun readRate(state: MutableState<Long?>): Long? = state.value
private fun readPeriod(state: MutableState<ExpensePeriod>): ExpensePeriod = state.value
private fun readNote(state: MutableState<String>): String = state.value
private fun readQuery(state: MutableState<String>): String = state.value
private fun readOperationFailed(state: MutableState<Boolean>): Boolean = state.value
internal fun MutableState<Boolean>.writeFlag(value: Boolean) {
    this.value = value
}
private fun readSelection(state: MutableState<ArrayList<String>>): ArrayList<String> = state.value
private fun readToast(state: MutableState<Pair<Expense, Long>?>): Pair<Expense, Long>? = state.value

private fun setPage(state: MutableState<ExpensePage>, page: ExpensePage) {
    state.value = page
}

private fun setPlace(state: MutableState<String>, place: String?) {
    // A null place, as when there is no prefill, is stored as an empty string.
    state.value = place.orEmpty()
}

private fun setRate(state: MutableState<Long?>, rate: Long?) {
    state.value = rate
}

private fun setId(state: MutableState<String>, id: String) {
    state.value = id
}

// ── команды навигации и формирования черновика ────────────────────────────

internal fun goBack(onBack: () -> Unit, page: MutableState<ExpensePage>) {
    when (readPage(page)) {
        ExpensePage.Feed -> onBack()
        ExpensePage.Detail, ExpensePage.Ownership -> setPage(page, ExpensePage.Feed)
        ExpensePage.Edit -> setPage(page, ExpensePage.Detail)
        ExpensePage.Purchase -> setPage(page, ExpensePage.Ownership)
    }
}

internal fun openQuick(
    state: ExpenseRead<List<Expense>>,
    report: OwnershipReport,
    repository: ExpenseRepository,
    draftCategory: MutableState<ExpenseCategory>,
    draftAmount: MutableState<String>,
    draftPlace: MutableState<String>,
    draftRate: MutableState<Long?>,
    draftId: MutableState<String>,
    category: ExpenseCategory,
    prefill: Expense? = null,
) {
    // While the list is not Ready, every draft field is left untouched and no draft is prepared.
    if (state !is ExpenseRead.Ready) return
    setCategory(draftCategory, category)
    // The prefill amount goes through roundToRubles and is capped at 9_999_999, so a result of
    // 12_000_000 is shown as "9999999". Without a prefill the amount text is cleared.
    val fuelPrefill = prefill
        ?.let { roundToRubles(it.amount).coerceAtMost(9_999_999) }
        ?.toString()
    setAmountText(draftAmount, fuelPrefill ?: "")
    setPlace(draftPlace, prefill?.place)
    setRate(draftRate, report.rate)
    // Each call asks the repository for a new id for the draft.
    setId(draftId, repository.newId())
}

internal fun <T : Pair<Expense, *>> remove(
    scope: CoroutineScope,
    repository: ExpenseRepository,
    toast: MutableState<T?>,
    dataUnavailable: MutableState<Boolean>,
    expense: Expense,
) {
    scope.launch {
        // CancellationException пробрасывается наружу, чтобы не ломать отмену корутины.
        try {
            repository.remove(expense.id)
            // The toast is cleared only if it still refers to this expense, so a toast shown for a
            // different expense stays.
            if (toast.value?.first?.id == expense.id) toast.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure sets the data-unavailable flag instead of ending the launched
            // coroutine with an exception, and the toast is left as it was.
            dataUnavailable.writeFlag(true)
        }
    }
}

// ── сохранение ────────────────────────────────────────────────────────────

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

internal fun MutableState<Boolean>.writeBusy(value: Boolean) {
    this.value = value
}

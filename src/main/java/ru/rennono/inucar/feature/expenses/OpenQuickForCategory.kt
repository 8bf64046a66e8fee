package ru.rennono.inucar.feature.expenses

import androidx.compose.runtime.MutableState
import ru.rennono.inucar.feature.expenses.ownership.OwnershipReport

/**
 * The per-category quick action: open the quick sheet for the first entry in
 * [entries] that has this entry's category.
 */
private class OpenQuickForCategory(
    private val expense: Expense,
    private val entries: List<Expense>,
    read: ExpenseRead<out List<Expense>>,
    private val hero: OwnershipReport,
    private val repo: ExpenseRepository,
    private val quickCategory: MutableState<ExpenseCategory>,
    private val quickAmount: MutableState<String>,
    private val quickPlace: MutableState<String>,
    private val perKmBefore: MutableState<Long?>,
    private val quickId: MutableState<String>,
) : () -> Unit {

    /**
     * The cast only drops the out-projection. Generics are erased, so nothing is checked at
     * runtime.
     */
    @Suppress("UNCHECKED_CAST")
    private val book = read as ExpenseRead<List<Expense>>

    /** Open the quick sheet for the first entry of this category. */
    override fun invoke() {
        // At least one entry in [entries] must have this category, or first throws
        // NoSuchElementException. The match may be a different entry than [expense].
        val latest = entries.first { it.category == expense.category }
        openQuick(
            state = book,
            report = hero,
            repository = repo,
            draftCategory = quickCategory,
            draftAmount = quickAmount,
            draftPlace = quickPlace,
            draftRate = perKmBefore,
            draftId = quickId,
            category = expense.category,
            prefill = latest,
        )
    }
}

package ru.rennono.inucar.feature.expenses

import androidx.compose.runtime.MutableState

/**
 * The row tap handler: open this entry's detail by setting the detail id and
 * switching to the detail page.
 */
private class OpenExpenseDetail(
    private val expense: Expense,
    private val detailId: MutableState<String>,
    private val page: MutableState<ExpensePage>,
) : () -> Unit {

    /** Open this entry: pin its id and push the detail page. */
    override fun invoke() {
        // The id is set first so it is already current when the page changes to Detail.
        detailId.value = expense.id
        page.value = ExpensePage.Detail
    }
}

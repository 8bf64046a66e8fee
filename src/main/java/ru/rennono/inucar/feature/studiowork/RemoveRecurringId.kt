/*
 * Returns the id of a StudioRecurringExpense, typed as that property declares.
 */
package ru.rennono.inucar.feature.studiowork

internal object RemoveRecurringId {
    operator fun invoke(expense: StudioRecurringExpense) = expense.id
}

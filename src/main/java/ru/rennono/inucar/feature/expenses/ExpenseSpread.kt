/*
 * Says whether an expense is spread over nothing, a number of months, or a distance in kilometres.
 */
package ru.rennono.inucar.feature.expenses

sealed interface ExpenseSpread {
    data object None : ExpenseSpread
    data class Months(val count: Int) : ExpenseSpread
    data class Kilometers(val distance: Int) : ExpenseSpread
}

/*
 * Models an expense read as loading, holding a value, or failed, with a helper to extract the
 * value.
 */
package ru.rennono.inucar.feature.expenses

internal sealed interface ExpenseRead<out T> {
    data object Loading : ExpenseRead<Nothing>
    data class Ready<T>(val value: T) : ExpenseRead<T>
    data object Failed : ExpenseRead<Nothing>
}

/**
 * Gives null for both Loading and Failed, so callers cannot tell those two states apart.
 */
internal fun <T> ExpenseRead<T>.valueOrNull(): T? = (this as? ExpenseRead.Ready<T>)?.value

/*
 * Binds each non-empty collected expense list to the id through the repository, reporting failure
 * as a flag rather than an exception.
 */
package ru.rennono.inucar.feature.expenses

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.CancellationException

/**
 * Binds unassigned expenses to [latestId] and records in [bookWriteFailed]
 * whether the write went through.
 */
class UnassignedExpenseBinder(
    private val repo: ExpenseRepository,
    private val latestId: String,
    private val bookWriteFailed: MutableState<Boolean>,
) : FlowCollector<List<Expense>> {
    override suspend fun emit(value: List<Expense>) {
        // Empty lists skip the write, and the flag keeps its value.
        if (value.isEmpty()) return
        try {
            repo.bindUnassigned(latestId, value)
            bookWriteFailed.value = false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            bookWriteFailed.value = true
        }
    }
}

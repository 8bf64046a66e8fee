package ru.rennono.inucar.feature.expenses

import android.content.Context
import androidx.compose.runtime.MutableState
import java.time.ZoneId
import java.util.concurrent.CancellationException

/**
 * The share coroutine: export the entries and share them. On failure
 * raise the non-fatal error flag; always clear the exporting flag on the way out.
 */
private class ShareExpensesTask(
    private val context: Context,
    private val entries: List<Expense>,
    private val zone: ZoneId,
    private val label: String,
    private val operationFailed: MutableState<Boolean>,
    private val exporting: MutableState<Boolean>,
) {

    /** Export and share, tolerating failure without crashing the worker. */
    suspend fun run() {
        try {
            context.shareExpenses(
                entries = entries,
                zone = zone,
                title = label,
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine ends, and the finally block still clears
            // the exporting flag.
            throw e
        } catch (_: Exception) {
            operationFailed.value = true
        } finally {
            // This runs on success, failure and cancellation alike, so exporting cannot stay true
            // after run ends.
            exporting.value = false
        }
    }
}

/*
 * Routes studio bookkeeping edits to StudioBookStore: each mutation calls the store, passes the
 * returned result to setCurrent, and runs inside execute with a string resource tied to failure.
 * Report export reads the current book, writes a PDF or CSV file and shares it.
 */
package ru.rennono.inucar.feature.studiowork

import android.content.Context
import java.time.LocalDate
import java.time.YearMonth
import ru.rennono.inucar.R

internal class StudioWorkspaceState(
    val context: Context,
) {
    val storage = StudioBookStore(context)

    // The store also receives a localized operation note naming the staff member.
    fun recordStaffPayout(id: String, staff: StudioStaff, amount: Long, accountID: String, day: LocalDate, comment: String, done: () -> Unit) = execute(R.string.sw_client_save_failed, done = done) { setCurrent(storage.recordStaffPayout(id, staff.id, amount, accountID, day, comment, context.getString(R.string.sw_staff_payout_comment, staff.name))) }
    fun editOperation(id: String, amount: Long, day: LocalDate, done: () -> Unit) = execute(R.string.sw_client_save_failed, done = done) { setCurrent(storage.editOperation(id, amount, day)) }
    fun removeOperation(id: String, done: () -> Unit) = execute(R.string.sw_client_save_failed, done = done) { setCurrent(storage.removeOperation(id)) }

    /**
     * Unlike its neighbours, this method calls done inside the block, right after setCurrent,
     * instead of handing it to execute.
     */
    fun saveRecurring(rule: StudioRecurringExpense, done: () -> Unit = {}) = execute(R.string.sw_client_save_failed) { setCurrent(storage.saveRecurring(rule)); done() }
    fun removeRecurring(id: String, done: () -> Unit) = execute(R.string.sw_client_save_failed, done = done) { setCurrent(storage.removeRecurring(id)) }
    fun exportReport(month: YearMonth, pdf: Boolean) = execute(R.string.sw_report_export_error) {
        // If no book is loaded, checkNotNull throws IllegalStateException before any report file
        // is written.
        val file = studioExportReport(context, checkNotNull(book), month, pdf)
        // The MIME type follows the same pdf flag given to the exporter: true gives
        // application/pdf, false gives text/csv.
        shareStudioFile(context, file, if (pdf) "application/pdf" else "text/csv")
    }

    fun saveLead(lead: StudioLead, done: () -> Unit = {}) = execute(R.string.sw_client_save_failed, done = done) { setCurrent(storage.saveLead(lead)) }
    fun removeLead(id: String, done: () -> Unit) = execute(R.string.sw_client_save_failed, done = done) { setCurrent(storage.removeLead(id)) }

}

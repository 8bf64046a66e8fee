/*
 * Wraps a StudioBookStore so that each edit to articles, staff, accruals, salary skips, finance
 * setup and money operations runs inside execute with the same string resource. The value the
 * store returns is handed to setCurrent. Most done callbacks run inside the block right after
 * that.
 */
package ru.rennono.inucar.feature.studiowork

import android.content.Context
import java.time.YearMonth
import ru.rennono.inucar.R

// Each operation runs its storage call through execute and then sets the
// current book file from the result.
class StudioWorkspaceState internal constructor(
    private val context: Context,
    val storage: StudioBookStore
) {

    fun ensureArticles(defaults: List<StudioArticle>) = execute(R.string.sw_client_save_failed) {
        setCurrent(storage.ensureArticles(defaults))
    }

    fun saveArticle(article: StudioArticle, done: () -> Unit) = execute(R.string.sw_client_save_failed) {
        setCurrent(storage.saveArticle(article))
        // done comes after setCurrent in the block, so it runs only if the store call and
        // setCurrent return without throwing.
        done()
    }

    fun archiveArticle(id: String) = execute(R.string.sw_client_save_failed) {
        setCurrent(storage.archiveArticle(id))
    }

    fun setStaffFired(id: String, fired: Boolean) = execute(R.string.sw_client_save_failed) {
        // The month comes from the system clock at call time, not from the caller.
        setCurrent(storage.setStaffFired(id, fired, YearMonth.now()))
    }

    fun saveStaff(member: StudioStaff, done: () -> Unit) = execute(R.string.sw_client_save_failed) {
        setCurrent(storage.saveStaff(member))
        done()
    }

    fun addAccrual(accrual: StudioAccrual, done: () -> Unit) = execute(R.string.sw_client_save_failed) {
        setCurrent(storage.addAccrual(accrual))
        done()
    }

    // Here done is handed to execute instead of being called inside the block.
    fun removeAccrual(id: String, done: () -> Unit) = execute(R.string.sw_client_save_failed, after = done) {
        // execute decides when done runs relative to this block.
        setCurrent(storage.removeAccrual(id))
    }

    fun skipStaffSalary(id: String, month: YearMonth) = execute(R.string.sw_client_save_failed) {
        setCurrent(storage.skipStaffSalary(id, month))
    }

    fun prepareFinance() = execute(R.string.sw_client_save_failed) {
        // Default accounts and articles are rebuilt from the context on every call.
        val accounts = studioDefaultAccounts(context)
        val articles = studioDefaultArticles(context)
        setCurrent(storage.prepareFinance(accounts, articles))
    }

    fun addOperation(operation: StudioMoneyOperation, done: () -> Unit) = execute(R.string.sw_client_save_failed) {
        setCurrent(storage.addOperation(operation))
        done()
    }

}

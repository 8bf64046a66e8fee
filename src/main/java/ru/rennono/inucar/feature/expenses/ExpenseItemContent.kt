/*
 * Renders one entry of an expense feed inside a lazy list: it is the item-content function the
 * list calls with its item scope, index, composer and change flags. It picks the expense at the
 * index, then builds or reuses three handlers (open details, quick save and delete) from the
 * mutable states, report, reader and repository given to the constructor. Each handler is kept in
 * the composition and rebuilt only when one of its inputs changes. All three go to ExpenseFeedRow
 * with the expense, and the body is skipped when scope and index are known to be unchanged.
 */
package ru.rennono.inucar.feature.expenses

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import ru.rennono.inucar.feature.expenses.ownership.OwnershipReport

/** Элемент ленты расходов: строка с действиями открытия, быстрого сохранения и удаления. */
class ExpenseItemContent(
    private val items: List<Expense>,
    private val detailIdState: MutableState<String?>,
    private val pageState: MutableState<Int>,
    private val book: ExpenseRead,
    private val quickCategoryState: MutableState<ExpenseCategory>,
    private val quickAmountState: MutableState<String>,
    private val quickPlaceState: MutableState<String>,
    private val perKmBeforeState: MutableState<Double?>,
    private val hero: OwnershipReport,
    private val quickIdState: MutableState<String?>,
    private val repo: ExpenseRepository,
    private val entries: List<Expense>,
    private val deleteIdState: MutableState<String?>,
) : Function4<LazyItemScope, Int, androidx.compose.runtime.Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // dirty starts from the caller's flags. For each argument whose bits are still zero, the
        // composer is asked directly, adding 4 or 32 when the argument changed and 2 or 16 when it
        // did not.
        var dirty: Int = changed
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body is skipped only when the masked flags equal 146: scope and index are both known
        // unchanged (2 and 16), bit 128 is set and bit 1 is clear. For example, changed = 0 with
        // both arguments unchanged gives dirty = 18, and 18 and 147 = 18, so the row still runs.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // items.get throws IndexOutOfBoundsException when index is outside items, so the list
            // must size the feed from this same list.
            val e: Expense = items.get(index)
            // The group wraps the three remembered slots below. rememberedValue reads slots by
            // position, so the three blocks must keep this order, or each would receive another's
            // cached handler.
            composer.startReplaceGroup(-1856020637)
            sourceInformation(
                composer,
                "CN(expense)*378@18527L52,379@18632L82,380@18767L25,378@18494L299:ExpensesRoute.kt#333kps",
            )
            sourceInformationMarkerStart(composer, 1602697161, "CC(remember):ExpensesRoute.kt#9igjgp")
            // The infix or does not short-circuit, so every changed call runs and records its key
            // on each pass, even after one key already differs.
            val routeChanged = composer.changed(detailIdState) or composer.changedInstance(e) or
                composer.changed(pageState)
            var routeValue = composer.rememberedValue()
            if (routeChanged || routeValue === Composer.Empty) {
                routeValue = ExpenseDetailClick(
                    e = e,
                    detailIdState = detailIdState,
                    pageState = pageState,
                )
                composer.updateRememberedValue(routeValue)
            }
            val route: Function0<Unit> = routeValue as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, 1602700551, "CC(remember):ExpensesRoute.kt#9igjgp")
            // The quick-save handler depends on ten inputs. A change to any of them, such as a new
            // expense instance or a new entries list, drops the cached handler and builds a fresh
            // one.
            val saveChanged = composer.changedInstance(book) or composer.changed(quickCategoryState) or
                composer.changed(quickAmountState) or composer.changed(quickPlaceState) or
                composer.changed(perKmBeforeState) or composer.changedInstance(hero) or
                composer.changed(quickIdState) or composer.changedInstance(repo) or
                composer.changedInstance(e) or composer.changedInstance(entries)
            var saveValue = composer.rememberedValue()
            if (saveChanged || saveValue === Composer.Empty) {
                saveValue = ExpenseQuickSave(
                    e = e,
                    entries = entries,
                    book = book,
                    hero = hero,
                    repo = repo,
                    quickCategoryState = quickCategoryState,
                    quickAmountState = quickAmountState,
                    quickPlaceState = quickPlaceState,
                    perKmBeforeState = perKmBeforeState,
                    quickIdState = quickIdState,
                )
                composer.updateRememberedValue(saveValue)
            }
            val save: Function0<Unit> = saveValue as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, 1602704814, "CC(remember):ExpensesRoute.kt#9igjgp")
            val deleteChanged = composer.changed(deleteIdState) or composer.changedInstance(e)
            var deleteValue = composer.rememberedValue()
            if (deleteChanged || deleteValue === Composer.Empty) {
                deleteValue = ExpenseDeleteAction(
                    e = e,
                    deleteIdState = deleteIdState,
                )
                composer.updateRememberedValue(deleteValue)
            }
            val delete: Function0<Unit> = deleteValue as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            // The trailing 0 passes no change flags, so ExpenseFeedRow checks its own arguments;
            // stable remembered handlers let it skip when nothing changed.
            ExpenseFeedRow(
                e,
                route,
                save,
                delete,
                composer,
                0,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When the body is skipped, the previously emitted row and its cached handlers stay in
            // place unchanged.
            composer.skipToGroupEnd()
        }
    }
}

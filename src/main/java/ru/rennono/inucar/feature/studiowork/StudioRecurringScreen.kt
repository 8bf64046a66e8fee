/*
 * Lists the studio's recurring expenses. A summary card shows the monthly total of active items,
 * how much of this month's expenses came from recurring charges and the nearest upcoming charge.
 * Below it, each item gets a card with edit and pause controls. A saveable editor id drives the
 * form: null hides it, an empty string opens it for a new item, and an existing id opens it
 * prefilled. The form builds a StudioRecurringExpense and passes it to state.saveRecurring or
 * removeRecurring. All controls are disabled while the workspace is not editable or is busy.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.studios.StudioHeading
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarType

@Composable
fun StudioRecurringScreen(book: StudioBook, state: StudioWorkspaceState) {
    val today = LocalDate.now()
    val month = YearMonth.from(today)
    val context = LocalContext.current
    // The first configured locale formats the next-charge date, so the month name follows the
    // device language.
    val formatterLocale = context.resources.configuration.locales[0]
    // Paused items are left out of the total, the active count and the next-charge search, but
    // they still get cards below.
    val active = book.recurring.filterNot { it.isPaused }
    val monthSummary = studioFinanceSummary(book.operations, month)
    // Sums this month's expense operations linked to any recurring item. For example, two
    // 5000-ruble charges give 10000, which is then set against all of the month's expenses.
    val posted = book.operations
        .filter { it.kind == StudioOperationKind.expense && it.recurringID != null && YearMonth.from(it.day) == month }
        .sumOf { it.amountRubles }
    // Pairs each active item with its next date and keeps the earliest. Items for which
    // studioNextRecurring returns null drop out, so next is null when none remain.
    val next = active
        .mapNotNull { item -> studioNextRecurring(item, book.operations, today)?.let { it to item } }
        .minByOrNull { it.first }
    val readOnly = !state.editable || state.busy
    // Null means no form, an empty string means a new item, and any other value is the id of the
    // item being edited. rememberSaveable keeps the form open across configuration changes.
    var editor by rememberSaveable { mutableStateOf<String?>(null) }
    StudioDashboardPage {
        StudioDashboardCard {
            StudioHeading(R.string.sw_recurring_month_total)
            Text(context.rubles(active.sumOf { it.amountRubles }), style = InUCarType.dataLarge, color = InUCarPalette.gold)
            Text(stringResource(R.string.sw_recurring_active_count, active.size, book.recurring.size))
            // The posted-share line appears only when studioPercent yields a value.
            studioPercent(posted, monthSummary.expenses)?.let {
                Text(stringResource(R.string.sw_recurring_posted, context.rubles(posted), context.rubles(monthSummary.expenses), it), style = InUCarType.dataMedium)
            }
            next?.let { (date, item) ->
                Text(stringResource(R.string.sw_recurring_next, date.format(DateTimeFormatter.ofPattern("d MMMM", formatterLocale)), item.name, context.rubles(item.amountRubles)))
            }
        }
        if (book.recurring.isEmpty()) InUCarState(InUCarStateKind.Empty, stringResource(R.string.sw_recurring_empty))
        // Cards are ordered by billing day, not by the stored order.
        book.recurring.sortedBy { it.dayOfMonth }.forEach { item ->
            StudioDashboardCard {
                Text(item.name, style = InUCarType.heading)
                Text(context.rubles(item.amountRubles), style = InUCarType.dataMedium)
                Text(listOfNotNull(
                    stringResource(R.string.sw_recurring_day, item.dayOfMonth),
                    book.articles.firstOrNull { it.id.equals(item.articleID, true) }?.let { studioArticleDisplayName(it) },
                    book.accounts.firstOrNull { it.id.equals(item.accountID, true) }?.let { studioAccountDisplayName(it) }
                ).joinToString(" · "))
                if (item.isPaused) Text(stringResource(R.string.sw_recurring_paused), color = InUCarPalette.warning)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                    InUCarButton(stringResource(R.string.sw_client_edit), { editor = item.id }, style = InUCarButtonStyle.Text, enabled = !readOnly)
                    InUCarButton(
                        stringResource(if (item.isPaused) R.string.sw_recurring_resume else R.string.sw_recurring_pause),
                        { state.saveRecurring(item.copy(isPaused = !item.isPaused)) },
                        style = InUCarButtonStyle.Text,
                        enabled = !readOnly
                    )
                }
            }
        }
        // A new item needs at least one account, because the form cannot save without an
        // accountID.
        InUCarButton(stringResource(R.string.sw_recurring_new), { editor = "" }, enabled = !readOnly && book.accounts.isNotEmpty())
        Text(stringResource(R.string.sw_recurring_explanation))
    }
    // If the id matches no item, for example the empty string, the form opens with a null item and
    // behaves as a new one.
    editor?.let { id -> StudioRecurringForm(book, state, book.recurring.firstOrNull { it.id.equals(id, true) }, today) { editor = null } }
}

@Composable
private fun StudioRecurringForm(book: StudioBook, state: StudioWorkspaceState, item: StudioRecurringExpense?, today: LocalDate, onClose: () -> Unit) {
    // Hidden accounts and archived articles are hidden, except the ones the edited item already
    // uses, so its current choice stays selectable.
    val accounts = book.accounts.filter { !it.isHidden || it.id.equals(item?.accountID, true) }
    val articles = book.articles.filter { it.kind == StudioArticleKind.expense && (!it.isArchived || it.id.equals(item?.articleID, true)) }
    // The id is fixed once per form, either the existing one or a fresh studioID, so a new item
    // keeps the same id across recompositions.
    val id by rememberSaveable { mutableStateOf(item?.id ?: studioID()) }
    var name by rememberSaveable { mutableStateOf(item?.name.orEmpty()) }
    var amountText by rememberSaveable { mutableStateOf(item?.amountRubles?.toString().orEmpty()) }
    // The day is clamped to 1..28 so it exists in every month, matching the choice list below.
    var day by rememberSaveable { mutableIntStateOf((item?.dayOfMonth ?: 1).coerceIn(1, 28)) }
    var accountID by rememberSaveable { mutableStateOf(item?.accountID ?: accounts.firstOrNull()?.id) }
    var articleID by rememberSaveable { mutableStateOf(item?.articleID) }
    // Only positive whole rubles count. Empty input or "0" gives null, which keeps Save disabled.
    val amount = amountText.toLongOrNull()?.takeIf { it > 0 }
    val readOnly = !state.editable || state.busy
    // For a new item, only the day check applies. With today the 15th, day 10 shows the
    // immediate-charge notice, while day 20 does not.
    val month = YearMonth.from(today)
    // This month's charge is due and neither skipped nor posted yet
    val immediate = (item == null || !item.isPaused) && today.dayOfMonth >= day &&
        (item == null || (month !in item.skippedMonths && book.operations.none {
            it.recurringID.equals(item.id, true) && it.recurringMonth == month
        }))
    // Dismissing is ignored while busy. Save is enabled only when name, amount, account and
    // article are all set.
    StudioFormDialog(if (item == null) R.string.sw_recurring_new else R.string.sw_recurring_edit, { if (!state.busy) onClose() }, !readOnly && name.isNotBlank() && amount != null && accountID != null && articleID != null, {
        // The checkNotNull calls rely on the enable condition above. An edit keeps the item's
        // pause flag, start month and skipped months, while a new item starts this month with no
        // skips.
        state.saveRecurring(StudioRecurringExpense(id, name, checkNotNull(amount), day, checkNotNull(articleID), checkNotNull(accountID), item?.isPaused == true, item?.startMonth ?: month, item?.skippedMonths.orEmpty()), onClose)
    }) {
        StudioField(name, { name = it }, R.string.sw_title_field)
        StudioField(amountText, { amountText = it.digits(9) }, R.string.sw_recurring_amount, keyboardType = KeyboardType.Number)
        StudioChoiceField(R.string.sw_recurring_day_of_month, (1..28).map { it.toString() to it.toString() }, day.toString(), { day = it.toInt() }, !readOnly)
        StudioChoiceField(R.string.sw_finance_account, accounts.map { it.id to studioAccountDisplayName(it) }, accountID, { accountID = it }, !readOnly)
        StudioChoiceField(R.string.sw_finance_article, articles.map { it.id to studioArticleDisplayName(it) }, articleID, { articleID = it }, !readOnly, R.string.sw_finance_choose_article)
        if (immediate) Text(stringResource(R.string.sw_recurring_immediate))
        item?.let { StudioDeleteButton(R.string.sw_recurring_delete, stringResource(R.string.sw_recurring_delete_title), !readOnly, stringResource(R.string.sw_recurring_delete_message)) { state.removeRecurring(it.id, onClose) } }
        // The failure text is shown only when the workspace notice is the save-failure string.
        if (state.notice == R.string.sw_client_save_failed) Text(stringResource(R.string.sw_client_save_failed), color = InUCarPalette.danger)
    }
}

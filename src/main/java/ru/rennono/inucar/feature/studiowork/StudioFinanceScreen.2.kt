package ru.rennono.inucar.feature.studiowork

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import java.time.YearMonth
import java.util.Locale
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

// Articles beyond this many are merged into a single "other" share.
private const val RemainderCount = 4

// Page body of the finance screen: month navigation, the summary hero, the
// expense and income actions, the accounts card, the expense articles card,
// the recurring and articles buttons and the closing card.
@Composable
private fun ColumnScope.StudioFinancePage(
    summary: StudioFinanceSummary, previousSummary: StudioFinanceSummary, book: StudioBook,
    currentMonth: YearMonth, month: MutableState<String>, locale: Locale,
    lastMonth: YearMonth, canEdit: Boolean, pendingAction: MutableState<String>,
    context: Context, transferFromAccountId: MutableState<String>,
    openRecurring: () -> Unit, openArticles: () -> Unit, rootArticles: List<StudioArticle>,
    createArticle: (String?) -> Unit, manageArticles: MutableState<String>,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
        // Keyed on currentMonth so the step is always taken from the month being shown.
        val previousMonth = remember(month, currentMonth) { { setMonthString(month, currentMonth.minusMonths(1).toString()) } }
        InUCarButton(stringResource(R.string.sw_previous_month), previousMonth, Modifier.weight(1f), style = InUCarButtonStyle.Text)
        Text(studioMonthTitle(currentMonth, locale), Modifier.weight(1f), textAlign = TextAlign.Center, style = InUCarType.heading)
        val nextMonth = remember(month, currentMonth) { { setMonthString(month, currentMonth.plusMonths(1).toString()) } }
        // Forward navigation stops at lastMonth. Going back has no lower bound.
        InUCarButton(stringResource(R.string.sw_next_month), nextMonth, Modifier.weight(1f), style = InUCarButtonStyle.Text, enabled = currentMonth < lastMonth)
    }
    StudioFinanceHero(summary, previousSummary)
    Row(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s), verticalAlignment = Alignment.Top) {
        // Income is gated by the same rule as expense: both need at least one account.
        val expenseEnabled = canEdit && book.accounts.isNotEmpty()
        val createExpense = remember(pendingAction) { { setPendingAction(pendingAction, "expense") } }
        InUCarButton(stringResource(R.string.sw_finance_new_expense), createExpense, Modifier.weight(1f), enabled = expenseEnabled)
        val createIncome = remember(pendingAction) { { setPendingAction(pendingAction, "income") } }
        InUCarButton(stringResource(R.string.sw_finance_new_income), createIncome, Modifier.weight(1f), style = InUCarButtonStyle.Secondary, enabled = expenseEnabled)
    }
    StudioDashboardCard {
        StudioFinanceAccountsCard(book.accounts, book, context, pendingAction, transferFromAccountId, canEdit)
    }
    val other = stringResource(R.string.sw_act_other)
    val noArticle = stringResource(R.string.sw_finance_no_article)
    // Articles are renamed to their display names before totals are computed, so share labels
    // appear localized.
    val localizedArticles = book.articles.map { article -> article.copy(name = studioArticleDisplayName(article)) }
    val shares = remember(book, currentMonth, noArticle, localizedArticles) {
        // Zero and negative totals are dropped, so the card is hidden when the month has no
        // expense.
        studioExpenseArticles(book.copy(articles = localizedArticles), currentMonth, noArticle).filter { article -> article.second > 0L }
    }
    if (shares.isNotEmpty()) StudioDashboardCard {
        StudioHeading(R.string.sw_report_articles_title)
        // Up to five shares are shown as they are; with six or more, the first four stay and the
        // rest are summed under "other". For example, seven shares become four rows plus one
        // "other" row holding the last three.
        StudioMoneyShares(
            if (shares.size <= RemainderCount + 1) shares else shares.take(RemainderCount) + (other to shares.drop(RemainderCount).sumOf { article -> article.second }))
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
        InUCarButton(stringResource(R.string.sw_recurring), openRecurring, style = InUCarButtonStyle.Text)
        InUCarButton(stringResource(R.string.sw_articles), openArticles, style = InUCarButtonStyle.Text)
    }
    StudioDashboardCard {
        StudioFinanceArticlesCard(rootArticles, book, createArticle, manageArticles, canEdit)
    }
}

/**
 * Lists each visible account with its balance and a transfer action that starts from that account.
 */
@Composable
private fun ColumnScope.StudioFinanceAccountsCard(
    accounts: List<StudioMoneyAccount>, book: StudioBook, context: Context,
    pendingAction: MutableState<String>, transferFromAccountId: MutableState<String>, canEdit: Boolean,
) {
    StudioHeading(R.string.sw_finance_accounts)
    // Hidden accounts are neither listed nor counted toward the two accounts a transfer needs.
    val visible = accounts.filterNot(StudioMoneyAccount::isHidden)
    visible.forEach { account ->
        val balance = studioAccountBalance(account, book.operations)
        Text(studioAccountDisplayName(account), style = InUCarType.heading)
        // A negative balance is drawn in the warning color.
        Text(rubles(context, balance),
            color = if (balance < 0) InUCarPalette.warning else InUCarPalette.primaryText, style = InUCarType.dataMedium)
        InUCarButton(stringResource(R.string.sw_finance_transfer), {
            // The source account is stored before the pending action is raised, so the transfer
            // starts from this account.
            setSelectedAccountId(transferFromAccountId, account.id)
            setPendingAction(pendingAction, "transfer")
        }, style = InUCarButtonStyle.Text, enabled = canEdit && visible.size > 1)
    }
}

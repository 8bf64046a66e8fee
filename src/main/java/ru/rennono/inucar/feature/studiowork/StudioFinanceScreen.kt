/*
 * Compose UI for a studio's money book: a month-by-month finance dashboard, dialogs to add or
 * correct money operations, and a money card for one order. StudioFinanceScreen owns the saveable
 * state: the shown month as text, the pending operation kind, the transfer source account and the
 * operation picked for correction. It passes these MutableState holders down through
 * studioFinanceContent and StudioFinancePage, whose buttons write into them. On the next
 * composition the screen opens StudioOperationForm or StudioOperationEditor from those values, and
 * both dialogs hand their result to StudioWorkspaceState with the close callback.
 * StudioOperationRow renders one operation in the month list, the editor and the order card alike.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.studios.StudioHeading
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType
import androidx.compose.material3.HorizontalDivider
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.text.input.KeyboardType
import java.time.LocalDate
import java.time.ZoneId
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import java.time.Instant

@Composable
internal fun StudioFinanceScreen(
    book: StudioBook,
    state: StudioWorkspaceState,
    onRecurring: () -> Unit,
    onArticles: () -> Unit,
    onOrder: (String) -> Unit,
) {
    // Read on every composition; it is the default shown month and the upper bound for the
    // next-month button.
    val currentMonth = YearMonth.now()
    // The shown month is kept as YearMonth ISO text so rememberSaveable can store it; the next
    // lines parse it back on each composition.
    val monthState = rememberSaveable { mutableStateOf(currentMonth.toString()) }
    val monthText by monthState
    val selectedMonth = YearMonth.parse(monthText)
    val context = LocalContext.current
    // The first configured locale formats month titles in the page.
    val locale = context.resources.configuration.locales[0]
    // Keyed on the operations list and the month, so the totals are recomputed only when either
    // changes; previousSummary covers the month before and feeds the hero's profit comparison.
    val summary = remember(book.operations, selectedMonth) { studioFinanceSummary(book.operations, selectedMonth) }
    val previousSummary = remember(book.operations, selectedMonth) {
        studioFinanceSummary(book.operations, selectedMonth.minusMonths(1))
    }
    // Only the selected month's operations are listed in the operations card.
    val operations = remember(book.operations, selectedMonth) { studioMonthOperations(book.operations, selectedMonth) }
    // The operation kind is kept by its enum name so it can be saved across restoration.
    val kindState = rememberSaveable { mutableStateOf<String?>(null) }
    var selectedKind by kindState
    // Id of the account a transfer starts from, written by the accounts card together with the
    // pending kind.
    val transferState = rememberSaveable { mutableStateOf<String?>(null) }
    var transferTarget by transferState
    // Id of the operation opened for correction; null means no editor is shown.
    val operationState = rememberSaveable { mutableStateOf<String?>(null) }
    var selectedOperationId by operationState
    // Buttons and row selection are enabled only while the workspace is editable and no request is
    // running.
    val editable = state.editable && !state.busy
    // The dashboard column's scope is passed on as columnScope so the helper can call the
    // ColumnScope extensions below.
    StudioDashboardPage {
        studioFinanceContent(
            summary = summary,
            previousSummary = previousSummary,
            book = book,
            selectedMonth = selectedMonth,
            monthState = monthState,
            locale = locale,
            currentMonth = currentMonth,
            editable = editable,
            kindState = kindState,
            context = context,
            transferState = transferState,
            onRecurring = onRecurring,
            onArticles = onArticles,
            operations = operations,
            onOrder = onOrder,
            operationState = operationState,
            columnScope = this,
        )
    }
    // A non-null kind name opens the add form; valueOf needs exactly income, expense or transfer,
    // which are the strings the page buttons write. Closing clears both the kind and the transfer
    // source, so a later form starts fresh.
    selectedKind?.let { kindName ->
        val kind = StudioOperationKind.valueOf(kindName)
        StudioOperationForm(
            book = book,
            state = state,
            kind = kind,
            fromID = transferTarget.takeIf { kind == StudioOperationKind.transfer },
            onClose = {
                selectedKind = null
                transferTarget = null
            },
        )
    }
    // The editor follows the live book: when the saved id matches no operation, no editor is
    // composed.
    book.operations.firstOrNull { it.id == selectedOperationId }?.let { operation ->
        StudioOperationEditor(book = book, operation = operation, state = state) {
            selectedOperationId = null
        }
    }
}

/**
 * Standalone month name (pattern LLLL) plus the year, with the first letter upper-cased by the
 * locale's rules; used as the navigation title.
 */
fun studioMonthTitle(month: YearMonth, locale: Locale): String =
    month.format(DateTimeFormatter.ofPattern("LLLL yyyy", locale))
        .replaceFirstChar { character -> character.titlecase(locale) }

/**
 * Month name only, in the standalone full form, first letter upper-cased.
 */
fun studioMonthName(month: YearMonth, locale: Locale): String =
    month.month.getDisplayName(TextStyle.FULL_STANDALONE, locale)
        .replaceFirstChar { character -> character.titlecase(locale) }

/**
 * String resource for each kind; rows use it as fallback headline text and the editor uses it as
 * its title.
 */
fun StudioOperationKind.label(): Int = when (this) {
    StudioOperationKind.income -> R.string.sw_finance_income
    StudioOperationKind.expense -> R.string.sw_finance_expense
    StudioOperationKind.transfer -> R.string.sw_finance_transfer
}

// The finance page with the operations of the month below it; an operation opens for correction
// while the book can be edited.
@Composable
private fun studioFinanceContent(
    summary: StudioFinanceSummary,
    previousSummary: StudioFinanceSummary,
    book: StudioBook,
    selectedMonth: YearMonth,
    monthState: MutableState<String>,
    locale: Locale,
    currentMonth: YearMonth,
    editable: Boolean,
    kindState: MutableState<String?>,
    context: Context,
    transferState: MutableState<String?>,
    onRecurring: () -> Unit,
    onArticles: () -> Unit,
    operations: List<StudioMoneyOperation>,
    onOrder: (String) -> Unit,
    operationState: MutableState<String?>,
    columnScope: ColumnScope,
) = with(columnScope) {
    // Saved id of the last article tapped in the articles card; empty until one is picked.
    val chosenArticle = rememberSaveable { mutableStateOf("") }
    // Arguments are positional: the selected month fills the page's currentMonth, the present
    // month fills lastMonth, kindState becomes pendingAction and transferState becomes
    // transferFromAccountId. Only non-archived articles go to the articles card.
    StudioFinancePage(
        summary, previousSummary, book, selectedMonth, monthState, locale, currentMonth, editable, kindState,
        context, transferState, onRecurring, onArticles, book.articles.filterNot(StudioArticle::isArchived),
        { onArticles() }, chosenArticle,
    )
    // Row taps write operationState only when editable; onOrder opens the order linked to an
    // operation.
    StudioDashboardCard { studioOperationsSection(operations, book, onOrder, operationState, editable) }
}

/**
 * These setters write into state holders owned by StudioFinanceScreen's rememberSaveable, so the
 * change recomposes the screen and survives restoration.
 */
private fun setMonthString(state: MutableState<String>, value: String) { state.value = value }

private fun setPendingAction(state: MutableState<String?>, value: String?) { state.value = value }

private fun setSelectedAccountId(state: MutableState<String?>, value: String?) { state.value = value }

private fun selectOperation(state: MutableState<String?>, value: String?) { state.value = value }

// The articles of the book; one of them or a new one opens in the references.
@Composable
private fun ColumnScope.StudioFinanceArticlesCard(
    articles: List<StudioArticle>,
    book: StudioBook,
    openArticle: (String?) -> Unit,
    chosen: MutableState<String>,
    canEdit: Boolean,
) {
    StudioHeading(R.string.sw_articles_title)
    // The empty state is shown in addition to the heading and the new-article button, which stay
    // visible.
    if (articles.isEmpty()) InUCarState(InUCarStateKind.Empty, stringResource(R.string.sw_article_empty))
    articles.forEach { article ->
        InUCarButton(
            studioArticleDisplayName(article),
            {
                chosen.value = article.id
                openArticle(article.id)
            },
            style = InUCarButtonStyle.Text,
        )
    }
    // A null id asks for a new article; this button needs edit rights, while tapping an existing
    // article is always enabled.
    InUCarButton(stringResource(R.string.sw_article_new), { openArticle(null) }, style = InUCarButtonStyle.Secondary, enabled = canEdit)
}

// Articles beyond this many are merged into a single "other" share.
private const val RemainderCount = 4

// Page body of the finance screen: month navigation, the summary hero, the
// expense and income actions, the accounts card, the expense articles card,
// the recurring and articles buttons and the closing card.
@Composable
private fun ColumnScope.StudioFinancePage(
    summary: StudioFinanceSummary, previousSummary: StudioFinanceSummary, book: StudioBook,
    currentMonth: YearMonth, month: MutableState<String>, locale: Locale,
    lastMonth: YearMonth, canEdit: Boolean, pendingAction: MutableState<String?>,
    context: Context, transferFromAccountId: MutableState<String?>,
    openRecurring: () -> Unit, openArticles: () -> Unit, rootArticles: List<StudioArticle>,
    createArticle: (String?) -> Unit, manageArticles: MutableState<String>,
) {
    // Three equal-weight cells: previous button, month title, next button.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
        // The lambda is rebuilt when the state holder or the shown month changes; going back has
        // no lower bound.
        val previousMonth = remember(month, currentMonth) { { setMonthString(month, currentMonth.minusMonths(1).toString()) } }
        InUCarButton(stringResource(R.string.sw_previous_month), previousMonth, Modifier.weight(1f), style = InUCarButtonStyle.Text)
        Text(studioMonthTitle(currentMonth, locale), Modifier.weight(1f), textAlign = TextAlign.Center, style = InUCarType.heading)
        val nextMonth = remember(month, currentMonth) { { setMonthString(month, currentMonth.plusMonths(1).toString()) } }
        // Next is enabled only while the shown month is before lastMonth, the present month when
        // the screen composed.
        InUCarButton(stringResource(R.string.sw_next_month), nextMonth, Modifier.weight(1f), style = InUCarButtonStyle.Text, enabled = currentMonth < lastMonth)
    }
    StudioFinanceHero(summary, previousSummary)
    Row(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s), verticalAlignment = Alignment.Top) {
        // Both new-income and new-expense need edit rights and at least one account. The strings
        // written must equal the enum names, because the screen turns them back with valueOf.
        val expenseEnabled = canEdit && book.accounts.isNotEmpty()
        val createExpense = remember(pendingAction) { { setPendingAction(pendingAction, "expense") } }
        InUCarButton(stringResource(R.string.sw_finance_new_expense), createExpense, Modifier.weight(1f), enabled = expenseEnabled)
        val createIncome = remember(pendingAction) { { setPendingAction(pendingAction, "income") } }
        InUCarButton(stringResource(R.string.sw_finance_new_income), createIncome, Modifier.weight(1f), style = InUCarButtonStyle.Secondary, enabled = expenseEnabled)
    }
    StudioDashboardCard {
        // The accounts card writes the same pending action and the transfer source account.
        StudioFinanceAccountsCard(book.accounts, book, context, pendingAction, transferFromAccountId, canEdit)
    }
    val other = stringResource(R.string.sw_act_other)
    val noArticle = stringResource(R.string.sw_finance_no_article)
    // Articles are renamed to their display names before the shares are computed, so share labels
    // show the same names as elsewhere; the copied book is used only for this computation.
    val localizedArticles = book.articles.map { article -> article.copy(name = studioArticleDisplayName(article)) }
    // Only articles with a positive expense total in the shown month are kept.
    val shares = remember(book, currentMonth, noArticle, localizedArticles) {
        studioExpenseArticles(book.copy(articles = localizedArticles), currentMonth, noArticle).filter { article -> article.second > 0L }
    }
    if (shares.isNotEmpty()) StudioDashboardCard {
        StudioHeading(R.string.sw_report_articles_title)
        StudioMoneyShares(
            if (shares.size <= RemainderCount + 1) shares else shares.take(RemainderCount) + (other to shares.drop(RemainderCount).sumOf { article -> article.second }))
    }
    // The recurring and articles screens open regardless of edit rights.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
        InUCarButton(stringResource(R.string.sw_recurring), openRecurring, style = InUCarButtonStyle.Text)
        InUCarButton(stringResource(R.string.sw_articles), openArticles, style = InUCarButtonStyle.Text)
    }
    StudioDashboardCard {
        // createArticle is the opener built in studioFinanceContent, and manageArticles is its
        // saved chosen-article id.
        StudioFinanceArticlesCard(rootArticles, book, createArticle, manageArticles, canEdit)
    }
}

@Composable
private fun ColumnScope.StudioFinanceAccountsCard(
    accounts: List<StudioMoneyAccount>, book: StudioBook, context: Context,
    pendingAction: MutableState<String?>, transferFromAccountId: MutableState<String?>, canEdit: Boolean,
) {
    StudioHeading(R.string.sw_finance_accounts)
    // Hidden accounts are left out; each balance is computed by studioAccountBalance from every
    // operation of the book, not only the shown month.
    val visible = accounts.filterNot(StudioMoneyAccount::isHidden)
    visible.forEach { account ->
        val balance = studioAccountBalance(account, book.operations)
        Text(studioAccountDisplayName(account), style = InUCarType.heading)
        // A negative balance is drawn in the warning colour.
        Text(context.rubles(balance),
            color = if (balance < 0) InUCarPalette.warning else InUCarPalette.primaryText, style = InUCarType.dataMedium)
        // Sets the source account and then the pending kind "transfer"; enabled only with more
        // than one visible account, since a transfer needs a different target.
        InUCarButton(stringResource(R.string.sw_finance_transfer), {
            setSelectedAccountId(transferFromAccountId, account.id)
            setPendingAction(pendingAction, "transfer")
        }, style = InUCarButtonStyle.Text, enabled = canEdit && visible.size > 1)
    }
}

/**
 * Profit card for one month: profit in gold when zero or above and in warning colour when
 * negative, then revenue, expenses and margin, with a dash when margin is null.
 */
@Composable
fun StudioFinanceHero(
    summary: StudioFinanceSummary,
    previous: StudioFinanceSummary,
) {
    val context = LocalContext.current
    StudioDashboardCard {
        StudioHeading(R.string.sw_finance_profit)
        Text(
            context.rubles(summary.profit),
            style = InUCarType.dataLarge,
            color = if (summary.profit >= 0) InUCarPalette.gold else InUCarPalette.warning,
        )
        StudioDashboardFigure(R.string.sw_finance_revenue, context.rubles(summary.revenue))
        StudioDashboardFigure(R.string.sw_finance_expenses, context.rubles(summary.expenses))
        StudioDashboardFigure(R.string.sw_finance_margin, summary.margin?.let { stringResource(R.string.sw_percent, it) } ?: "—")
        // The comparison is shown only when the previous month's profit is positive; with profit
        // 15000 against 10000, studioPercent receives the difference 5000 and the base 10000.
        if (previous.profit > 0) {
            val change = studioPercent(summary.profit - previous.profit, previous.profit)
            // studioPercent can return null, in which case no comparison line is drawn.
            if (change != null) {
                Text(stringResource(R.string.sw_finance_previous_profit, change), style = InUCarType.dataMedium)
            }
        }
    }
}

/**
 * Heading, an empty state when there are no operations, then one row per operation, each followed
 * by a divider. Each row's select lambda is remembered per state holder and operation.
 */
@Composable
private fun ColumnScope.studioOperationsSection(
    operations: List<StudioMoneyOperation>,
    book: StudioBook,
    onOperationClick: (String) -> Unit,
    selection: MutableState<String?>,
    correctionMode: Boolean,
) {
    StudioHeading(R.string.sw_finance_operations)
    if (operations.isEmpty()) InUCarState(InUCarStateKind.Empty, stringResource(R.string.sw_finance_operations_empty))
    operations.forEach { operation ->
        val select = remember(selection, operation) { { selectOperation(selection, operation.id) } }
        // Rows can only be selected while correction mode is on.
        StudioOperationRow(operation, book, onOperationClick, select.takeIf { correctionMode })
        HorizontalDivider(color = InUCarPalette.separator)
    }
}

// Composable row that displays one money operation of a studio book, with its article,
// accounts, date, optional order button and an optional edit click.
@Composable
private fun StudioOperationRow(
    operation: StudioMoneyOperation,
    book: StudioBook,
    onOrder: ((String) -> Unit)? = null,
    onEdit: (() -> Unit)? = null
) {
    // Rows read the first configured locale themselves, so they format the same in every caller.
    val context = LocalContext.current
    val locale = context.resources.configuration.locales[0]
    // Ids are compared ignoring case; an article or account that is not found yields null and
    // drops out of the text.
    val article = book.articles.firstOrNull { it.id.equals(operation.articleID, ignoreCase = true) }
        ?.let { studioArticleDisplayName(it) }
    val account = book.accounts.firstOrNull { it.id.equals(operation.accountID, ignoreCase = true) }
        ?.let { studioAccountDisplayName(it) }
    val target = book.accounts.firstOrNull { it.id.equals(operation.toAccountID, ignoreCase = true) }
        ?.let { studioAccountDisplayName(it) }
    // The order button appears only when a linked order exists and a callback was given.
    val linkedOrder = book.order(operation.orderID)
    // Headline precedence: a non-blank comment, else the article name, else the kind label; an
    // expense with no comment in article Rent shows Rent.
    val primary = operation.comment.ifBlank { article ?: stringResource(operation.kind.label()) }
    val amount = context.rubles(operation.amountRubles)
    val color = when (operation.kind) {
        StudioOperationKind.income -> InUCarPalette.success
        StudioOperationKind.expense -> InUCarPalette.warning
        StudioOperationKind.transfer -> InUCarPalette.primaryText
    }
    // Income gets a plus, expense a typographic minus sign and a transfer no sign.
    val prefix = when (operation.kind) {
        StudioOperationKind.income -> "+"
        StudioOperationKind.expense -> "\u2212"
        StudioOperationKind.transfer -> ""
    }
    // The whole row becomes clickable only when onEdit is given.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onEdit != null) Modifier.clickable(onClick = onEdit) else Modifier),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)
        ) {
            Text(primary, modifier = Modifier.weight(1f))
            Text(prefix + amount, color = color, style = InUCarType.dataMedium)
        }
        // Day, then the account or "source → target" for a transfer, then the article unless it
        // already is the headline, then the recurring badge, all joined by middle dots; null parts
        // are skipped.
        val details = listOfNotNull(
            operation.day.format(DateTimeFormatter.ofPattern("d MMMM", locale)),
            listOfNotNull(account, target).joinToString(" \u2192 ").takeIf { it.isNotEmpty() },
            if (article != primary) article else null,
            if (operation.recurringID != null) stringResource(R.string.sw_finance_recurring_badge) else null
        ).joinToString(" \u00b7 ")
        Text(details, color = InUCarPalette.secondaryText, style = InUCarType.support)
        if (linkedOrder != null && onOrder != null) {
            InUCarButton(
                text = context.orderNumber(linkedOrder),
                onClick = { onOrder(linkedOrder.id) },
                style = InUCarButtonStyle.Text
            )
        }
    }
}

/**
 * Correction dialog for one existing operation: amount and day can change, or the operation can be
 * removed, through StudioWorkspaceState.
 */
@Composable
private fun StudioOperationEditor(book: StudioBook, operation: StudioMoneyOperation, state: StudioWorkspaceState, onClose: () -> Unit) {
    val context = LocalContext.current
    val zoneId = ZoneId.systemDefault()
    // Keyed on the operation id, so opening a different operation resets both texts to its values.
    val amountText = rememberSaveable(operation.id) { mutableStateOf(operation.amountRubles.toString()) }
    val dayText = rememberSaveable(operation.id) { mutableStateOf(operation.day.toString()) }
    // Only amounts from 1 up to 999 999 999 rubles are accepted.
    val amount = amountText.value.toLongOrNull()?.takeIf { it in 1L..<1_000_000_000L }
    // Payments of an order are read-only here: no confirm, no date field and no delete button.
    val editable = state.editable && !state.busy && !operation.isOrderPayment
    // Dismissal is ignored while busy; checkNotNull on confirm holds because confirm is enabled
    // only when amount is non-null.
    StudioFormDialog(
        title = operation.kind.label(),
        onDismiss = { if (!state.busy) onClose() },
        confirmEnabled = editable && amount != null,
        onConfirm = {
            state.editOperation(operation.id, checkNotNull(amount), LocalDate.parse(dayText.value), onClose)
        }
    ) {
        // Read-only preview: no order button and no edit click.
        StudioOperationRow(operation, book)
        StudioField(
            amountText.value,
            { amountText.value = it.digits(9) },
            R.string.sw_staff_amount,
            KeyboardType.Number,
            enabled = editable
        )
        if (operation.isOrderPayment) {
            Text(stringResource(R.string.sw_operation_payment_rule))
        } else {
            // The stored day becomes the start of that day in the system zone for the picker, and
            // studioDay maps the picked instant back to a day in the same zone.
            StudioDateField(
                LocalDate.parse(dayText.value).atStartOfDay(zoneId).toInstant(),
                R.string.sw_operation_day,
                onChange = { dayText.value = studioDay(it, zoneId).toString() }
            )
        }
        if (operation.recurringID != null) {
            Text(stringResource(R.string.sw_operation_recurring_rule))
        }
        // The delete confirmation repeats the operation's amount in its message.
        if (editable) {
            StudioDeleteButton(
                R.string.sw_operation_delete,
                stringResource(R.string.sw_operation_delete_title),
                true,
                stringResource(R.string.sw_operation_delete_message, context.rubles(operation.amountRubles))
            ) {
                state.removeOperation(operation.id, onClose)
            }
        }
        // Only the save-failed notice is shown here; other notices are ignored.
        if (state.notice == R.string.sw_client_save_failed) {
            Text(stringResource(R.string.sw_client_save_failed), color = InUCarPalette.danger)
        }
    }
}

// Studio choice field: a button that opens a dropdown of options and reports
// the key of the picked option.
@Composable
fun StudioChoiceField(labelRes: Int, options: List<Pair<String, String>>, selected: String?, onSelected: (String) -> Unit, enabled: Boolean, placeholderRes: Int = R.string.sw_choose) {
    // Saved so an open menu stays open across restoration.
    var open by rememberSaveable { mutableStateOf(false) }
    StudioHeading(labelRes)
    Box(contentAlignment = Alignment.TopStart) {
        // The button shows the text of the option whose key matches selected ignoring case, else
        // the placeholder; it is disabled when there are no options.
        InUCarButton(options.firstOrNull { it.first.equals(selected, true) }?.second ?: stringResource(placeholderRes), { open = true }, style = InUCarButtonStyle.Secondary, enabled = enabled && options.isNotEmpty())
        // Picking reports the option's key and closes the menu.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) { options.forEach { (key, text) -> DropdownMenuItem(text = { Text(text) }, onClick = { onSelected(key); open = false }) } }
    }
}

/**
 * Add dialog for an income, expense or transfer, or for a cost tied to fixedOrder; the built
 * operation goes to state.addOperation.
 */
@Composable
fun StudioOperationForm(
    book: StudioBook,
    state: StudioWorkspaceState,
    kind: StudioOperationKind,
    fromID: String? = null,
    fixedOrder: StudioOrder? = null,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val activeAccounts = book.accounts.filterNot(StudioMoneyAccount::isHidden)
    // The id is generated once and saved, so every submission from this dialog carries the same
    // id.
    var idText by rememberSaveable { mutableStateOf(studioID()) }
    val amountState = rememberSaveable { mutableStateOf("") }
    val amountText by amountState
    val occurredState = rememberSaveable { mutableStateOf(studioNow().toString()) }
    val occurredText by occurredState
    // The source defaults to fromID, else the first visible account; with no accounts it stays
    // null and saving is disabled.
    val accountState = rememberSaveable { mutableStateOf(fromID ?: activeAccounts.firstOrNull()?.id) }
    val accountId by accountState
    // The target defaults to the first visible account other than the source
    val targetState = rememberSaveable {
        // When fromID is null, no account equals it, so the first visible account becomes both
        // source and target and destinationConflict holds until another target is picked.
        mutableStateOf(
            activeAccounts.firstOrNull { candidate ->
                !candidate.id.equals(fromID, ignoreCase = true)
            }?.id
        )
    }
    val targetAccountId by targetState
    val articleState = rememberSaveable { mutableStateOf<String?>(null) }
    val articleId by articleState
    val orderState = rememberSaveable { mutableStateOf(fixedOrder?.id) }
    val orderId by orderState
    val noteState = rememberSaveable { mutableStateOf("") }
    val note by noteState
    val transfer = kind == StudioOperationKind.transfer
    val canEdit = state.editable && !state.busy
    // Parsed amount; zero when the text is blank or not a number, which blocks saving.
    val amountMinor = amountText.toLongOrNull() ?: 0L
    // A transfer needs a target that exists and differs from the source ignoring case.
    val destinationConflict = transfer &&
            (targetAccountId == null || targetAccountId.equals(accountId, ignoreCase = true))
    val visibleArticles = if (transfer) {
        emptyList()
    } else {
        // Article kinds and operation kinds are compared by their enum names; transfers offer no
        // articles.
        book.articles.filter { !it.isArchived && it.kind.name == kind.name }
    }
    // An order cost additionally needs a non-blank cost name and a chosen non-empty article.
    val saveEnabled = canEdit &&
            accountId != null &&
            amountMinor > 0 &&
            !destinationConflict &&
            (
                    fixedOrder == null ||
                            (note.isNotBlank() && articleId?.isNotEmpty() == true)
                    )
    // A fixed order wins over the kind, so an order cost gets the new-cost title and the plain
    // save label.
    val title = when {
        fixedOrder != null -> R.string.sw_finance_new_cost
        transfer -> R.string.sw_finance_transfer
        kind == StudioOperationKind.income -> R.string.sw_finance_new_income
        else -> R.string.sw_finance_new_expense
    }
    val confirmText = when {
        fixedOrder != null -> R.string.sw_save
        transfer -> R.string.sw_finance_confirm_transfer
        kind == StudioOperationKind.income -> R.string.sw_finance_save_income
        else -> R.string.sw_finance_save_expense
    }

    fun submit() {
        state.addOperation(
            StudioMoneyOperation(
                id = idText,
                createdAt = studioNow(),
                day = studioDay(Instant.parse(occurredText)),
                kind = kind,
                amountRubles = amountMinor,
                accountID = checkNotNull(accountId),
                toAccountID = if (transfer) targetAccountId else null,
                articleID = articleId?.takeIf { it.isNotEmpty() },
                orderID = orderId.takeIf {
                    // An order link is kept only for expenses; the empty key of the "no order"
                    // option becomes null. For an order cost the link is fixedOrder's id.
                    kind == StudioOperationKind.expense && !it.isNullOrEmpty()
                },
                comment = note.trim()
            ),
            onClose
        )
    }

    // onDismiss is ignored while busy, as in the editor.
    StudioFormDialog(
        title = title,
        onDismiss = { if (!state.busy) onClose() },
        confirmLabel = confirmText,
        confirmEnabled = saveEnabled,
        onConfirm = ::submit
    ) {
        // The form content receives the state holders and writes the user's choices straight into
        // them.
        StudioOperationFormContent(
            transfer, kind, activeAccounts, visibleArticles, book, state, fixedOrder, canEdit, context,
            accountState, targetState, articleState, orderState, amountState, occurredState, noteState,
        )
    }
}

// Money card for a single studio order: payments, costs and the resulting profit.
@Composable
fun StudioOrderMoneyCard(
    order: StudioOrder,
    book: StudioBook,
    state: StudioWorkspaceState,
    includesStaff: Boolean
) {
    val context = LocalContext.current
    // Income and expense sums of the operations linked to this order.
    val collected = studioOrderOperationSum(book, order.id, StudioOperationKind.income)
    val costs = studioOrderOperationSum(book, order.id, StudioOperationKind.expense)
    // Staff pay counts only when includesStaff is true.
    val pay = if (includesStaff) studioOrderPayroll(order).sumOf { it.rubles } else 0L
    // Total 10000, costs 2000 and pay 3000 give a profit of 5000.
    val profit = order.totalRubles - costs - pay
    // Linked operations are matched by order id ignoring case and listed newest day first.
    val payments = book.operations.filter { it.orderID.equals(order.id, true) && it.kind == StudioOperationKind.income }.sortedByDescending { it.day }
    val orderCosts = book.operations.filter { it.orderID.equals(order.id, true) && it.kind == StudioOperationKind.expense }.sortedByDescending { it.day }
    var addCost by rememberSaveable { mutableStateOf(false) }
    // Id of the cost opened for editing; saved across restoration.
    var editCost by rememberSaveable { mutableStateOf<String?>(null) }
    val canWrite = state.editable && !state.busy
    StudioDashboardCard {
        StudioHeading(R.string.sw_finance_order_payment)
        StudioDashboardFigure(R.string.sw_finance_paid, stringResource(R.string.sw_finance_paid_of, context.rubles(collected), context.rubles(order.totalRubles)))
        // The remaining amount is the total minus collected, so it goes negative when more was
        // paid.
        Text(stringResource(R.string.sw_finance_remaining, context.rubles(order.totalRubles - collected)))
        payments.forEach { StudioOperationRow(it, book) }
    }
    StudioDashboardCard {
        StudioHeading(R.string.sw_finance_order_costs)
        // Cost rows open the editor only while the workspace is writable and not busy.
        orderCosts.forEach { operation ->
            StudioOperationRow(operation, book, onEdit = if (canWrite) { { editCost = operation.id } } else null)
        }
        // Adding a cost also needs at least one account.
        InUCarButton(stringResource(R.string.sw_finance_add_cost), { addCost = true }, style = InUCarButtonStyle.Text, enabled = state.editable && !state.busy && book.accounts.isNotEmpty())
        StudioDashboardFigure(R.string.sw_finance_order_profit, context.rubles(profit))
        // Profit as a percent of the order total; nothing is shown when studioPercent returns
        // null.
        studioPercent(profit, order.totalRubles)?.let { Text(stringResource(R.string.sw_percent, it)) }
    }
    // The add form opens as an expense bound to this order.
    if (addCost) StudioOperationForm(book, state, StudioOperationKind.expense, fixedOrder = order, onClose = { addCost = false })
    // The edited cost is looked up among this order's costs; when it is gone, no editor is shown.
    val cost = orderCosts.firstOrNull { it.id == editCost }
    if (cost != null) StudioOperationEditor(book, cost, state, onClose = { editCost = null })
}

// Content of the operation form dialog: lays out the account, amount, date,
// article, order and comment fields for a studio operation.
@Composable
private fun ColumnScope.StudioOperationFormContent(
    transfer: Boolean,
    kind: StudioOperationKind,
    accounts: List<StudioMoneyAccount>,
    articles: List<StudioArticle>,
    book: StudioBook,
    uiState: StudioWorkspaceState,
    order: StudioOrder?,
    enabled: Boolean,
    context: Context,
    accountId: MutableState<String?>,
    toAccountId: MutableState<String?>,
    articleId: MutableState<String?>,
    orderId: MutableState<String?>,
    amount: MutableState<String>,
    date: MutableState<String>,
    comment: MutableState<String>
) {
    // A transfer's source is fixed and shown as text; it is empty when the account is not found.
    if (transfer) {
        val sourceAccount = accounts.firstOrNull { it.id.equals(accountId.value, true) }
            ?.let { studioAccountDisplayName(it) }.orEmpty()
        Text(stringResource(R.string.sw_finance_from_account, sourceAccount))
    }
    if (order != null) {
        // For an operation bound to an order the comment holds the cost name.
        StudioField(
            value = comment.value,
            onValueChange = { comment.value = it },
            label = R.string.sw_finance_cost_name
        )
        // Up to four distinct comments of expenses linked to some order, containing the typed text
        // ignoring case but not equal to it, offered as one-tap names; an empty text matches every
        // such comment.
        book.operations
            .asSequence()
            .filter { operation ->
                operation.kind == StudioOperationKind.expense &&
                    operation.orderID != null &&
                    operation.comment.isNotBlank()
            }
            .map { it.comment }
            .distinct()
            .filter { it.contains(comment.value, true) && it != comment.value }
            .take(4)
            .forEach { suggestion ->
                InUCarButton(
                    text = suggestion,
                    onClick = { comment.value = suggestion },
                    style = InUCarButtonStyle.Text
                )
            }
    }
    // The amount goes through digits(9), as in the editor.
    StudioField(
        amount.value,
        { amount.value = it.digits(9) },
        R.string.sw_staff_amount,
        keyboardType = KeyboardType.Number
    )
    // The date state holds instant text, read for the picker and written back as the picked
    // instant.
    StudioDateField(Instant.parse(date.value), R.string.sw_staff_date) { date.value = it.toString() }
    if (transfer) {
        // Target options leave out the current source account.
        StudioChoiceField(
            labelRes = R.string.sw_finance_to_account,
            options = accounts.filterNot { it.id.equals(accountId.value, true) }
                .map { account -> account.id to studioAccountDisplayName(account) },
            selected = toAccountId.value,
            onSelected = { toAccountId.value = it },
            enabled = enabled
        )
    } else {
        // For income and expense the source account is freely chosen among the visible accounts.
        StudioChoiceField(
            labelRes = R.string.sw_finance_account,
            options = accounts.map { account -> account.id to studioAccountDisplayName(account) },
            selected = accountId.value,
            onSelected = { accountId.value = it },
            enabled = enabled
        )
        // The "no article" option with key "" exists only without an order, and an empty selection
        // then defaults to it; an order cost starts with no selection, showing the placeholder
        // until an article is picked.
        StudioChoiceField(
            labelRes = R.string.sw_finance_article,
            options = buildList {
                if (order == null) add("" to stringResource(R.string.sw_finance_no_article))
                addAll(articles.map { article -> article.id to studioArticleDisplayName(article) })
            },
            selected = articleId.value ?: if (order == null) "" else null,
            onSelected = { articleId.value = it },
            enabled = enabled,
            placeholderRes = R.string.sw_finance_choose_article
        )
        // The order chooser is offered only for a free expense, since an order cost already has
        // its order.
        if (kind == StudioOperationKind.expense && order == null) {
            StudioChoiceField(
                labelRes = R.string.sw_finance_order,
                options = buildList {
                    add("" to stringResource(R.string.sw_finance_no_order))
                    // Orders appear newest first, labelled with the order number and the client's
                    // name joined by a middle dot; a missing client leaves only the number.
                    book.orders
                        .sortedByDescending { it.createdAt }
                        .forEach { orderItem ->
                            add(
                                orderItem.id to listOfNotNull(
                                    context.orderNumber(orderItem),
                                    book.client(orderItem.clientID)?.name
                                ).joinToString(" · ")
                            )
                        }
                },
                selected = orderId.value,
                onSelected = { orderId.value = it },
                enabled = enabled,
                placeholderRes = R.string.sw_finance_order_not_set
            )
        }
        // An order cost uses the cost-name field above instead of a comment.
        if (order == null) {
            StudioField(comment.value, { comment.value = it }, R.string.sw_comment, singleLine = false)
        }
    }
    // On a save failure a transfer shows its own error text; other kinds show the generic one.
    if (uiState.notice == R.string.sw_client_save_failed) {
        Text(
            stringResource(
                if (transfer) R.string.sw_finance_transfer_error
                else R.string.sw_client_save_failed
            ),
            color = InUCarPalette.danger
        )
    }
}

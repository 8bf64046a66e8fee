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

@Composable
internal fun StudioFinanceScreen(
    book: StudioBook,
    state: StudioWorkspaceState,
    onRecurring: () -> Unit,
    onArticles: () -> Unit,
    onOrder: (String) -> Unit,
) {
    val currentMonth = YearMonth.now()
    val monthState = rememberSaveable { mutableStateOf(currentMonth.toString()) }
    val monthText by monthState
    // The saved text is the ISO year-month form written by YearMonth.toString, which parse reads
    // back.
    val selectedMonth = YearMonth.parse(monthText)
    val context = LocalContext.current
    val locale = context.resources.configuration.locales[0]
    // Recomputed only when the operations or the selected month change.
    val summary = remember(book.operations, selectedMonth) { studioFinanceSummary(book.operations, selectedMonth) }
    // The previous month is kept for comparison; minusMonths(1) moves from January to December of
    // the year before.
    val previousSummary = remember(book.operations, selectedMonth) {
        studioFinanceSummary(book.operations, selectedMonth.minusMonths(1))
    }
    val operations = remember(book.operations, selectedMonth) { studioMonthOperations(book.operations, selectedMonth) }
    // The operation kind is kept by its enum name so it can be saved across restoration.
    val kindState = rememberSaveable { mutableStateOf<String?>(null) }
    var selectedKind by kindState
    val transferState = rememberSaveable { mutableStateOf<String?>(null) }
    var transferTarget by transferState
    val operationState = rememberSaveable { mutableStateOf<String?>(null) }
    var selectedOperationId by operationState
    val editable = state.editable && !state.busy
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
    selectedKind?.let { kindName ->
        val kind = StudioOperationKind.valueOf(kindName)
        StudioOperationForm(
            book = book,
            state = state,
            kind = kind,
            transfer = transferTarget.takeIf { kind == StudioOperationKind.transfer },
            onDone = {
                selectedKind = null
                transferTarget = null
            },
        )
    }
    // The editor shows only while the saved id matches an operation in the book. If that operation
    // is gone, nothing is shown and the id stays set.
    book.operations.firstOrNull { it.id == selectedOperationId }?.let { operation ->
        StudioOperationEditor(book = book, operation = operation, state = state) {
            selectedOperationId = null
        }
    }
}

/**
 * "LLLL" is the standalone month name. Some locales give it in lowercase, so the first letter is
 * title-cased.
 */
fun studioMonthTitle(month: YearMonth, locale: Locale): String =
    month.format(DateTimeFormatter.ofPattern("LLLL yyyy", locale))
        .replaceFirstChar { character -> character.titlecase(locale) }

fun studioMonthName(month: YearMonth, locale: Locale): String =
    month.month.getDisplayName(TextStyle.FULL_STANDALONE, locale)
        .replaceFirstChar { character -> character.titlecase(locale) }

fun StudioOperationKind.label(): Int = when (this) {
    StudioOperationKind.income -> R.string.sw_finance_income
    StudioOperationKind.expense -> R.string.sw_finance_expense
    StudioOperationKind.transfer -> R.string.sw_finance_transfer
}

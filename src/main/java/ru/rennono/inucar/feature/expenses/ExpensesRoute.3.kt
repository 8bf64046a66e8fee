/*
 * Drives the expenses feature from one composable. It derives the visible list, fuel summary,
 * all-time ownership report and category suggestions from the read result and the calculator, and
 * it switches pages through a saveable page value. The quick-add sheet and the delete dialog are
 * overlays drawn over whichever page is current; they are opened by setting openedCategory or
 * deleteProposalId. Repository writes run in the composition's coroutine scope, and any exception
 * from them sets saveFailed. A successful add is kept for a short undo window, after which its
 * toast goes away.
 */
package ru.rennono.inucar.feature.expenses

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import java.time.Instant
import java.time.YearMonth
import ru.rennono.inucar.R
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.dossier.garageDebugEntry
import ru.rennono.inucar.feature.expenses.ownership.OwnershipCalculator
import ru.rennono.inucar.feature.expenses.ownership.OwnershipPurchaseEditor
import ru.rennono.inucar.feature.expenses.ownership.OwnershipScreen
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarSpacing
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

// Keeps the expenses screen state and switches between the feed, detail,
// editor, ownership and purchase pages.
@Composable
internal fun ExpenseScreens(
    read: ExpenseRead<List<Expense>>,
    sources: ExpenseSources?,
    sourcesLoading: Boolean,
    cash: MonthCash?,
    vehicle: Vehicle?,
    vehicleId: String?,
    repository: ExpenseRepository,
    records: LocalRecords,
    calculator: OwnershipCalculator,
    countsDepreciation: Boolean,
    onDepreciation: (Boolean) -> Unit,
    onRetry: () -> Unit,
    onClose: () -> Unit,
) {
    // Page, selection and form state use rememberSaveable and so survive activity recreation;
    // recentUndo uses plain remember, so a pending undo is dropped on recreation.
    var page by rememberSaveable { mutableStateOf(ExpensePage.Feed) }
    // Only the id is stored. The expense itself is looked up again in the current list on each
    // composition, so changes arriving through read show up on the detail and editor pages.
    var editingExpenseId by rememberSaveable { mutableStateOf<String?>(null) }
    // A non-null category name keeps the quick-add sheet open. It is stored as a String so it
    // stays saveable, and a new value rebuilds the sheet through key() below.
    var openedCategory by rememberSaveable { mutableStateOf<String?>(null) }
    var category by rememberSaveable { mutableStateOf(ExpenseCategory.Fuel) }
    var amount by rememberSaveable { mutableStateOf("") }
    var fuel by rememberSaveable { mutableStateOf<String?>(null) }
    var liters by rememberSaveable { mutableStateOf<String?>(null) }
    var period by rememberSaveable { mutableStateOf(ExpensePeriod.Year) }
    // Month being edited on the ownership page. It is held at this level, so it survives leaving
    // that page and coming back.
    var depreciationEditor by rememberSaveable { mutableStateOf<String?>(null) }
    var deleteProposalId by rememberSaveable { mutableStateOf<String?>(null) }
    var saveFailed by rememberSaveable { mutableStateOf(false) }
    // Ids of expenses added from a trip during this screen's life. Each change assigns a new
    // ArrayList, because adding to the same list in place would not change the state value and
    // would not trigger recomposition.
    var savedTrip by rememberSaveable { mutableStateOf(ArrayList<String>()) }
    // The just-added expense paired with the all-time rate read just before it was saved; the
    // toast compares that rate with the current one.
    var recentUndo by remember { mutableStateOf<Pair<Expense, Long?>?>(null) }
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val lazyListState = rememberLazyListState()

    // Every page except the feed returns straight to the feed, so Edit goes back to Feed and not
    // to Detail; only the feed closes the screen.
    fun goBack() {
        if (page == ExpensePage.Feed) {
            onClose()
        } else {
            page = ExpensePage.Feed
        }
    }

    // Prepares the quick-add sheet for the given category and opens it.
    fun openQuick(next: ExpenseCategory, amountText: String? = null) {
        category = next
        // With no amount text the field starts empty. Fuel and liters are reset so values from an
        // earlier sheet are not carried over.
        amount = amountText.orEmpty()
        fuel = null
        liters = null
        openedCategory = next.name
    }

    // While read holds no value (loading or failed), this list is empty, so every value derived
    // below sees no expenses.
    val expenses = remember(read, vehicleId) {
        read.valueOrNull().orEmpty().forVehicle(vehicleId)
    }
    // Both lookups give null when the id is null or no longer in the list; the page effect and the
    // delete dialog rely on that.
    val editingExpense = expenses.firstOrNull { it.id == editingExpenseId }
    val deleteProposalExpense = expenses.firstOrNull { it.id == deleteProposalId }
    val zone = calculator.zone
    val today = calculator.today
    val month = YearMonth.from(today)
    // The window depends on today and, through the last expense's time, on the list itself; a null
    // window puts no time limit on the filter below.
    val window = remember(period, expenses, today, zone) {
        period.window(today, zone, expenses.lastOrNull()?.spentAt)
    }
    val visibleExpenses = remember(expenses, window, zone) {
        groupExpenses(expenses.filter { window == null || window.contains(it.spentAt) }, zone)
    }
    // openedCategory is a key so the ranking is recomputed, with a fresh Instant.now(), each time
    // the sheet opens or closes.
    val suggestions = remember(expenses, today, zone, openedCategory) {
        rankedCategories(expenses, Instant.now(), zone)
    }
    val currentSummary = remember(expenses, window) { fuelSummary(expenses, window) }
    // Keyed only on calculator, so the all-time report changes only when a new calculator instance
    // is passed in.
    val allReport = remember(calculator) { calculator.report(calculator.window(ExpensePeriod.All)) }
    BackHandler {
        goBack()
    }
    // Leaves the detail or editor page once the opened expense is gone from a loaded book.
    LaunchedEffect(editingExpenseId, editingExpense, read, page) {
        // Requiring Ready keeps the page while data is loading or failed, when the expense is
        // missing only because nothing has loaded yet. In that case the page shows
        // ExpenseOpeningPage instead.
        if ((page == ExpensePage.Detail || page == ExpensePage.Edit) && editingExpense == null && read is ExpenseRead.Ready) {
            page = ExpensePage.Feed
        }
    }
    // Keyed on the expense id, a new add restarts the timer, and clearing recentUndo cancels the
    // running delay. For example, adding A at 0 s and B at 3 s keeps B's toast until 8 s.
    LaunchedEffect(recentUndo?.first?.id) {
        if (recentUndo != null) {
            delay(UNDO_WINDOW_MS)
            recentUndo = null
        }
    }

    when (page) {
        ExpensePage.Feed -> Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ExpenseHeader(stringResource(R.string.expenses_title), ::goBack) {
                if (expenses.isNotEmpty()) {
                    // The flag lives inside the header slot and disables the button during an
                    // export, so a second tap cannot start a parallel share.
                    var exporting by remember { mutableStateOf(false) }
                    val exportLabel = stringResource(R.string.expenses_export)
                    TextButton(
                        onClick = {
                            coroutineScope.launch {
                                exporting = true
                                try {
                                    context.shareExpenses(expenses, zone, exportLabel)
                                } catch (e: Exception) {
                                    // An export failure shows the same message as a failed save.
                                    saveFailed = true
                                } finally {
                                    exporting = false
                                }
                            }
                        },
                        enabled = !exporting,
                    ) {
                        Text(exportLabel)
                    }
                }
            }
            Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // weight(1f) gives the list the remaining height, so the toast and add button
                // below stay pinned under it.
                LazyColumn(
                    modifier = Modifier
                        .widthIn(max = InUCarLayout.contentMaxWidth)
                        .fillMaxWidth()
                        .weight(1f),
                    state = lazyListState,
                    contentPadding = PaddingValues(InUCarSpacing.l, InUCarSpacing.m),
                    verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
                ) {
                    expenseFeed(
                        cash = cash,
                        read = read,
                        sources = sources,
                        sourcesLoading = sourcesLoading,
                        expenses = expenses,
                        groups = visibleExpenses,
                        report = allReport,
                        month = month,
                        period = period,
                        onPeriod = { period = it },
                        onRetry = onRetry,
                        onOwnership = { page = ExpensePage.Ownership },
                        onQuickAdd = { openQuick(it) },
                        repository = repository,
                        summary = currentSummary,
                        today = today,
                        onOpen = { expense ->
                            editingExpenseId = expense.id
                            page = ExpensePage.Detail
                        },
                        onRemove = { expense -> deleteProposalId = expense.id },
                    )
                }
                // The undo toast and the add button appear only once the expense book has loaded.
                if (read is ExpenseRead.Ready) {
                    Column(
                        modifier = Modifier
                            .widthIn(max = InUCarLayout.contentMaxWidth)
                            .padding(InUCarSpacing.m),
                        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        recentUndo?.let { (undone, rateBefore) ->
                            ExpenseToast(undone, allReport.rate, rateBefore, currentSummary.average) {
                                coroutineScope.launch {
                                    try {
                                        repository.remove(undone.id)
                                        recentUndo = null
                                    } catch (e: Exception) {
                                        saveFailed = true
                                    }
                                }
                            }
                        }
                        val addFirst = stringResource(R.string.expenses_add_first)
                        val add = stringResource(R.string.expenses_add)
                        // Tapping Add opens the sheet on the top-ranked suggested category.
                        InUCarButton(
                            add,
                            { openQuick(suggestions.first()) },
                            Modifier.semantics { contentDescription = addFirst },
                        )
                    }
                }
            }
        }

        ExpensePage.Detail, ExpensePage.Edit -> {
            val expense = editingExpense
            // The expense is null either before data loads or after it was removed; the opening
            // page offers retry only when the read failed.
            if (expense == null) {
                ExpenseOpeningPage(
                    R.string.expenses_title,
                    read is ExpenseRead.Failed,
                    onRetry,
                    ::goBack,
                )
            } else if (page == ExpensePage.Detail) {
                // The trip flag comes from savedTrip, so only expenses added from a trip while
                // this screen has been alive are marked.
                ExpenseDetail(
                    expense,
                    repository,
                    zone,
                    savedTrip.contains(expense.id),
                    ::goBack,
                    { page = ExpensePage.Edit },
                ) { deleteProposalId = expense.id }
            } else {
                ExpenseEditor(expense, repository, zone, ::goBack)
            }
        }

        // Loading and failure combine both sources of data: a null sources value counts as failed,
        // even when the expense read is Ready.
        ExpensePage.Ownership -> OwnershipScreen(
            calculator = calculator,
            month = depreciationEditor,
            onMonth = { depreciationEditor = it },
            loading = read == ExpenseRead.Loading || sourcesLoading,
            failed = read == ExpenseRead.Failed || sources == null,
            countsDepreciation = countsDepreciation,
            onDepreciation = onDepreciation,
            hasVehicle = vehicle != null,
            onPurchase = { page = ExpensePage.Purchase },
            onRetry = onRetry,
            onBack = ::goBack,
        )

        // Without a vehicle there is nothing to attach a purchase to, so the opening page is shown
        // instead of the editor.
        ExpensePage.Purchase -> if (vehicle != null) {
            OwnershipPurchaseEditor(vehicle, records, zone, ::goBack)
        } else {
            ExpenseOpeningPage(
                R.string.expenses_purchase,
                read is ExpenseRead.Failed,
                onRetry,
                ::goBack,
            )
        }
    }

    // key(current) discards the sheet's remembered state whenever a different category is opened.
    openedCategory?.let { current ->
        key(current) {
            val usesTestFixtures = garageDebugEntry(context, "ui-test-dossier-classic")
            // Fines are only offered while the debug entry is enabled.
            val classicFixtures by produceState(emptyList<ExpenseFine>(), records, vehicle, usesTestFixtures) {
                // The value is reset on each restart, so fines for a previous vehicle are not
                // shown for the new one. An error in the flow ends collection quietly and keeps
                // whatever was collected before it.
                value = emptyList()
                if (usesTestFixtures) {
                    records.observeExpenseFines(vehicle?.info)
                        .catch { }
                        .collect { value = it }
                }
            }
            // The first fuel grade found in list order prefills the sheet.
            val initialGrade = expenses.mapNotNull { it.fuel?.grade }.firstOrNull()
            val initial = QuickExpense(
                category = category,
                amount = amount,
                grade = initialGrade,
                liters = fuel.orEmpty(),
                spread = category.defaultSpread,
            )
            // The vehicle estimate is taken for the current moment each time the sheet recomposes.
            val scale = calculator.scale
            val estimate = scale.estimate(Instant.now())
            val expenseFines = classicFixtures.unlinkedFines(expenses)
            ExpenseQuickAddSheet(
                initial = initial,
                suggestions = suggestions,
                expenses = expenses,
                vehicleEstimate = estimate,
                repository = repository,
                vehicleId = vehicleId,
                zone = zone,
                sources = sources,
                fineSources = expenseFines,
                fineSourcesAvailable = read is ExpenseRead.Ready,
                onClose = { openedCategory = null },
                submit = { expense, fromTrip ->
                    openedCategory = null
                    liters = null
                    coroutineScope.launch {
                        try {
                            repository.add(expense)
                            // The rate before this expense goes to the toast together with it, so
                            // the toast can show the trend.
                            recentUndo = expense to allReport.rate
                            if (fromTrip) {
                                // A new list is assigned here, as described at the field.
                                savedTrip = ArrayList(savedTrip + expense.id)
                            }
                        } catch (e: Exception) {
                            saveFailed = true
                        }
                    }
                },
            )
        }
    }

    deleteProposalExpense?.let { expense ->
        val body = if (page == ExpensePage.Detail) {
            stringResource(R.string.expenses_remove_body)
        } else {
            stringResource(R.string.expenses_remove_row_body, expense.title(), ExpenseMoney.rubles(expense.amount))
        }
        AlertDialog(
            onDismissRequest = { deleteProposalId = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleteProposalId = null
                        coroutineScope.launch {
                            try {
                                repository.remove(expense.id)
                                if (recentUndo?.first?.id == expense.id) {
                                    recentUndo = null
                                }
                            } catch (e: Exception) {
                                saveFailed = true
                            }
                        }
                    },
                ) {
                    Text(stringResource(R.string.expenses_remove))
                }
            },
            dismissButton = {
                InUCarButton(
                    text = stringResource(R.string.expenses_leave),
                    onClick = { deleteProposalId = null },
                    style = InUCarButtonStyle.Text,
                )
            },
            title = {
                Text(stringResource(R.string.expenses_remove_title))
            },
            text = {
                Text(body)
            },
        )
    }

    // The failure message stays until dismissed and is shared by export, add, undo and delete.
    if (saveFailed) ExpenseSaveFailure { saveFailed = false }
}

/**
 * Undo window in milliseconds: 5_000 is five seconds.
 */
private const val UNDO_WINDOW_MS = 5_000L

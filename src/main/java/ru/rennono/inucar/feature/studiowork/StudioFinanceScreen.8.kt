package ru.rennono.inucar.feature.studiowork

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle

// Money card for a single studio order: payments, costs and the resulting profit.
@Composable
fun StudioOrderMoneyCard(
    order: StudioOrder,
    book: StudioBook,
    state: StudioWorkspaceState,
    includesStaff: Boolean
) {
    val context = LocalContext.current
    val collected = studioOrderOperationSum(book, order.id, StudioOperationKind.income)
    val costs = studioOrderOperationSum(book, order.id, StudioOperationKind.expense)
    // Payroll is subtracted only when staff pay is included; otherwise profit counts costs alone.
    val pay = if (includesStaff) studioOrderPayroll(order).sumOf { it.rubles } else 0L
    // Profit is measured against the order total, not the money collected. For example, a total of
    // 10000 with 3000 costs and 2000 payroll gives 5000.
    val profit = order.totalRubles - costs - pay
    // Order IDs match ignoring case, and the newest operations come first.
    val payments = book.operations.filter { it.orderID.equals(order.id, true) && it.kind == StudioOperationKind.income }.sortedByDescending { it.day }
    val orderCosts = book.operations.filter { it.orderID.equals(order.id, true) && it.kind == StudioOperationKind.expense }.sortedByDescending { it.day }
    var addCost by rememberSaveable { mutableStateOf(false) }
    // Holds an operation ID rather than the operation, so it can be saved across recreation.
    var editCost by rememberSaveable { mutableStateOf<String?>(null) }
    val canWrite = state.editable && !state.busy
    StudioDashboardCard {
        StudioHeading(R.string.sw_finance_order_payment)
        StudioDashboardFigure(R.string.sw_finance_paid, stringResource(R.string.sw_finance_paid_of, rubles(context, collected), rubles(context, order.totalRubles)))
        Text(stringResource(R.string.sw_finance_remaining, rubles(context, order.totalRubles - collected)))
        payments.forEach { StudioOperationRow(it, book) }
    }
    StudioDashboardCard {
        StudioHeading(R.string.sw_finance_order_costs)
        orderCosts.forEach { operation ->
            StudioOperationRow(operation, book, onEdit = if (canWrite) { { editCost = operation.id } } else null)
        }
        // Needs at least one account to book a cost against.
        InUCarButton(stringResource(R.string.sw_finance_add_cost), { addCost = true }, style = InUCarButtonStyle.Text, enabled = state.editable && !state.busy && book.accounts.isNotEmpty())
        StudioDashboardFigure(R.string.sw_finance_order_profit, rubles(context, profit))
        studioPercent(profit, order.totalRubles)?.let { Text(stringResource(R.string.sw_percent, it)) }
    }
    if (addCost) StudioOperationForm(book, state, StudioOperationKind.expense, order = order, onDone = { addCost = false })
    // If the edited ID is no longer among this order's costs, no editor is shown.
    val cost = orderCosts.firstOrNull { it.id == editCost }
    if (cost != null) StudioOperationEditor(book, cost, state, onDone = { editCost = null })
}

package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarType

@Composable
fun StudioFinanceHero(
    summary: StudioFinanceSummary,
    previous: StudioFinanceSummary,
) {
    val context = LocalContext.current
    StudioDashboardCard {
        StudioHeading(R.string.sw_finance_profit)
        // Zero profit still uses gold; only a loss switches to the warning colour.
        Text(
            rubles(context, summary.profit),
            style = InUCarType.dataLarge,
            color = if (summary.profit >= 0) InUCarPalette.gold else InUCarPalette.warning,
        )
        StudioDashboardFigure(R.string.sw_finance_revenue, rubles(context, summary.revenue))
        StudioDashboardFigure(R.string.sw_finance_expenses, rubles(context, summary.expenses))
        // A missing margin shows a dash instead of a percentage.
        StudioDashboardFigure(R.string.sw_finance_margin, summary.margin?.let { stringResource(R.string.sw_percent, it) } ?: "—")
        // The change is shown only against a positive previous profit. A zero base has no
        // percentage, and a negative one would invert the sign of the change.
        if (previous.profit > 0) {
            val change = studioPercent(summary.profit - previous.profit, previous.profit)
            if (change != null) {
                Text(stringResource(R.string.sw_finance_previous_profit, change), style = InUCarType.dataMedium)
            }
        }
    }
}

@Composable
private fun ColumnScope.studioOperationsSection(
    operations: List<StudioMoneyOperation>,
    book: StudioBook,
    onOperationClick: (String) -> Unit,
    selection: MutableState<String>,
    correctionMode: Boolean,
) {
    StudioHeading(R.string.sw_finance_operations)
    // With no operations the empty state is shown and the loop below draws nothing.
    if (operations.isEmpty()) InUCarState(InUCarStateKind.Empty, stringResource(R.string.sw_finance_operations_empty))
    // Each row's select callback is remembered per selection state and operation, so recomposition
    // reuses the same lambda.
    operations.forEach { operation ->
        val select = remember(selection, operation) { { selectOperation(selection, operation.id) } }
        // Rows can only be selected while correction mode is on.
        StudioOperationRow(operation, book, onOperationClick, select.takeIf { correctionMode })
        HorizontalDivider(color = InUCarPalette.separator)
    }
}

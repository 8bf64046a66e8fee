/*
 * Holds ready-made composable content blocks for the ownership screen as fields of one object, so
 * each lambda is built once and the same instance can be passed to any slot. The loading and empty
 * blocks take a ColumnScope receiver. All text except the fixed sample amount is read from string
 * resources during composition.
 */
package ru.rennono.inucar.feature.expenses.ownership

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.hideFromAccessibility

import ru.rennono.inucar.R
import ru.rennono.inucar.feature.expenses.ExpenseMoney
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

object `ComposableSingletons$OwnershipScreenKt` {
    internal val sampleAmount =
        @Composable
        {
            // Shows the fixed amount 140, formatted by ExpenseMoney.integer in the data style.
            Text(ExpenseMoney.integer(140), style = InUCarType.dataMedium)
        }
    /**
     * The ColumnScope receiver means only slots that call it inside a column can take this block.
     */
    internal val loadingContent: @Composable ColumnScope.() -> Unit =
        {
            InUCarState(InUCarStateKind.Loading, stringResource(R.string.loading))
        }
    /**
     * The title and the body come from separate resources, and the body is passed by name as
     * message.
     */
    internal val emptyContent: @Composable ColumnScope.() -> Unit =
        {
            InUCarState(
                InUCarStateKind.Empty,
                stringResource(R.string.expenses_ownership_empty),
                message = stringResource(R.string.expenses_ownership_empty_body),
            )
        }
    internal val depreciationNote =
        @Composable
        {
            Text(stringResource(R.string.expenses_depreciation_note))
        }
    internal val tripUnit =
        @Composable
        {
            // Единица измерения только для глаз: скринридер её пропускает.
            Text(
                stringResource(R.string.expenses_trip_unit),
                modifier = Modifier.clearAndSetSemantics { hideFromAccessibility() },
            )
        }
}

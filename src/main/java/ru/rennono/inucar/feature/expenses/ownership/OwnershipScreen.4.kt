/*
 * Renders the depreciation section of the ownership screen and turns ownership amounts into the
 * cost lines shown to the user. DepreciationCard draws a toggle row, then a message chosen by the
 * depreciation state. It adds a purchase button only when a vehicle exists. costLines gathers
 * category and cash amounts, sorts them, and puts any depreciation figure in front.
 */
package ru.rennono.inucar.feature.expenses.ownership

import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.expenses.ExpenseQuiet
import ru.rennono.inucar.feature.expenses.titleId
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarPalette

@Composable
internal fun DepreciationCard(
    state: DepreciationState,
    enabled: Boolean,
    onToggle: (Boolean) -> Unit,
    hasVehicle: Boolean,
    onPurchase: () -> Unit
) {
    // The haptic handle is read here because the toggle callback runs outside composition, where
    // composition locals cannot be read.
    val haptic = LocalHapticFeedback.current
    OwnershipCard {
        // The whole row is the toggle, with Role.Switch for accessibility. The Switch gets a null
        // onCheckedChange, so it only displays the value and a tap toggles once.
        ListItem(
            headlineContent = { Text(stringResource(R.string.expenses_count_depreciation)) },
            supportingContent = {
                Text(
                    stringResource(R.string.expenses_depreciation_note),
                    style = MaterialTheme.typography.bodySmall,
                    color = InUCarPalette.secondaryText
                )
            },
            trailingContent = { Switch(checked = enabled, onCheckedChange = null) },
            colors = ListItemDefaults.colors(containerColor = InUCarPalette.pressed),
            modifier = Modifier.toggleable(
                value = enabled,
                role = Role.Switch,
                onValueChange = {
                    haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
                    onToggle(it)
                }
            )
        )
        // The when covers all six states. Ready and Off add nothing under the row.
        when (state) {
            DepreciationState.NoPurchase -> {
                ExpenseQuiet(stringResource(R.string.expenses_no_purchase))
                // Without a vehicle only the note is shown, so the purchase action is offered only
                // when there is something to attach it to.
                if (hasVehicle) InUCarButton(
                    text = stringResource(R.string.expenses_purchase_action),
                    onClick = onPurchase,
                    style = InUCarButtonStyle.Secondary
                )
            }

            DepreciationState.NoSnapshot -> ExpenseQuiet(stringResource(R.string.expenses_no_snapshot))
            DepreciationState.Stale -> ExpenseQuiet(stringResource(R.string.expenses_stale_snapshot))
            DepreciationState.NoRun -> ExpenseQuiet(stringResource(R.string.expenses_purchase_missing))
            DepreciationState.Ready, DepreciationState.Off -> Unit
        }
    }
}

/** Non-zero categories and positive cash figures, largest amount first; depreciation, when known, goes on top. */
internal fun OwnershipAmounts.costLines(): List<CostLine> = buildList {
    // The test is != 0, so negative amounts stay. After the sort a -500 line comes after every
    // positive line.
    categories.forEach { (category, amount) ->
        if (amount != 0L) add(
            CostLine(
                category.titleId(),
                amount
            )
        )
    }
    // Cash items need a strictly positive amount, and each carries a second string id naming its
    // source.
    if (cash.service > 0L) add(
        CostLine(R.string.expenses_service, cash.service, R.string.expenses_service_source)
    )
    if (cash.detailing > 0L) add(
        CostLine(R.string.expenses_detailing, cash.detailing, R.string.expenses_detailing_source)
    )
}.sortedByDescending { it.amount }.let { lines ->
    depreciation?.let { listOf(CostLine(R.string.expenses_depreciation, it)) + lines } ?: lines
}

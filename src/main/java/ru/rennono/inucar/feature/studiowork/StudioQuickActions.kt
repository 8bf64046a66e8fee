/*
 * Builds the studio quick-actions bottom sheet. studioQuickActions decides which actions to offer,
 * and StudioQuickActions lays them out in a modal sheet. Regular actions fill a grid of one or two
 * columns, chosen from the width and font scale, and try-on gets its own full-width card below the
 * grid. Each card passes its action to onSelect, while the cancel button and dismissing the sheet
 * both call onDismiss.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Keeps the enum's declaration order. When finance is false, every entry except expense is kept.
 */
internal fun studioQuickActions(finance: Boolean): List<StudioQuickAction> =
    StudioQuickAction.entries.filter { it != StudioQuickAction.expense || finance }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun StudioQuickActions(
    actions: List<StudioQuickAction>,
    onDismiss: () -> Unit,
    onSelect: (StudioQuickAction) -> Unit
) = ModalBottomSheet(
    onDismissRequest = onDismiss,
    shape = MaterialTheme.shapes.extraLarge,
    containerColor = InUCarPalette.raised,
    contentColor = InUCarPalette.primaryText
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Two columns are used only when the sheet is at least entryMinimumWidth wide and the font
        // scale is below verticalFontScale. Otherwise the grid has one column.
        val columns = if (maxWidth >= InUCarLayout.entryMinimumWidth && LocalDensity.current.fontScale < InUCarLayout.verticalFontScale) 2 else 1
        // tryOn is left out of the grid here and drawn on its own further down.
        val regular = actions.filterNot { it == StudioQuickAction.tryOn }
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = InUCarSpacing.pageInset, vertical = InUCarSpacing.s),
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m)
        ) {
            Text(stringResource(R.string.sw_quick_actions), Modifier.semantics { heading() }, style = InUCarType.title)
            regular.chunked(columns).forEachIndexed { row, rowActions ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                    verticalAlignment = Alignment.Top
                ) {
                    // The index passed on is the action's position in the flattened grid. With 2
                    // columns, row 1 column 0 gets 2.
                    rowActions.forEachIndexed { column, action ->
                        StudioHomeEntrance(row * columns + column, Modifier.weight(1f)) {
                            // Keyed on onSelect and action, so the same lambda is reused across
                            // recompositions until either of them changes.
                            val select = remember(onSelect, action) { { onSelect(action) } }
                            QuickActionCard(action, select)
                        }
                    }
                    // With 3 regular actions and 2 columns, the last row has one card. The
                    // weighted Spacer fills the empty slot, so that card keeps half the width.
                    if (rowActions.size < columns) Spacer(Modifier.weight(1f))
                }
            }
            if (StudioQuickAction.tryOn in actions) {
                // regular.size continues the index sequence after the last grid card.
                StudioHomeEntrance(regular.size, Modifier.fillMaxWidth()) {
                    val tryOn = remember(onSelect) { { onSelect(StudioQuickAction.tryOn) } }
                    QuickActionCard(StudioQuickAction.tryOn, tryOn)
                }
            }
            InUCarButton(stringResource(R.string.sw_cancel), onDismiss, style = InUCarButtonStyle.Secondary)
        }
    }
}

@Composable
private fun QuickActionCard(action: StudioQuickAction, onClick: () -> Unit) =
    StudioDashboardCard(spacing = InUCarSpacing.xs, onClick = onClick) {
        // Only the order action's label is drawn in gold.
        Text(
            stringResource(action.label),
            color = if (action == StudioQuickAction.order) InUCarPalette.gold else InUCarPalette.primaryText,
            style = InUCarType.heading
        )
        Text(stringResource(action.caption), color = InUCarPalette.secondaryText, style = InUCarType.support)
    }

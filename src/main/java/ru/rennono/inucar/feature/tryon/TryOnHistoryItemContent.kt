/*
 * Renders one card of the try-on history grid for the item at a given index, showing a thumbnail,
 * the model and wheel names, and a badge when the item is hidden. A tap plays a context-click
 * haptic and passes the item's result reference to onOpen. A long press opens a bottom sheet, and
 * its confirm button writes the item into the shared pendingDelete state. An accessibility custom
 * action writes the item there directly. The caller owns pendingDelete, deleting and refreshing:
 * this class only reads the last two and only writes the first, leaving the deletion to whoever
 * observes pendingDelete.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarBottomSheet
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonEmphasis
import ru.rennono.inucar.ui.design.InUCarButtonVariant
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarDimens
import ru.rennono.inucar.ui.design.InUCarTheme

/**
 * Compose calls invoke with the grid item scope and an index, so an instance can be used wherever
 * a grid's item-content lambda is expected. The constructor values are shared by every index it
 * renders.
 */
internal class TryOnHistoryItemContent(
    private val items: List<TryOnGarageItem>,
    private val api: TryOnApi,
    private val cache: TryOnResultCache,
    private val owner: String,
    private val online: Boolean,
    private val haptics: HapticFeedback,
    private val onOpen: (ResultReference) -> Unit,
    private val pendingDelete: MutableState<TryOnGarageItem?>,
    private val deleting: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val catalog: TryOnCatalog,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the list lookup throws.
        val item = items[index]
        // The result is handed unchanged to TryOnResultThumbnail in the row below.
        val thumbnail = rememberArchiveThumbnail(api, cache, owner, item, online)
        // Keyed on item, so the reference is rebuilt only when a different item (by equality)
        // arrives. The same reference goes to onOpen.
        val reference = remember(item) { item.resultReference() }
        val presentation = interiorPresentation(reference)
        val openResult = stringResource(R.string.garage_open_cloud_result_hint)
        val deleteResult = stringResource(R.string.tryon_delete_result)
        // Delete is offered only when all three hold. For example, online true with refreshing
        // true gives false, which removes both the long press and the accessibility action.
        val destructiveAllowed = online && !deleting.value &&
            !refreshing.value
        // Drives the confirmation sheet below: a long press sets it, and either dismissing the
        // sheet or confirming clears it.
        var confirmOpen by remember { mutableStateOf(false) }
        InUCarCard(
            modifier = Modifier
                .combinedClickable(
                    enabled = !deleting.value,
                    onClickLabel = openResult,
                    role = Role.Button,
                    onLongClick = if (destructiveAllowed) {
                        { confirmOpen = true }
                    } else {
                        // A null handler leaves the card with no long-press behaviour.
                        null
                    },
                    onClick = {
                        haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                        onOpen(reference)
                    },
                )
                .semantics {
                    // When this is false, no custom actions are set, so screen readers offer no
                    // delete.
                    if (destructiveAllowed) {
                        customActions = listOf(
                            CustomAccessibilityAction(deleteResult) {
                                // This path skips the confirmation sheet and sets pendingDelete at
                                // once. Returning true reports the action as handled.
                                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                pendingDelete.value = item
                                true
                            },
                        )
                    }
                },
        ) {
            Row(
                modifier = Modifier.padding(InUCarDimens.s4),
                horizontalArrangement = Arrangement.spacedBy(InUCarDimens.s4),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TryOnResultThumbnail(thumbnail)
                Column(modifier = Modifier.weight(1f)) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(InUCarDimens.s2),
                    ) {
                        Text(
                            text = presentation.modelName,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // The warning-coloured badge appears only for hidden items.
                        if (item.hidden) {
                            Text(
                                text = stringResource(R.string.garage_hidden_on),
                                style = MaterialTheme.typography.labelSmall,
                                color = InUCarTheme.extendedColors.materialWarnInk,
                                modifier = Modifier
                                    .background(
                                        InUCarTheme.extendedColors.materialWarnSoft,
                                        RoundedCornerShape(InUCarDimens.s1),
                                    )
                                    .padding(
                                        horizontal = InUCarDimens.s2,
                                        vertical = InUCarDimens.s1,
                                    ),
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = presentation.wheelName,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // The sheet is composed inside the card only while confirmOpen is true.
            if (confirmOpen) {
                InUCarBottomSheet(
                    onDismissRequest = { confirmOpen = false },
                    title = stringResource(R.string.tryon_clear_history_title),
                ) {
                    // The body text is built from the item's reference image filename.
                    Text(
                        text = stringResource(
                            R.string.tryon_reference_clear_body,
                            item.referenceImageFilename,
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Confirming closes the sheet first, then hands the item over through
                    // pendingDelete. The deletion itself is not run here.
                    InUCarButton(
                        text = stringResource(R.string.tryon_reference_clear_confirm),
                        onClick = {
                            confirmOpen = false
                            pendingDelete.value = item
                        },
                        variant = InUCarButtonVariant.Destructive,
                        emphasis = InUCarButtonEmphasis.Soft,
                        fillWidth = true,
                    )
                }
            }
        }
    }
}

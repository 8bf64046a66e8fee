/*
 * When deleting is allowed, adds an accessibility custom action that gives a long-press haptic and
 * marks the item for deletion.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.customActions

private class DeleteSemantics(
    private val canDelete: Boolean,
    private val deleteLabel: String,
    private val haptics: HapticFeedback,
    private val item: TryOnGarageItem,
    private val pendingDelete: MutableState<TryOnGarageItem?>,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // When canDelete is false, no custom actions are set, so accessibility services offer no
        // delete action.
        if (canDelete) {
            // Assigning customActions replaces the node's action list with this single entry.
            semantics.customActions = listOf(
                CustomAccessibilityAction(deleteLabel) {
                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                    pendingDelete.value = item
                    // Returning true tells the accessibility framework that the action was
                    // handled.
                    true
                },
            )
        }
    }
}

/*
 * Adapts studioDamageCommitAndClose into a no-argument callback that a button can take directly,
 * holding the workspace state, mark, order id, close callback, haptics and the dialog's draft,
 * reading, camera and error flags.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

/** Commits the damage dialog's draft for the mark and closes the dialog. */
internal class StudioDamageCommitAction(
    private val state: StudioWorkspaceState,
    private val mark: StudioDamageMark,
    private val onClose: () -> Unit,
    private val orderId: String,
    private val reading: MutableState<Boolean>,
    private val requestingCamera: MutableState<Boolean>,
    private val draft: MutableState<String?>,
    private val readError: MutableState<Boolean>,
    private val haptics: HapticFeedback
) : () -> Unit {
    /**
     * The dialog flags are passed as MutableState holders rather than their values, so each call
     * works with whatever they hold at the moment of the tap.
     */
    override fun invoke() = studioDamageCommitAndClose(
        state,
        mark,
        onClose,
        orderId,
        reading,
        requestingCamera,
        draft,
        readError,
        haptics
    )
}

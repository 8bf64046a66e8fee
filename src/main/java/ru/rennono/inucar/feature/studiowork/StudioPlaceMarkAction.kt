/*
 * Adapts place into the (Double, Double) -> Unit shape that the tap handler casts its place
 * callback to. It binds the editable flag, inspection, state, order, haptics and opened-mark
 * holder when the instance is built.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

/** Places a new damage mark at relative canvas coordinates on the inspection screen. */
internal class StudioPlaceMarkAction(
    private val editable: Boolean,
    private val inspection: StudioInspection,
    private val state: StudioWorkspaceState,
    private val order: StudioOrder,
    private val haptics: HapticFeedback,
    private val openedMark: MutableState<String?>
) : (Double, Double) -> Unit {
    /**
     * editable is a plain value fixed at construction, so this instance does not see later changes
     * to it.
     */
    override fun invoke(x: Double, y: Double) = place(
        editable,
        inspection,
        state,
        order,
        haptics,
        openedMark,
        x,
        y
    )
}

package ru.rennono.inucar.feature.studiowork

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

/** Opens the damage mark with the given id on the inspection screen. */
internal class StudioOpenMarkAction(
    private val haptics: HapticFeedback,
    private val openedMark: MutableState<String?>
) : (String) -> Unit {
    /**
     * The parameter is a mark id, which the tap handler passes as touched.id.
     */
    override fun invoke(mark: String) = openMark(
        haptics,
        openedMark,
        mark
    )
}

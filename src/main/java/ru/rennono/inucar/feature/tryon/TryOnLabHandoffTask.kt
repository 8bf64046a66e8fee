/*
 * Runs the handoff inside loadForTryOn and reacts to its result. Success plays a confirm haptic.
 * Failure plays a reject haptic and raises the error flag. Either way, the handing-off flag is
 * cleared at the end.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal suspend fun tryOnLabHandoffTask(
    sourceName: String?,
    colored: Boolean,
    renderedPhoto: Bitmap?,
    onHandoff: (String, String?, String?) -> Unit,
    selectedFilm: Film,
    context: Context,
    haptics: HapticFeedback,
    handoffError: MutableState<Boolean>,
    handingOff: MutableState<Boolean>,
) {
    loadForTryOn {
        tryOnLabHandoffSource(
            sourceName,
            colored,
            renderedPhoto,
            onHandoff,
            selectedFilm,
            context,
        )
    }.onSuccess {
        haptics.performHapticFeedback(HapticFeedbackType.Confirm)
    }.onFailure {
        haptics.performHapticFeedback(HapticFeedbackType.Reject)
        // Only sets the error flag; nothing here clears it back to false.
        setTryOnLabHandoffError(handoffError, true)
    }
    // Runs after both branches, so the busy flag drops whether the handoff worked or failed.
    setTryOnLabHandingOff(handingOff, false)
}

private fun setTryOnLabHandoffError(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun setTryOnLabHandingOff(state: MutableState<Boolean>, value: Boolean) { state.value = value }

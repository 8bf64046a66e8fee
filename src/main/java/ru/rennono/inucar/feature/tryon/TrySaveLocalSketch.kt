/*
 * Runs the local-sketch save through loadForTryOn and turns its success or failure into three UI
 * flags and a haptic cue: Confirm and saved on success, Reject and failed on failure.
 */
package ru.rennono.inucar.feature.tryon

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/** Сохранение LOCAL-эскиза в проект с обновлением состояния и тактильным откликом. */
suspend fun trySaveLocalSketch(
    haptics: HapticFeedback, store: TryOnProjects, film: Film, frame: LabPhotoFrame,
    coverage: Double?, preview: Bitmap,
    saving: MutableState<Boolean>, saved: MutableState<Boolean>, failed: MutableState<Boolean>,
) {
    // Both branches reset saving to false and set saved and failed to opposite values, so after
    // either branch exactly one of those two flags is true.
    loadForTryOn { saveLocalSketchPreview(store, film, frame, coverage, preview) }
        .fold(
            onSuccess = {
                saving.value = false
                saved.value = true
                failed.value = false
                haptics.performHapticFeedback(HapticFeedbackType.Confirm)
            },
            onFailure = {
                saving.value = false
                saved.value = false
                failed.value = true
                haptics.performHapticFeedback(HapticFeedbackType.Reject)
            },
        )
}

/*
 * Handles a pin request from the UI. It runs PinOwnerCheck inside loadForTryOn and then sets three
 * Compose flags from the outcome. On success it gives a haptic confirmation.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.ui.wiring.WiringScope

internal class PinTryOnLoad(
    private val haptics: HapticFeedback,
    private val local: LocalRecords,
    private val frame: WiringScope,
    private val cache: TryOnResultCache,
    private val owner: String,
    private val reference: ResultReference,
    private val afterFrame: DownloadedMedia,
    private val beforeFrame: DownloadedMedia?,
    private val pinError: MutableState<Boolean>,
    private val pinned: MutableState<Boolean>,
    private val pinning: MutableState<Boolean>,
) {
    suspend fun run() {
        // pinError is true when loadForTryOn reports failure, including when the ownership check
        // throws.
        pinError.value = loadForTryOn {
            PinOwnerCheck(
                local = local,
                frame = frame,
                cache = cache,
                owner = owner,
                reference = reference,
                afterFrame = afterFrame,
                beforeFrame = beforeFrame,
            ).run()
        }.isFailure
        // pinned is the inverse of pinError, so after run exactly one of the two is true.
        pinned.value = !pinError.value
        // pinning is cleared only after both result flags are set.
        pinning.value = false
        // Confirm haptic feedback fires only on a successful pin, after the state has been
        // updated.
        if (pinned.value) haptics.performHapticFeedback(HapticFeedbackType.Confirm)
    }
}

/*
 * Runs mask detection for the chosen point on Dispatchers.Default, keeping that work off the
 * caller's thread.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun tryOnLabConfirmedMask(
    current: LabPhotoFrame,
    selected: LocalMaskPoint,
): LabPhotoMask = withContext(Dispatchers.Default) {
    tryOnLabDetectMask(current, selected)
}

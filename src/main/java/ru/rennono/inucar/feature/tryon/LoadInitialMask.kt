/*
 * Runs initial mask selection on the Default dispatcher, so mask detection does not block the
 * calling thread.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadInitialMask(
    demo: Boolean,
    current: LabPhotoFrame
): LabPhotoMask = withContext(Dispatchers.Default) {
    detectInitialMask(demo, current)
}

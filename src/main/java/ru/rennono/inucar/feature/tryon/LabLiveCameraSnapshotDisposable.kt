/*
 * A Compose effect cleanup that resets the shared snapshot source when the effect leaves.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.atomic.AtomicReference

internal class LabLiveCameraSnapshotDisposable(
    private val snapshot: AtomicReference<() -> android.graphics.Bitmap?>
) : DisposableEffectResult {
    /**
     * After dispose, any reader of the shared reference gets null instead of a bitmap.
     */
    override fun dispose() = snapshot.set(LabLiveCameraNullBitmap)
}

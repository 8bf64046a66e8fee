/*
 * Recolors the photo with the mask and film on the default dispatcher and publishes the result as
 * produced state.
 */
package ru.rennono.inucar.feature.tryon

import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProduceStateScope<Result<Bitmap>>.loadLiveTryOnFallback(photo: LabPhotoFrame?, mask: PreparedTryOnPhotoMask?, film: Film) {
    // If either the photo or the mask is null, the state value is left as it was.
    if (photo != null) {
        if (mask != null) {
            value = loadForTryOn {
                withContext(Dispatchers.Default) { recolorLabFrame(photo.bitmap, mask, film) }
            }
        }
    }
}

package ru.rennono.inucar.feature.tryon

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** How saving an image to the gallery ended. */
internal sealed interface SaveResult {
    data object Saved : SaveResult
    data object PendingReview : SaveResult
    data class NeedsConsent(val intent: Intent) : SaveResult
    data object Failed : SaveResult
}

/** Saves the image to Pictures/InUCar. */
internal suspend fun saveTryOnImage(context: Context, image: ExportImage): SaveResult = withContext(Dispatchers.IO) {
    try {
        TryOnPhotos.export(context, image)
        SaveResult.Saved
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        SaveResult.Failed
    }
}

/** The save once the user has agreed to it. */
internal suspend fun exportTryOnImage(context: Context, image: ExportImage): SaveResult = saveTryOnImage(context, image)

/** A size that is pleasant to share: at most 1,600 px on the longer side, or the photo limit when forced. */
internal fun Bitmap.prepareForComfortableExport(forceMaximumResolution: Boolean = false): Bitmap {
    val limit = if (forceMaximumResolution) TryOnPhotos.maxDimension else 1_600
    val scale = minOf(1f, limit.toFloat() / maxOf(width, height))
    if (scale >= 1f) return this
    return Bitmap.createScaledBitmap(this, (width * scale).toInt().coerceAtLeast(1), (height * scale).toInt().coerceAtLeast(1), true)
}

internal fun Bitmap.toExportImage(context: Context): ExportImage = ExportImage(TryOnPhotos.jpeg(this))

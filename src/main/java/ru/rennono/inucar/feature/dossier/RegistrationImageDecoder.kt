package ru.rennono.inucar.feature.dossier

import android.graphics.BitmapFactory

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Decodes the captured screenshot, downsampled when [targetPixels] is given. */
internal fun decodeRegistrationImage(result: RegistrationCheckResult, targetPixels: Int?): ImageBitmap? =
    // A malformed or undecodable capture yields no image instead of an error.
    runCatching {
        val data = result.screenshot()
        val options = targetPixels?.let { target ->
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // This first pass only fills outWidth and outHeight, without allocating pixels.
            BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
            BitmapFactory.Options().apply {
                // The sample size is derived from the real bounds and the target, so one full
                // decode follows at the reduced size.
                inSampleSize = registrationThumbnailSampleSize(bounds.outWidth, bounds.outHeight, target)
            }
        }
        // With no target the options are null and the image decodes at full size; undecodable data
        // gives null.
        BitmapFactory.decodeByteArray(data, 0, data.size, options)?.asImageBitmap()
    }.getOrNull()

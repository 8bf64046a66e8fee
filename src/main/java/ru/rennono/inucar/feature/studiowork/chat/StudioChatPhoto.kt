/*
 * Turns a re-openable image source into a Base64 JPEG string of at most maxBytes, or null when it
 * cannot. The input lambda is called up to three times: once to read bounds, once for a
 * downsampled decode, once for EXIF orientation. It must therefore hand out a fresh stream on each
 * call. The image is downsampled by powers of two, scaled so its longest side is at most 1600,
 * rotated or flipped per EXIF, and then JPEG-compressed at falling qualities. Intermediate bitmaps
 * are recycled in a finally block.
 */
package ru.rennono.inucar.feature.studiowork.chat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

suspend fun prepareChatPhoto(
    maxBytes: Int = 2_097_152,
    input: () -> InputStream?,
): String? = withContext(Dispatchers.IO) {
    try {
        val options = BitmapFactory.Options().also { it.inJustDecodeBounds = true }
        input()?.use { BitmapFactory.decodeStream(it, null, options) }
        val largest = maxOf(options.outWidth, options.outHeight)
        // A failed bounds probe or a null stream leaves no positive dimension, so nothing is
        // decoded.
        if (largest <= 0) return@withContext null

        var sample = 1
        // Halves until the longest side fits 3200; for example 8000 tries 1 (8000), 2 (4000) and
        // stops at 4 (2000).
        while (largest / sample > 3_200) sample *= 2
        val decoded = input()?.use {
            BitmapFactory.decodeStream(
                it,
                null,
                BitmapFactory.Options().also { options -> options.inSampleSize = sample },
            )
        } ?: return@withContext null

        var scaled: Bitmap? = null
        var oriented: Bitmap? = null
        try {
            // An unreadable or missing EXIF block counts as normal orientation instead of failing
            // the photo.
            val orientation = input()?.use {
                runCatching {
                    ExifInterface(it).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL,
                    )
                }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
            } ?: ExifInterface.ORIENTATION_NORMAL

            val target = 1_600
            // For a 2000x1500 decode, ratio is 0.8, which gives 1600x1200; ratio of 1 or more
            // keeps the decode unscaled.
            val ratio = target.toFloat() / maxOf(decoded.width, decoded.height).toFloat()
            val resized = if (ratio < 1f) {
                scaled = Bitmap.createScaledBitmap(
                    decoded,
                    (decoded.width * ratio).roundToInt().coerceAtLeast(1),
                    (decoded.height * ratio).roundToInt().coerceAtLeast(1),
                    true,
                )
                scaled
            } else decoded
            val matrix = orientationMatrix(orientation)
            val readyBitmap = if (matrix.isIdentity) resized else {
                oriented = Bitmap.createBitmap(resized, 0, 0, resized.width, resized.height, matrix, true)
                oriented
            }
            val stream = ByteArrayOutputStream()
            // Qualities are tried in order, and the first result within maxBytes wins; if all
            // three are too large the result is null.
            for (quality in listOf(83, 62, 42)) {
                stream.reset()
                if (readyBitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream) && stream.size() <= maxBytes) {
                    return@withContext Base64.getEncoder().encodeToString(stream.toByteArray())
                }
            }
            null
        } finally {
            // createBitmap and createScaledBitmap can return their source, so identity checks keep
            // a shared bitmap from being recycled twice.
            oriented?.takeUnless { it === decoded || it === scaled }?.recycle()
            scaled?.takeUnless { it === decoded }?.recycle()
            decoded.recycle()
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        null
    }
}

/**
 * Unlisted values such as normal or undefined leave an identity matrix, which lets the caller skip
 * the extra copy.
 */
private fun orientationMatrix(orientation: Int): Matrix = Matrix().apply {
    when (orientation) {
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f)
        ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> setScale(1f, -1f)
        ExifInterface.ORIENTATION_TRANSPOSE -> {
            setRotate(90f)
            postScale(-1f, 1f)
        }
        ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
        ExifInterface.ORIENTATION_TRANSVERSE -> {
            setRotate(-90f)
            postScale(-1f, 1f)
        }
        ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(-90f)
    }
}

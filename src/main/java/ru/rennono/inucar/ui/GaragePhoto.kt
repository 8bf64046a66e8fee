package ru.rennono.inucar.ui

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.rennono.inucar.data.blobs.BlobStore

// The longest edge a stored photo may have.
private const val PHOTO_EDGE = 1600

/**
 * Decodes the picked image, normalises its EXIF orientation and writes a
 * bounded JPEG into [blobs], returning the store's result. The work runs on
 * the IO dispatcher. Throws IOException when the picked content cannot be
 * read or encoded.
 */
suspend fun importGaragePhoto(resolver: ContentResolver, uri: Uri, blobs: BlobStore): String =
    withContext(Dispatchers.IO) {
        val sample = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only pass reads no pixels, and it consumes the stream, so each later pass
        // reopens the uri.
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, sample) }
        // Catches both a null stream and content the decoder does not recognise.
        if (sample.outWidth < 1 || sample.outHeight < 1) throw IOException("Unreadable photo")

        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize(sample.outWidth, sample.outHeight, PHOTO_EDGE)
        }
        val decoded = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            ?: throw IOException("Unreadable photo")

        // EXIF is advisory: a photo without readable EXIF still imports, untransformed.
        val orientation = try {
            resolver.openInputStream(uri)?.use {
                ExifInterface(it).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            }
        } catch (e: IOException) {
            null
        }
        val transform = photoTransform(orientation)
        // Filtering smooths the pixels when the transform changes them.
        val oriented = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, transform, true)

        val longEdge = maxOf(oriented.width, oriented.height)
        val bounded = if (longEdge <= PHOTO_EDGE) oriented
        else Bitmap.createScaledBitmap(
            oriented,
            maxOf(1, oriented.width * PHOTO_EDGE / longEdge),
            maxOf(1, oriented.height * PHOTO_EDGE / longEdge),
            true,
        )
        val bytes = try {
            ByteArrayOutputStream().use {
                if (!bounded.compress(Bitmap.CompressFormat.JPEG, 88, it))
                    throw IOException("Could not encode photo")
                it.toByteArray()
            }
        } finally {
            // bounded is the same object as oriented when already within bound, so distinct
            // recycles each bitmap once.
            listOf(decoded, oriented, bounded).distinct().forEach(Bitmap::recycle)
        }
        blobs.put(bytes)
    }

/**
 * Decodes a stored photo for display, downsampled to the same edge bound as
 * the import, on the Default dispatcher. Null when the data is absent or is
 * not an image.
 */
suspend fun decodeGaragePhoto(data: ByteArray?): Bitmap? {
    if (data == null) return null
    return withContext(Dispatchers.Default) {
        val sample = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, sample)
        // A non-image array yields null here rather than an exception.
        if (sample.outWidth < 1 || sample.outHeight < 1) return@withContext null
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize(sample.outWidth, sample.outHeight, PHOTO_EDGE)
        }
        BitmapFactory.decodeByteArray(data, 0, data.size, options)
    }
}

/** Largest power-of-two subsample that keeps the long edge at or above [limit]. */
private fun sampleSize(width: Int, height: Int, limit: Int): Int {
    val longEdge = maxOf(width, height)
    var size = 1
    // Halves while the halved edge stays at or above limit, so the decode is never smaller than
    // limit. Example: a 4000 px edge with limit 1600 gives 2 (2000 px), since one more halving
    // would give 1000.
    while (longEdge / size / 2 >= limit) size *= 2
    return size
}

/** The rotation/flip that turns a decoded image into its upright orientation. */
private fun photoTransform(orientation: Int?): Matrix = Matrix().apply {
    when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
        ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
        // Minus 90 degrees is the same turn as 270.
        ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(-90f)
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> setScale(1f, -1f)
        ExifInterface.ORIENTATION_TRANSPOSE -> {
            // The rotation is applied first and the mirror after it.
            setRotate(90f); postScale(-1f, 1f)
        }
        ExifInterface.ORIENTATION_TRANSVERSE -> {
            setRotate(-90f); postScale(-1f, 1f)
        }
        else -> Unit
    }
}

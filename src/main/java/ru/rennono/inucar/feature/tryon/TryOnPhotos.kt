/*
 * Turns a picked image into upload-ready JPEG bytes, builds downscaled previews, keeps drafts in a
 * cache subdirectory and publishes images to the shared Pictures collection. Both normalize paths
 * decode with the longest side capped, then encodeJpeg tries falling qualities until the output
 * fits under 8,388,608 bytes. Raw bytes are routed through a temporary file so they follow the
 * same Uri path. Drafts are written under a random UUID name, and lookups accept only names of
 * that shape. Export inserts a pending MediaStore row, writes the bytes and then clears the
 * pending flag, deleting the row if any step fails.
 */
package ru.rennono.inucar.feature.tryon

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

object TryOnPhotos {
    const val maxDimension = 2_560

    fun normalize(
        context: Context,
        uri: Uri,
        maximumPixelSize: Int = maxDimension,
        jpegQuality: Int? = null,
    ): ByteArray {
        val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { decoder, info, _ ->
                val scale = minOf(1f, maximumPixelSize / maxOf(info.size.width, info.size.height).toFloat())
                // For example, 4000x3000 with the 2560 limit gives scale 0.64 and a 2560x1920
                // target; smaller images keep scale 1 and are never enlarged, and coerceAtLeast
                // keeps each side at least 1.
                decoder.setTargetSize(
                    (info.size.width * scale).roundToInt().coerceAtLeast(1),
                    (info.size.height * scale).roundToInt().coerceAtLeast(1),
                )
                // Keeps the pixels in ordinary memory rather than in a hardware bitmap.
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB))
            }
        } else {
            legacyDecode(context, uri, maximumPixelSize)
        }
        return try {
            // An explicit quality means a single attempt; otherwise the four default qualities are
            // tried in order.
            bitmap.encodeJpeg(jpegQuality?.let { listOf(it) } ?: defaultJpegQualities)
        } finally {
            // Runs even when encoding throws, so the decoded pixels are released on every path.
            bitmap.recycle()
        }
    }

    /**
     * The temporary file is deleted even if decoding fails, and the default size limit and
     * qualities apply.
     */
    fun normalize(context: Context, bytes: ByteArray) = File.createTempFile("tryon-import-", ".image", context.cacheDir).run {
        try {
            writeBytes(bytes)
            normalize(context, Uri.fromFile(this))
        } finally {
            delete()
        }
    }

    private fun legacyDecode(context: Context, uri: Uri, maximumPixelSize: Int): Bitmap {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This first pass reads only the dimensions; if the stream is null the bounds stay at zero
        // and sampleSize returns 1.
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize(bounds, maximumPixelSize)
            inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB)
        }
        // Each pass opens a fresh stream because decoding consumes it; unreadable EXIF counts as
        // normal, and a null stream gives a null orientation that matches no rotation branch.
        val orientation = resolver.openInputStream(uri)?.use { input ->
            try {
                ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            } catch (ignored: IOException) {
                ExifInterface.ORIENTATION_NORMAL
            }
        }
        val decoded = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) } ?: throw IOException("Image could not be decoded")
        // Subsampling can leave the image up to twice the limit, so an exact scale follows: a
        // 6000-pixel side sampled by 2 gives 3000, and the scale is 2560/3000, about 0.853.
        val scale = minOf(1f, maximumPixelSize / maxOf(decoded.width, decoded.height).toFloat())
        // Applies the EXIF rotation and mirroring while scaling down to the size limit
        val matrix = Matrix().apply {
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90,
                ExifInterface.ORIENTATION_TRANSPOSE -> postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180,
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270,
                ExifInterface.ORIENTATION_TRANSVERSE -> postRotate(270f)
            }
            // Mirror orientations negate the x scale after rotating; for example, FLIP_VERTICAL
            // becomes a 180° turn plus a horizontal mirror, which equals a vertical flip.
            postScale(
                if (orientation in listOf(
                        ExifInterface.ORIENTATION_FLIP_HORIZONTAL,
                        ExifInterface.ORIENTATION_FLIP_VERTICAL,
                        ExifInterface.ORIENTATION_TRANSPOSE,
                        ExifInterface.ORIENTATION_TRANSVERSE,
                    )
                ) {
                    -scale
                } else {
                    scale
                },
                scale,
            )
        }
        val correctOrientation = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        // createBitmap can hand back the source itself when no transform is needed, so the source
        // is recycled only when a new bitmap was made.
        if (correctOrientation !== decoded) decoded.recycle()
        return correctOrientation
    }

    /**
     * Unlike normalize, this leaves the bitmap for the caller to recycle.
     */
    fun jpeg(bitmap: Bitmap) = bitmap.encodeJpeg(defaultJpegQualities)

    private val defaultJpegQualities = listOf(86, 75, 63, 50)

    // Tries each quality in turn until the result fits the upload limit
    private fun Bitmap.encodeJpeg(qualities: List<Int>): ByteArray {
        val output = ByteArrayOutputStream()
        for (quality in qualities) {
            // Clears the previous attempt so each size check covers only the current quality.
            output.reset()
            if (!compress(Bitmap.CompressFormat.JPEG, quality, output)) break
            // Empty output is rejected, and the size must be below 8 MiB.
            if (output.size() in 1 until 8_388_608) return output.toByteArray()
        }
        throw IOException("Image could not be encoded within the upload limit")
    }

    fun preview(bytes: ByteArray, dimension: Int): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Rejects undecodable bytes before any pixel memory is allocated.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("Invalid image")
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize(bounds, dimension)
        }
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            ?: throw IOException("Invalid image")
        val longestSide = maxOf(decoded.width, decoded.height)
        val scale = dimension / longestSide.toFloat()
        // Images already within the dimension are returned unscaled.
        if (longestSide <= dimension) return decoded
        return Bitmap.createScaledBitmap(
            decoded,
            (decoded.width * scale).roundToInt().coerceAtLeast(1),
            (decoded.height * scale).roundToInt().coerceAtLeast(1),
            true,
        ).also { decoded.recycle() }
    }

    // Largest power-of-two subsampling that keeps the image above twice the target size
    private fun sampleSize(bounds: BitmapFactory.Options, dimension: Int): Int {
        val longestSide = maxOf(bounds.outWidth, bounds.outHeight)
        var sample = 1
        // For example, a 6000-pixel side with dimension 2560: 6000 > 5120 gives sample 2, and 3000
        // is not above 5120, so 2 is returned.
        while (longestSide / sample > dimension * 2) sample *= 2
        return sample
    }

    fun cache(context: Context, jpeg: ByteArray): String {
        val name = "${UUID.randomUUID()}.jpg"
        // A UUID string is 36 lowercase hex digits and hyphens, so the name always passes the
        // draft pattern.
        val file = checkNotNull(draft(context, name))
        // Files untouched for a day are pruned; the new file is written afterwards, so it is never
        // among them.
        checkNotNull(file.parentFile).deleteOldCacheFiles()
        file.writeBytes(jpeg)
        return name
    }

    fun draft(context: Context, name: String?) = draft(context.cacheDir, name)

    private fun draft(cacheDirectory: File, name: String?): File? {
        // Null names and any name not of UUID shape are refused, which also excludes path
        // separators.
        if (name?.matches(Regex("[a-f0-9-]{36}\\.jpg")) != true) return null
        return File(File(cacheDirectory, "tryon-drafts").apply { mkdirs() }, name)
    }

    fun legacyInteriorDraft(cacheDir: File, name: String?, savedOwner: String?, owner: String?): ByteArray? {
        // A missing owner or one that differs from the saved owner yields no draft.
        if (owner.isNullOrBlank() || savedOwner != owner) return null
        val file = draft(cacheDir, name) ?: return null
        if (!file.isFile || file.length() !in 1..<8_388_608L) return null
        val parent = file.parentFile?.canonicalFile ?: return null
        // Rejects drafts that resolve outside the drafts directory
        if (file.canonicalFile != File(parent, file.name)) return null
        // The size is checked again after reading, because the file can change between the length
        // check and the read.
        return file.readBytes().takeIf { it.size in 1..<8_388_608 }
    }

    fun export(context: Context, image: ExportImage): Uri {
        // RELATIVE_PATH and IS_PENDING need this API level.
        check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, image.name)
            put(MediaStore.Images.Media.MIME_TYPE, image.mime)
            put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/InUCar")
            // The row stays hidden from other apps until the bytes are written and the flag is
            // cleared.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val row = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: throw IOException("MediaStore did not allocate a URI")
        try {
            resolver.openOutputStream(row)?.use { it.write(image.bytes) } ?: throw IOException("MediaStore is not writable")
            // Publishing counts as done only if exactly one row was updated.
            resolver.update(row, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null).also { if (it != 1) throw IOException("Unable to publish image") }
            return row
        } catch (exception: Exception) {
            // Removes the half-written row before rethrowing, so no pending entry is left behind.
            resolver.delete(row, null, null)
            throw exception
        }
    }
}

internal fun File.deleteOldCacheFiles() {
    // 24 hours in milliseconds is 86,400,000.
    val expiresBefore = System.currentTimeMillis() - 24 * 60 * 60 * 1_000L
    // listFiles returns null when the directory cannot be listed, and subdirectories are never
    // deleted.
    listFiles()?.filter { it.isFile && it.lastModified() < expiresBefore }?.forEach { it.delete() }
}

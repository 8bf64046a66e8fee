/*
 * Prepares car photos for the studio flow and displays them. A camera capture gets an empty temp
 * file from studioCarCaptureFile. studioStageCarPhoto decodes an image Uri on the IO dispatcher,
 * shrinks it to at most CAR_PHOTO_MAX_SIDE on its longer side, and writes it as a new JPEG in the
 * cache. StudioCarPhoto decodes such a file in the background and shows the image, a loading
 * skeleton, or a text label. Staging failures surface as StudioWriteException or the decoder's own
 * exception.
 */
package ru.rennono.inucar.feature.studiowork

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.IOException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarMediaSkeleton
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarType

/** Временный файл для снимка с камеры в кэше приложения. */
internal fun studioCarCaptureFile(context: Context): File {
    val dir = File(context.cacheDir, "studio-pdf/car-capture")
    // mkdirs returns false when the directory already exists, so it counts as a failure only if no
    // directory is present afterwards.
    if (!dir.mkdirs() && !dir.isDirectory) throw StudioWriteException()
    // Each call creates a new, uniquely named file, and nothing here deletes it, so the caller is
    // responsible for cleaning it up.
    return File.createTempFile("capture-", ".jpg", dir)
}

/**
 * This one limit serves as the default staging bound and as the sampling target for display in
 * StudioCarPhoto.
 */
private const val CAR_PHOTO_MAX_SIDE = 1280

/** Декодирует снимок по [uri], уменьшая его до [maxSide] по большей стороне, и сохраняет
 *  во временный JPEG-файл. Изображения больше [maxPixels] пикселей отвергаются. */
internal suspend fun studioStageCarPhoto(
    context: Context,
    uri: Uri,
    jpegQuality: Int = 82,
    maxSide: Int = CAR_PHOTO_MAX_SIDE,
    maxPixels: Long = Long.MAX_VALUE,
): File = withContext(Dispatchers.IO) {
    val bitmap =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val source = ImageDecoder.createSource(context.contentResolver, uri)
            ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                val largest = maxOf(info.size.width, info.size.height)
                // Слишком большое изображение отвергаем ещё до декода.
                if (info.size.width.toLong() * info.size.height > maxPixels) throw StudioWriteException()
                // Both sides scale by the same ratio, so the aspect ratio is kept. For example,
                // 4000x3000 with maxSide 1280 gives a ratio of 0.32 and a 1280x960 target.
                // coerceAtLeast stops very thin images from reaching a zero side.
                if (largest > maxSide) {
                    val ratio = maxSide.toDouble() / largest
                    decoder.setTargetSize(
                        (info.size.width * ratio).toInt().coerceAtLeast(1),
                        (info.size.height * ratio).toInt().coerceAtLeast(1),
                    )
                }
                // This requests a software-allocated bitmap instead of leaving the allocation
                // choice to the decoder.
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        } else {
            val resolver = context.contentResolver
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // This pass reads bounds only and allocates no pixels. If the stream can't be opened
            // or decoded, outWidth and outHeight stay non-positive, and the next check rejects the
            // image.
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            val largest = max(options.outWidth, options.outHeight)
            if (largest <= 0 || options.outWidth.toLong() * options.outHeight > maxPixels) {
                throw StudioWriteException()
            }
            // The power-of-two sample never exceeds largest/maxSide, so the decode stays at or
            // above maxSide. For 4000 px, 4000/1280 = 3, highestOneBit gives 2, and the decode is
            // 2000 px.
            val sample = Integer.highestOneBit((largest / maxSide).coerceAtLeast(1))
            val sampledOptions = BitmapFactory.Options().apply { inSampleSize = sample }
            val decoded =
                resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, sampledOptions) }
                    ?: throw StudioWriteException()
            // Учитываем поворот и отражение из EXIF; без EXIF снимок остаётся как есть.
            var orientedDecode = decoded
            // A failed EXIF read counts as having no orientation data, so staging continues.
            val exif = try {
                resolver.openInputStream(uri)?.use { ExifInterface(it) }
            } catch (exception: IOException) {
                null
            }
            // This completes the exact downscale that power-of-two sampling can't reach. A 2000 px
            // decode gets a factor of 0.64 and ends at 1280 px, while images already small enough
            // keep a factor of 1.
            val factor = minOf(maxSide.toFloat() / max(orientedDecode.width, orientedDecode.height), 1f)
            val matrix = Matrix().apply {
                // A negative x scale mirrors the image horizontally. Rotation is applied after
                // scaling, and both run in a single createBitmap pass.
                val mirror = if (exif?.isFlipped == true) -factor else factor
                postScale(mirror, factor)
                postRotate((exif?.rotationDegrees ?: 0).toFloat())
            }
            // createBitmap can return the same instance for an identity matrix, so the source is
            // recycled only when a new bitmap was made.
            Bitmap.createBitmap(
                orientedDecode, 0, 0, orientedDecode.width, orientedDecode.height, matrix, true,
            ).also { if (it != orientedDecode) orientedDecode.recycle() }
        }
    val staged = File.createTempFile("studio-car-", ".jpg", context.cacheDir)
    // If writing fails, the partly written file is deleted and the exception is rethrown. The
    // bitmap is recycled in every case, after compress has finished with it.
    try {
        staged.outputStream().use { stream ->
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, stream)) throw StudioWriteException()
        }
        staged
    } catch (exception: Exception) {
        staged.delete()
        throw exception
    } finally {
        bitmap.recycle()
    }
}

/** Фото автомобиля целиком, без обрезки. Декод идёт в фоне и привязан к файлу:
 *  пока снимок грузится, показывается заглушка, при ошибке — подпись. */
@Composable
internal fun StudioCarPhoto(
    file: File?,
    modifier: Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    @StringRes descriptionLabel: Int = R.string.sw_car_photo,
) {
    // The state pairs the bitmap with the file it was decoded from. A null second value means
    // decoding failed, and a null state means loading is still in progress or there is no file.
    val decoded = produceState<Pair<File, Bitmap?>?>(initialValue = null, file) {
        // При смене файла сбрасываем прежний снимок.
        value = null
        if (file != null) {
            value = file to
                withContext(Dispatchers.IO) {
                    // Уменьшаем примерно до CAR_PHOTO_MAX_SIDE по большей стороне.
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(file.path, bounds)
                    val sample =
                        Integer.highestOneBit((max(bounds.outWidth, bounds.outHeight) / CAR_PHOTO_MAX_SIDE).coerceAtLeast(1))
                    // decodeFile yields null for unreadable or non-image files, and that case ends
                    // up as the unavailable label.
                    BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
                }
        }
    }.value?.takeIf { it.first == file }
    // The takeIf above drops a result left over from the previous file during the recomposition
    // that runs before the producer resets, so an old photo never appears for a new file.
    val bitmap = decoded?.second
    Box(
        modifier.clip(RoundedCornerShape(InUCarRadius.control)).background(InUCarPalette.raised),
        contentAlignment = Alignment.Center,
    ) {
        // There are three outcomes: the decoded image; a skeleton while a file is set but nothing
        // has been decoded; otherwise a label, which reads "no photo" for a null file and
        // "unavailable" when decoding returned null.
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = stringResource(descriptionLabel),
                modifier = Modifier.fillMaxSize(),
                contentScale = contentScale,
            )
        } else if (file != null && decoded == null) {
            InUCarMediaSkeleton(Modifier.matchParentSize())
        } else {
            Text(
                if (file == null) {
                    stringResource(R.string.sw_car_no_photo)
                } else {
                    stringResource(R.string.sw_car_photo_unavailable)
                },
                color = InUCarPalette.secondaryText,
                textAlign = TextAlign.Center,
                style = InUCarType.label,
            )
        }
    }
}

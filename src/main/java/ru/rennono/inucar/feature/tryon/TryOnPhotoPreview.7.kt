/*
 * Builds the try-on lab's film picker, loads a bundled demo photo with an optional precomputed
 * mask, and provides helpers that estimate vehicle masks from downscaled pixels. readLabDemo
 * checks both asset hashes before it trusts the bundled mask. It then combines that mask with
 * protection polygons from labDemoProtection and hands them to prepareTryOnFrameMask.
 * withLabMaskPixels is the shared path for analysis: it shrinks a bitmap, runs a lambda on its
 * pixels and recycles the copy. Both estimateLabMask and detectLabPhotoMask go through it. Bitmaps
 * created here are recycled in finally blocks once their pixels have been copied out.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import java.io.InputStream
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import ru.rennono.inucar.R
import ru.rennono.inucar.data.blobs.sha256
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Shows an empty state for an empty list; otherwise shows a heading for the current film and a
 * horizontal radio group. Selection compares ids, so a film that is absent from the list leaves
 * every row unselected.
 */
@Composable
fun LabFilmPicker(
    films: List<Film>,
    film: Film?,
    showSamplePhotos: Boolean = true,
    choose: (Film) -> Unit,
) {
    when {
        films.isEmpty() -> InUCarState(
            kind = InUCarStateKind.Empty,
            title = stringResource(R.string.volna3_lab_no_films),
        )

        else -> {
            // The heading appears only when a film is chosen, even if the list is not empty.
            film?.let { Text(it.labDisplayName, style = InUCarType.heading) }
            val haptics = LocalHapticFeedback.current
            LazyRow(
                modifier = Modifier.selectableGroup(),
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
            ) {
                // Items are keyed by id so Compose keeps each row's state when the list changes;
                // LazyRow rejects duplicate keys, so ids must be unique.
                items(
                    films,
                    key = { it.id },
                ) { item ->
                    val selected = item.id == film?.id
                    // The whole row is the selectable target; it gives a haptic tick before
                    // reporting the choice.
                    Row(
                        modifier = Modifier.selectable(
                            selected = selected,
                            role = Role.RadioButton,
                            onClick = {
                                haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
                                choose(item)
                            },
                        ).semantics {
                            // Order matters: a selected film with sample photos enabled gets the
                            // longer description, and plain selection falls through to the shared
                            // constant.
                            stateDescription = when {
                                selected && showSamplePhotos -> "Выбрано, пример для эффекта"
                                selected -> TryOnDecisionState.filmSelected
                                else -> "Не выбрано"
                            }
                        },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                    ) {
                        // onClick is null and semantics are cleared, so the radio is neither a
                        // second click target nor a second focus stop; the Row handles both.
                        RadioButton(
                            selected = selected,
                            onClick = null,
                            modifier = Modifier.clearAndSetSemantics {},
                        )
                        Text(item.labDisplayName)
                    }
                }
            }
        }
    }
}

// Non-blank parts of brand, code and name joined with a middle dot.
val Film.labDisplayName: String
    get() = listOf(brand, code, name).filter { !it.isBlank() }.joinToString(" · ")

// The bundled mask is only used when both demo assets match their expected hashes.
fun readLabDemo(context: Context): LabPhotoFrame {
    // A missing photo asset throws here, whereas a missing mask only yields null below.
    val bytes = context.assets.open("tryon/Previews/Photo/demo-car.jpg").use(InputStream::readBytes)
    val original = TryOnPhotos.preview(bytes, 1_500)
    val maskBytes = runCatching {
        context.assets.open("tryon/Previews/Photo/demo-car-mask.png").use(InputStream::readBytes)
    }.getOrNull()
    // Each fallback returns a frame that keeps the photo and its bytes but carries no prepared
    // mask.
    if (
        maskBytes == null ||
        bytes.sha256() != DEMO_PHOTO_HASH ||
        maskBytes.sha256() != DEMO_MASK_HASH
    ) {
        return LabPhotoFrame(original, bytes)
    }
    // A mask that cannot be decoded also falls back; later early returns inside try still recycle
    // it in finally.
    val bundled = BitmapFactory.decodeByteArray(maskBytes, 0, maskBytes.size) ?: return LabPhotoFrame(original, bytes)
    return try {
        // The tolerance is 0.02. A 299x400 mask (0.7475) matches a 1121x1500 photo (0.7473), but
        // not a 1000x1500 one (0.667).
        val aspect = bundled.width.toDouble() / bundled.height
        val sourceAspect = original.width.toDouble() / original.height
        if (abs(aspect - sourceAspect) > 0.02) return LabPhotoFrame(original, bytes)
        val resized = Bitmap.createScaledBitmap(bundled, original.width, original.height, true)
        val pixels = resized.labPixels()
        // createScaledBitmap can return the same instance when the size already matches, so only a
        // distinct copy is recycled here to avoid a second recycle in finally.
        if (resized !== bundled) resized.recycle()
        // The low byte of each ARGB pixel (the blue channel) becomes that pixel's paint opacity.
        val maskSoft = ByteArray(pixels.size) { index -> (pixels[index] and 0xff).toByte() }
        // Protection is rasterized at the photo's full size, so it lines up pixel for pixel with
        // maskSoft.
        val protection = labDemoProtection(original.width, original.height)
        val preparedMask = prepareTryOnFrameMask(
            pixels = original.labPixels(),
            width = original.width,
            height = original.height,
            paint = maskSoft,
            protectedParts = protection,
        )
        LabPhotoFrame(original, bytes, preparedMask)
    } finally {
        bundled.recycle()
    }
}

private const val DEMO_PHOTO_HASH = "ee1d66d94ad61e2bec04f556eb4d6c1d7f06886ac068f0846d376a6c9e0c35a3"
private const val DEMO_MASK_HASH = "2c559ccf59dc94343ae795ac8c560d160a43926e70604f3aa89be70a28546356"

// Rasterizes fixed polygons, given in demo-photo coordinates, into one alpha byte per pixel.
private fun labDemoProtection(width: Int, height: Int): ByteArray {
    // A new ARGB_8888 bitmap starts fully transparent, so pixels outside the polygons read as
    // alpha 0. The canvas maps the 299x400 base space to the target; a width of 1121 gives an x
    // scale of about 3.75.
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    return try {
        val canvas = Canvas(bitmap)
        canvas.scale(width / DEMO_BASE_WIDTH, height / DEMO_BASE_HEIGHT)
        val paint = Paint().apply { color = Color.WHITE }

        // Takes flat x,y pairs and needs an even count with at least one pair; the path is closed
        // back to the first point.
        fun protect(vararg points: Int) {
            val path = Path().apply {
                moveTo(points[0].toFloat(), points[1].toFloat())
                for (index in 2 until points.size step 2) {
                    lineTo(points[index].toFloat(), points[index + 1].toFloat())
                }
                close()
            }
            canvas.drawPath(path, paint)
        }

        protect(10, 266, 24, 246, 40, 235, 87, 233, 137, 239, 157, 251, 184, 273, 175, 280, 118, 276, 69, 269, 31, 264)
        protect(11, 289, 22, 283, 36, 288, 44, 304, 39, 322, 29, 332, 15, 330, 7, 315, 7, 301)
        protect(144, 317, 158, 307, 176, 307, 190, 315, 201, 333, 205, 349, 199, 368, 184, 376, 160, 375, 145, 364, 137, 346, 138, 330)
        protect(3, 268, 12, 267, 21, 281, 15, 289, 4, 288)
        protect(195, 308, 208, 300, 235, 296, 244, 317, 205, 322, 195, 319)
        protect(242, 292, 262, 284, 270, 293, 269, 312, 249, 315)
        // The top byte (ushr 24) is alpha: 255 inside the white polygons and 0 outside them.
        val pixels = bitmap.labPixels()
        ByteArray(pixels.size) { index -> (pixels[index] ushr 24).toByte() }
    } finally {
        bitmap.recycle()
    }
}

/**
 * Returns row-major ARGB values with a stride equal to the width, so index = y * width + x.
 */
fun Bitmap.labPixels(): IntArray =
    IntArray(width * height).also { pixels ->
        getPixels(pixels, 0, width, 0, 0, width, height)
    }

/**
 * Analysis runs on the downscaled copy from withLabMaskPixels; a null result means no mask was
 * selected.
 */
fun estimateLabMask(bitmap: Bitmap, point: LocalMaskPoint, color: Int? = null): LocalVehicleMask? {
    return withLabMaskPixels(bitmap) { pixels, width, height ->
        selectLocalVehicleMask(pixels, width, height, point, color)
    }
}

/**
 * The decision is computed on downscaled pixels, while prepareLabFrameMask is passed along to
 * produce the full-resolution frame mask.
 */
internal fun Bitmap.detectLabPhotoMask(point: LocalMaskPoint?): LabPhotoMask =
    prepareLabPhotoMask(
        withLabMaskPixels(this) { pixels, width, height ->
            localPhotoMaskDecision(pixels, width, height, point)
        },
        this::prepareLabFrameMask,
    )

/**
 * The mask opacity is scaled to this bitmap's own width and height, so the prepared mask matches
 * the full-size pixels.
 */
fun Bitmap.prepareLabFrameMask(
    mask: LocalVehicleMask,
): PreparedTryOnPhotoMask? {
    return prepareTryOnFrameMask(
        pixels = labPixels(),
        width = width,
        height = height,
        paint = mask.scaledOpacity(width, height),
    )
}

// Runs the analysis on a copy scaled down to at most 192 px on its longer side.
fun <T> withLabMaskPixels(bitmap: Bitmap, analyze: (IntArray, Int, Int) -> T): T {
    // A 1500x1121 bitmap scales by 0.128 to 192x143. Smaller bitmaps keep a scale of 1, which is
    // why the copy is compared by identity before recycling.
    val scale = min(1f, 192f / max(bitmap.width, bitmap.height))
    val scaled = Bitmap.createScaledBitmap(
        bitmap,
        (bitmap.width * scale).toInt().coerceAtLeast(1),
        (bitmap.height * scale).toInt().coerceAtLeast(1),
        true,
    )
    return try {
        analyze(scaled.labPixels(), scaled.width, scaled.height)
    } finally {
        if (scaled !== bitmap) scaled.recycle()
    }
}

/**
 * These are the base dimensions of the coordinate space in which the protection polygons are
 * written.
 */
private const val DEMO_BASE_WIDTH = 299f
private const val DEMO_BASE_HEIGHT = 400f

/** Spoken states of the lab's choices. */
internal object TryOnDecisionState {
    /**
     * Used by the film picker as the description for a selected film when sample photos are off.
     */
    const val filmSelected = "Выбрано"
}

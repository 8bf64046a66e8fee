/*
 * Builds a soft opacity mask for recolouring a photo from a painted mask, and supplies helpers for
 * finish parameters, film colour parsing and luminance. prepareLabPhotoMask and labDemoMask wrap
 * the mask result in a LabPhotoMask. A null result means the mask was rejected and becomes
 * Unavailable. prepareTryOnFrameMask checks the inputs, keeps paint off a grown zone around
 * protected parts and off unknown pixels, and softens the edges with featherLabOpacity.
 * prepareTryOnPhotoMask then measures coverage and weighted luminance. All arrays are row-major
 * with width*height cells, indexed as y*width+x.
 */
package ru.rennono.inucar.feature.tryon

/**
 * Each protected pixel is grown by this radius into a 5x5 block, clipped at the frame edges, and
 * no paint is kept inside that block.
 */
private const val MaskFeatherRadius = 2
/**
 * If more than this share of painted pixels lie on protected parts, the mask is rejected; 100
 * painted pixels allow at most 55.
 */
private const val MaximumProtectedShare = 0.55

/**
 * Hands the chosen film over to the photo try-on, keeping the user's photo name.
 */
internal fun tryOnPhotoHandoff(
    look: TryOnLook,
    filmId: String,
    userPhotoName: String?,
): TryOnPhotoHandoff = TryOnPhotoHandoff(look.copy(filmId = filmId), userPhotoName)

/**
 * A Selected mask whose preparation returns null becomes Unavailable, so Ready always holds a
 * prepared mask.
 */
internal fun prepareLabPhotoMask(
    decision: LocalPhotoMaskDecision,
    prepare: (LocalVehicleMask) -> PreparedTryOnPhotoMask?,
): LabPhotoMask =
    when (decision) {
        is LocalPhotoMaskDecision.Choose -> LabPhotoMask.Choose(decision.points)
        is LocalPhotoMaskDecision.Selected ->
            prepare(decision.mask)?.let(LabPhotoMask::Ready) ?: LabPhotoMask.Unavailable
        LocalPhotoMaskDecision.Unavailable -> LabPhotoMask.Unavailable
    }

/**
 * Only a mask that was built with protected parts is accepted; a null mask, or one without
 * protected parts, gives Unavailable.
 */
internal fun labDemoMask(mask: PreparedTryOnPhotoMask?): LabPhotoMask =
    mask?.takeIf(PreparedTryOnPhotoMask::hasProtectedParts)?.let(LabPhotoMask::Ready)
        ?: LabPhotoMask.Unavailable

internal fun prepareTryOnFrameMask(
    pixels: IntArray,
    width: Int,
    height: Int,
    paint: ByteArray,
    protectedParts: ByteArray? = null,
    unknown: ByteArray? = null,
): PreparedTryOnPhotoMask? {
    val minimumSide = minOf(width, height)
    val pixelCount = width.toLong() * height.toLong()
    // The Long product avoids Int overflow on huge frames. A side of at least 3 is needed because
    // the blur reads three cells of each row and column before it slides.
    if (minimumSide < 3 || pixelCount != pixels.size.toLong()) return null
    if (paint.size != pixels.size || (unknown != null && unknown.size != pixels.size)) return null
    if (protectedParts != null && protectedParts.size != pixels.size) return null
    val originalPaintCount = paint.count { it != 0.toByte() }
    // Reject empty paint or paint covering nearly the whole frame.
    if (originalPaintCount == 0 || originalPaintCount > pixels.size * 0.95) return null

    var restrictedByInterior: ByteArray? = null
    if (protectedParts != null) {
        val allowed = ByteArray(pixels.size)
        restrictedByInterior = allowed
        var allowedPaint = 0
        protectedParts.forEachIndexed { index, value ->
            if (value != 0.toByte()) {
                // Counts painted pixels that lie on protected parts; this count is checked against
                // MaximumProtectedShare.
                if (paint[index] != 0.toByte()) allowedPaint += 1
                val x = index % width
                val y = index / width
                val left = (x - MaskFeatherRadius).coerceAtLeast(0)
                val right = (x + MaskFeatherRadius + 1).coerceAtMost(width)
                val top = (y - MaskFeatherRadius).coerceAtLeast(0)
                // right is exclusive because it is fill's end index, while bottom is inclusive for
                // the range loop, so both cover offsets -2..+2.
                val bottom = (y + MaskFeatherRadius).coerceAtMost(height - 1)
                for (neighbourY in top..bottom) {
                    val row = neighbourY * width
                    allowed.fill(1, row + left, row + right)
                }
            }
        }
        // Paint must touch the protected parts, but not overlap them too much.
        if (allowedPaint == 0 || allowedPaint > originalPaintCount * MaximumProtectedShare) {
            return null
        }
    }

    val feathered = featherLabOpacity(paint, width, height)
    val opacity = ByteArray(pixels.size)
    // The outer one-pixel ring is never written, so its opacity stays zero.
    for (y in 1 until height - 1) {
        for (x in 1 until width - 1) {
            val index = y * width + x
            // Unknown pixels and the grown protected zone are skipped and keep zero opacity.
            if ((unknown?.get(index) ?: 0.toByte()) != 0.toByte() || restrictedByInterior?.get(index) == 1.toByte()) {
                continue
            }
            // Taking the lower value means opacity never exceeds paint, and edges fade inward: a
            // pixel at 255 with 15 of its 25 window cells painted at 255 gets 153.
            opacity[index] = minOf(
                paint[index].toInt() and 0xff,
                feathered[index].toInt() and 0xff,
            ).toByte()
        }
    }
    return prepareTryOnPhotoMask(
        pixels = pixels,
        opacity = opacity,
        hasProtectedParts = restrictedByInterior != null,
    )
}

// 5x5 box blur of the paint mask.
private fun featherLabOpacity(paint: ByteArray, width: Int, height: Int): ByteArray {
    val horizontal = IntArray(paint.size)
    for (y in 0 until height) {
        val row = y * width
        var sum = 0
        // The first window covers columns 0..2 only, because columns -2 and -1 lie outside the
        // row. Each step then drops x-2 and adds x+3. Edge sums are still divided by 25, so a
        // fully painted corner gets 9*255/25 = 91.
        for (k in 0..2) sum += paint[row + k].toInt() and 0xff
        for (x in 0 until width) {
            horizontal[row + x] = sum
            if (x >= 2) sum -= paint[row + x - 2].toInt() and 0xff
            if (x + 3 < width) sum += paint[row + x + 3].toInt() and 0xff
        }
    }
    val result = ByteArray(paint.size)
    for (x in 0 until width) {
        var sum = 0
        for (k in 0..2) sum += horizontal[k * width + x]
        for (y in 0 until height) {
            result[y * width + x] = (sum / 25).toByte()
            if (y >= 2) sum -= horizontal[(y - 2) * width + x]
            if (y + 3 < height) sum += horizontal[(y + 3) * width + x]
        }
    }
    return result
}

private fun prepareTryOnPhotoMask(
    pixels: IntArray,
    opacity: ByteArray,
    hasProtectedParts: Boolean,
): PreparedTryOnPhotoMask? {
    var alphaTotal = 0.0
    var luminanceTotal = 0.0
    for (i in pixels.indices) {
        val alpha = (opacity[i].toInt() and 0xff).toDouble()
        alphaTotal += alpha
        luminanceTotal += alpha * luminance(pixels[i])
    }
    // This is the mean opacity as a fraction of full. The range check also ensures alphaTotal is
    // positive before bodyLuma divides by it.
    val coverage = alphaTotal / (pixels.size * 255.0)
    if (coverage !in 0.003..0.95) return null
    return PreparedTryOnPhotoMask(
        source = pixels,
        opacity = opacity,
        coverage = coverage,
        bodyLuma = (luminanceTotal / alphaTotal).coerceIn(0.03, 0.95),
        hasProtectedParts = hasProtectedParts,
    )
}

/**
 * Matching is exact and case-sensitive; any other string gets the last parameter set.
 */
internal fun finishParameters(finish: String): PhotoFinish =
    when (finish) {
        "carbon" -> PhotoFinish(0.92, 0.10, 5.0, 2.4)
        "chameleon" -> PhotoFinish(1.04, 0.20, 5.0, 2.4)
        "matte" -> PhotoFinish(0.70, 0.04, 5.0, 2.4)
        "metallic" -> PhotoFinish(1.08, 0.30, 8.0, 3.2)
        "pearl" -> PhotoFinish(1.02, 0.34, 3.2, 1.8)
        "other" -> PhotoFinish(0.95, 0.14, 5.0, 2.4)
        "satin" -> PhotoFinish(0.86, 0.12, 4.5, 2.4)
        else -> PhotoFinish(1.14, 0.34, 5.0, 2.4)
    }

/**
 * Applies the Rec. 709 weights directly to the gamma-encoded channels and ignores alpha; the
 * result lies in 0..1.
 */
internal fun luminance(argb: Int): Double =
    0.2126 * argb.photoChannel(16) +
        0.7152 * argb.photoChannel(8) +
        0.0722 * argb.photoChannel(0)

/**
 * Accepts only '#' followed by six hex digits and returns 0..0xFFFFFF with no alpha byte, so
 * "#FF8000" gives 0xFF8000.
 */
internal fun parsePhotoFilmHex(value: String?): Int? =
    // String.toIntOrNull accepts a leading sign, which must not pass as a colour value.
    if (value != null && value.length == 7 && value[0] == '#' &&
        value.drop(1).all { it.digitToIntOrNull(16) != null }
    ) value.substring(1).toIntOrNull(16) else null

/**
 * ushr followed by the mask takes one byte: 0xFF336699 at shift 8 gives 0x66, and 102/255 = 0.4.
 */
internal fun Int.photoChannel(shift: Int): Double = (this ushr shift and 0xff) / 255.0

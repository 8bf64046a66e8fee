/*
 * Recolours photo pixels toward a paint colour, weighted per pixel by an opacity mask and scaled
 * against the body's reference luminance. recolor reads the finish parameters and derives a shadow
 * gamma and gain from the primary colour and bodyLuma. It then sends each pixel's luminance
 * through a contrast curve with a soft highlight knee. The local tinted helper mixes primary and
 * secondary per channel and adds clearcoat and cavity terms. It then blends the result with the
 * original by mask opacity. opacity is read at every index of source, so it must be at least as
 * long.
 */
package ru.rennono.inucar.feature.tryon

import kotlin.coroutines.coroutineContext
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlinx.coroutines.ensureActive

class PreparedTryOnPhotoMask(
    private val source: IntArray,
    private val opacity: ByteArray,
    private val bodyLuma: Double,
    val coverage: Double,
    val hasProtectedParts: Boolean
) {
    suspend fun recolor(primary: Int, secondary: Int?, finish: String): IntArray {
        val (contrast, toneCurve, gamma, gloss) = finishParameters(finish)
        val primaryPeak = maxOf(primary.photoChannel(16), primary.photoChannel(8), primary.photoChannel(0))
        // Averages luminance and the brightest channel, and clamps the result so the logarithm
        // below stays finite.
        val deepness = ((luminance(primary) + primaryPeak) / 2.0).coerceIn(0.02, 0.98)
        // Gamma is the log base 0.5 of deepness: a deepness of 0.5 gives 1.0 and 0.25 gives 2.0,
        // and the result is then clamped to .30..2.00.
        val directShadowGamma = (ln(deepness) / ln(0.5)).coerceIn(.30, 2.00)
        val shadowFloor = .035
        val naturalColor = .10 * primaryPeak
        val shadowBase = shadowFloor + (1.0 - shadowFloor) * bodyLuma
        val shadowNorm = shadowBase.pow(directShadowGamma) * (1.0 - naturalColor)
        // Chosen so that a pixel whose luminance equals bodyLuma gets baseLuma = .36/contrast +
        // .50, which the contrast step below maps to exactly .86, the highlight knee.
        val shadowGain = (.36 / contrast + .50 - naturalColor) / shadowNorm
        val context = coroutineContext

        // Blends the primary (and optional secondary) colour into one channel of the source pixel.
        fun tinted(
            primary: Int,
            secondary: Int?,
            body: Double,
            secondaryAmount: Double,
            clearcoat: Double,
            cavity: Double,
            pixel: Int,
            alpha: Double,
            shift: Int,
        ): Int {
            val primaryChannel = primary.photoChannel(shift)
            val secondaryChannel = secondary?.photoChannel(shift) ?: primaryChannel
            // Screen-style blend: clearcoat and cavity each push the tinted channel toward 1.
            val mixed = 1.0 - (1.0 - body * (primaryChannel + (secondaryChannel - primaryChannel) * secondaryAmount)) *
                (1.0 - clearcoat) * (1.0 - cavity)
            val old = pixel.photoChannel(shift)
            // Moves from the original channel toward the tint by mask alpha, then scales the
            // result to 0..255.
            return (255 * (old + (mixed - old) * alpha)).roundToInt().coerceIn(0, 255)
        }

        return IntArray(source.size).also { out ->
            for (index in out.indices) {
                // Checks for coroutine cancellation every 2048 pixels, not on every pixel.
                if (index % 2048 == 0) context.ensureActive()
                val pixel = source[index]
                val alpha = (opacity[index].toInt() and 0xFF) / 255.0
                // Pixels with zero opacity are copied unchanged and skip all colour work.
                if (alpha == 0.0) {
                    out[index] = pixel
                    continue
                }
                val srcLuma = luminance(pixel)
                val baseLuma = naturalColor + (1.0 - naturalColor) * shadowGain * (shadowFloor + (1.0 - shadowFloor) * srcLuma).pow(
                    directShadowGamma
                )
                val shadow = (baseLuma - .5) * contrast + .5
                val highlightKnee = .86
                // Below .86, t is 0 and body equals shadow; from 1.14 up, body is shadow minus
                // .14. For example, a shadow of 1.0 gives t = .5 and body = .965.
                val t = ((shadow - highlightKnee) / (2.0 * (1.0 - highlightKnee))).coerceIn(0.0, 1.0)
                val body = (shadow - (1.0 - highlightKnee) * t * t).coerceIn(0.0, 1.0)
                val secondaryAmount = if (secondary == null) 0.0 else body.pow(gloss)
                // Only a shadow above 1 adds clearcoat, and the shadow is capped at 2, so
                // clearcoat is at most toneCurve/2.
                val clearcoat = (shadow.coerceIn(0.0, 2.0) - 1.0).coerceAtLeast(0.0) * toneCurve / 2.0
                val cavity = ((srcLuma - .5) * contrast + .5).coerceIn(0.0, 1.0).pow(gamma) * toneCurve
                // The source alpha byte is kept, and only the RGB channels are recoloured.
                out[index] = (pixel and 0xFF000000.toInt()) or
                    (tinted(primary, secondary, body, secondaryAmount, clearcoat, cavity, pixel, alpha, 16) shl 16) or
                    (tinted(primary, secondary, body, secondaryAmount, clearcoat, cavity, pixel, alpha, 8) shl 8) or
                    tinted(primary, secondary, body, secondaryAmount, clearcoat, cavity, pixel, alpha, 0)
            }
        }
    }
}

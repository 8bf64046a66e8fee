/*
 * Gives each render stage a progress range and string resources; each stage's lower bound equals
 * the previous stage's upper bound, spanning 0.02 to 0.97.
 */
package ru.rennono.inucar.feature.tryon

import androidx.annotation.StringRes

import kotlin.math.exp

import ru.rennono.inucar.R

/** Asymptotic render progress: each stage advances with elapsed time but never reaches its upper bound. */
internal enum class TryOnRenderStage(
    val lowerBound: Double,
    val upperBound: Double,
    val timeConstantSeconds: Double,
    @param:StringRes val label: Int,
    @param:StringRes val title: Int,
) {
    Sending(0.02, 0.14, 4.0, R.string.tryon_render_sending, R.string.tryon_submitting),
    Queued(0.14, 0.30, 20.0, R.string.tryon_render_queued, R.string.tryon_queued),
    Creating(0.30, 0.90, 35.0, R.string.tryon_render_creating, R.string.tryon_running),
    File(0.90, 0.97, 6.0, R.string.tryon_render_file, R.string.tryon_preparing_file);

    fun fraction(elapsedMillis: Long): Double {
        // Negative elapsed time is clamped, so a stage never shows below its lower bound.
        val elapsedSeconds = elapsedMillis.coerceAtLeast(0L) / 1_000.0
        // Example: Creating at 35 s gives 0.30 + 0.60 × (1 − e^−1) ≈ 0.68.
        return lowerBound + (upperBound - lowerBound) * (1.0 - exp(-elapsedSeconds / timeConstantSeconds))
    }
}

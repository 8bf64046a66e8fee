package ru.rennono.inucar.ui.design

import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.ui.unit.dp

internal object InUCarMotion {
    const val AppearScale = 0.97f
    const val EaseMillis = 220
    const val SelectionMillis = 260
    const val PressedScale = 0.98f
    const val PressMillis = 90
    val EntranceOffset = 12.dp
    const val EntranceStaggerMillis = 40
    const val EntranceCascadeLimit = 8
    const val ShimmerMillis = 1_600
    const val ShimmerPhaseCount = 4
    const val ShimmerPhaseMillis = 192

    /**
     * The index is clamped to 0..8, so delays run 0 to 320 ms. Items past the eighth all start at
     * 320 ms, and negative indices start at once.
     */
    fun entranceDelayMillis(index: Int): Int {
        return index.coerceIn(0, EntranceCascadeLimit) * EntranceStaggerMillis
    }

    fun <T> ease(): TweenSpec<T> = tween(
        durationMillis = EaseMillis,
        easing = EaseInOut,
    )

    fun <T> selection(): TweenSpec<T> = tween(
        durationMillis = SelectionMillis,
        easing = EaseOut,
    )

    /**
     * Pressing runs a fixed 90 ms tween. Releasing uses a spring, which continues from the current
     * value and velocity if it interrupts the press.
     */
    fun <T> press(pressed: Boolean): FiniteAnimationSpec<T> = if (pressed) {
        tween(durationMillis = PressMillis, easing = EaseOut)
    } else {
        spring(
            dampingRatio = 0.72f,
            stiffness = 440f,
        )
    }
}

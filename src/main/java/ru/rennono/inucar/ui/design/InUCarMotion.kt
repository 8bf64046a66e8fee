/*
 * Keeps animation timing in one place: durations, scales and an offset as constants, plus
 * factories that wrap them in Compose animation specs. ease and selection build tweens from
 * easeMillis and selectionMillis, and press switches between a quick tween and a spring.
 */
package ru.rennono.inucar.ui.design

import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.ui.unit.dp

internal object InUCarMotion {
    const val appearScale = 0.97f
    const val easeMillis = 220
    const val selectionMillis = 260
    const val pressedScale = 0.98f
    const val pressMillis = 90
    val entranceOffset = 12.dp
    const val entranceStaggerMillis = 40
    const val entranceCascadeLimit = 8
    const val shimmerMillis = 1_600
    const val shimmerPhaseCount = 4
    const val shimmerPhaseMillis = 192

    /**
     * The delay grows by 40 ms per index up to the cap: index 3 gives 120, index 20 clamps to 8
     * and gives 320, and negative indexes give 0.
     */
    fun entranceDelayMillis(index: Int): Int {
        return index.coerceIn(0, entranceCascadeLimit) * entranceStaggerMillis
    }

    fun <T> ease(): TweenSpec<T> = tween(
        durationMillis = easeMillis,
        easing = EaseInOut,
    )

    fun <T> selection(): TweenSpec<T> = tween(
        durationMillis = selectionMillis,
        easing = EaseOut,
    )

    fun <T> press(pressed: Boolean): FiniteAnimationSpec<T> = if (pressed) {
        tween(durationMillis = pressMillis, easing = EaseOut)
    } else {
        spring(
            dampingRatio = 0.72f,
            stiffness = 440f,
        )
    }
}

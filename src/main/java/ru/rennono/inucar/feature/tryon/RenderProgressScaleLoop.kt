package ru.rennono.inucar.feature.tryon

import android.os.SystemClock

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.MotionDurationScale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun renderProgressScaleLoop(
    scope: CoroutineScope,
    durationScale: MotionDurationScale?,
    elapsed: MutableLongState,
    startedAt: Long,
    reduceMotion: MutableState<Boolean>,
) {
    while (scope.isActive) {
        // Without a duration scale the last known reduce-motion value is kept.
        val isReduceMotion = durationScale?.let { it.scaleFactor == 0f } ?: reduceMotion.value
        reduceMotion.value = isReduceMotion
        // Clamped so a startedAt later than elapsedRealtime never gives negative elapsed time.
        elapsed.longValue = (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(0L)
        // A zero duration scale counts as reduce motion and changes the tick interval.
        delay(renderProgressRefreshMillis(isReduceMotion))
    }
}

/** Reduced motion ticks once a second; otherwise the progress moves four times a second. */
internal fun renderProgressRefreshMillis(reduceMotion: Boolean): Long = if (reduceMotion) 1_000L else 250L

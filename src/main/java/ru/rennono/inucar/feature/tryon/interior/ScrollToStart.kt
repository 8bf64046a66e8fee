/*
 * Suspends until the given scroll state jumps to offset zero without animation.
 */
package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.foundation.ScrollState

// Прокрутка в начало.
suspend fun scrollToStart(scroll: ScrollState) {
    scroll.scrollTo(0)
}

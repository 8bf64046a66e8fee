/*
 * Scrolls to the end of the scroll range, but only once the placed flag is true.
 */
package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

internal class ScrollToEndOnPlaced(
    private val scroll: ScrollState,
    private val placed: MutableState<Boolean>,
) {
    suspend fun run() {
        if (placed.value) scroll.scrollTo(scroll.maxValue)
    }
}

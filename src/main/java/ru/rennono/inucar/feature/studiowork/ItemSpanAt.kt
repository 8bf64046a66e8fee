/*
 * Maps a grid index to the span chosen for the order at that position.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpanAt(
    private val span: (LazyGridItemSpanScope, StudioOrder) -> GridItemSpan,
    private val items: List<StudioOrder>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

    /**
     * Forwards the grid's span scope unchanged, so span can read its line-span limits.
     */
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan =
        span(scope, items[i])
}

/*
 * Adapts a span rule written for films to the grid's index-based span callback by reading each
 * film from items. The span scope is passed through unchanged.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class TryOnGridSpan5(
    private val span: (LazyGridItemSpanScope, Film) -> GridItemSpan,
    private val items: List<Film>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan {
        return span(p1, items[p2])
    }
}

/*
 * Adapts a span rule written for catalog options to the grid's index-based span callback. The
 * grid's item count must match items.size, or the lookup throws.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class TryOnGridSpan8(
    private val span: (LazyGridItemSpanScope, CatalogOption) -> GridItemSpan,
    private val items: List<CatalogOption>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan {
        return span(p1, items[p2])
    }
}

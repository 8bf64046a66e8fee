/*
 * Adapts a per-item grid span lambda into an index-based span lookup and passes the scope through
 * unchanged; an index outside items throws from the list lookup.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class TryOnHistorySpan(
    private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
    private val items: List<Any>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(scope, items[index])
}

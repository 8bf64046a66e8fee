/*
 * Adapts a per-preset span lambda to the grid's index-based span callback. It passes the span
 * scope through unchanged, so the lambda can still read grid properties such as maxLineSpan.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class PresetItemSpan(
    private val span: (LazyGridItemSpanScope, item: LookPreset) -> GridItemSpan,
    private val items: List<LookPreset>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}

/*
 * Lazy-list item content that draws the record at the given index as a paint result row and
 * reports a tap with that record.
 */
package ru.rennono.inucar.feature.handbook

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Строка каталога: нажатие передаёт запись в [onRecord]. */
private class PaintCatalogueItemContent(
    private val items: List<PaintRecord>,
    private val onRecord: (PaintRecord) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws.
        val record = items[index]
        PaintResult(record = record, onSelect = { onRecord(record) })
    }
}
